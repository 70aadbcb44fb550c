/*
 * Checks the dispatcher's task queue for each source type and its stop paths. settings rewrites
 * the YAML so the general job type selects sources with PinnedSourceSelector and a second, timed
 * job type lets tasks wait at most one second in the queue. pinnedJob tags each task with the id
 * of the source it must run on. queueSize and queuedTaskId read the worker queue while holding its
 * monitor, and the tests poll them to know when a task has been queued.
 */
package org.gardavan.wangee.core;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.Map;
import java.util.PriorityQueue;

import org.gardavan.wangee.job.GeeTask;
import org.gardavan.wangee.job.GeneralGeeJob;
import org.gardavan.wangee.job.GeneralGeeTask;
import org.gardavan.wangee.job.GeneralTaskBuilder;
import org.gardavan.wangee.job.JobPriority;
import org.gardavan.wangee.job.RunningState;
import org.gardavan.wangee.job.TriggerType;
import org.gardavan.wangee.support.PinnedSourceSelector;
import org.gardavan.wangee.support.ThreadedTaskService;
import org.gardavan.wangee.support.WangeeTestBase;
import org.junit.jupiter.api.Test;

class QueueAndStopTest extends WangeeTestBase {
    static final String TIMED_JOB_TYPE = "timed";

    /**
     * The general job type selects sources with PinnedSourceSelector; a second job type on the
     * same source type lets its tasks wait one second at most.
     */
    @Override
    protected String settings(String yaml) {
        // Example: the line for the general job type becomes a timed entry with sourceType worker
        // and taskQueuingTimeOut 1000, followed by the general entry with sourceSelectorClazz set.
        // If the YAML lacks that exact line, replace changes nothing.
        return yaml.replace("  - jobType: general\n", "  - jobType: " + TIMED_JOB_TYPE + "\n    sourceType: worker\n"
                + "    taskQueuingTimeOut: 1000\n  - jobType: general\n    sourceSelectorClazz: "
                + PinnedSourceSelector.class.getName() + "\n");
    }

    protected static GeneralGeeJob pinnedJob(String jobId, final String sourceId) {
        GeneralGeeJob job = job(jobId);
        // Each task is tagged under PinnedSourceSelector.TAG with the source id it is pinned to.
        job.setTaskBuilder(new GeneralTaskBuilder(job) {
            @Override
            protected void buildGeeTask(GeeTask task, Map<String, Object> envProps) {
                ((GeneralGeeTask) task).addTag(PinnedSourceSelector.TAG, sourceId);
            }
        });
        return job;
    }

    protected int queueSize() {
        // Relies on a queue existing for the worker type; a null queue would fail at synchronized.
        PriorityQueue<TrackableGeeTask> queue = dispatcher.taskQueues.get(SOURCE_TYPE);
        synchronized (queue) {
            return queue.size();
        }
    }

    protected String queuedTaskId(String jobId) {
        PriorityQueue<TrackableGeeTask> queue = dispatcher.taskQueues.get(SOURCE_TYPE);
        synchronized (queue) {
            // Returns the first match in iteration order, which for a PriorityQueue is not
            // priority order.
            for (TrackableGeeTask queued : queue) {
                if (queued.getGeeTask().getJobId().equals(jobId)) {
                    return queued.getGeeTask().getTaskId();
                }
            }
        }
        return null;
    }

    @Test
    void queuedTasksRunHighestPriorityFirstOnceASourceComes() throws Exception {
        // No source exists yet, so both tasks queue, and awaiting each size makes sure the low
        // task is queued before the high job is dispatched.
        GeneralGeeJob low = job("job-low");
        low.setPriority(JobPriority.PROCESS_PRIORITY_LOWEST);
        GeneralGeeJob high = job("job-high");
        high.setPriority(JobPriority.PROCESS_PRIORITY_HIGHEST);
        dispatcher.dispatchJob(low);
        awaitTrue("the low job's task to queue", () -> queueSize() == 1);
        dispatcher.dispatchJob(high);
        awaitTrue("the high job's task to queue", () -> queueSize() == 2);
        // the registered source takes the high task, and its release the low one
        registSource(let, LET_ID, "s1", false);
        listener.awaitTask("job-low", RunningState.FINISHED);
        // firstIndex compares event order: high must start before low, even though low was queued
        // first.
        assertTrue(listener.firstIndex("job-high", RunningState.RUNNING)
                < listener.firstIndex("job-low", RunningState.RUNNING));
    }

    @Test
    void tasksRunOnlyOnSourcesThatTheSelectorTakes() throws Exception {
        // s1 and s2 are both held, so job-a could have run on s1 but is pinned to s2.
        registSource(let, LET_ID, "s1", true);
        ThreadedTaskService s2 = registSource(let, LET_ID, "s2", true);
        dispatcher.dispatchJob(pinnedJob("job-a", "s2"));
        assertEquals("s2", listener.awaitTask("job-a", RunningState.RUNNING).getGeeSourceId());
        dispatcher.dispatchJob(pinnedJob("job-b", "s2"));
        awaitTrue("job-b's task to queue", () -> queueSize() == 1);
        // The new free source s3 does not take job-b, which stays queued until s2 is released.
        registSource(let, LET_ID, "s3", false);
        assertEquals(1, queueSize());
        s2.release();
        assertEquals("s2", listener.awaitTask("job-b", RunningState.FINISHED).getGeeSourceId());
    }

    @Test
    void queuingTimeoutGivesBackTheParallelSlot() throws Exception {
        // No source is registered, so the timed task waits out its one second queuing timeout. The
        // next call with the same cap of 1 must then succeed, showing that the timed-out task gave
        // its slot back.
        dispatcher.syncDispatchTask(task("job-timed", TIMED_JOB_TYPE), 1, false);
        listener.awaitTask("job-timed", RunningState.QUEUING_TIMEOUT);
        assertDoesNotThrow(() -> dispatcher.syncDispatchTask(task("job-timed", TIMED_JOB_TYPE), 1, false));
    }

    @Test
    void runningTaskPastItsRuntimeIsStoppedAndFreesItsSource() throws Exception {
        ThreadedTaskService s1 = registSource(let, LET_ID, "s1", true);
        GeneralGeeJob brief = job("job-brief");
        // The held task outlasts 300 and ends as TIMEOUT: stopTask is called on s1's service, the
        // job no longer tracks tasks, and s1 becomes free again.
        brief.setMaxExpectedRuntime(300);
        dispatcher.dispatchJob(brief);
        String taskId = listener.awaitTask("job-brief", RunningState.TIMEOUT).getGeeTask().getTaskId();
        assertTrue(s1.stoppedTaskIds.contains(taskId));
        assertNull(dispatcher.listTasksByJobId("job-brief"));
        // the source is given back right after the event
        awaitTrue("s1 to be free", () -> dispatcher.geeSourceManager.getGeeSourcePool(SOURCE_TYPE)
                .getAvailableGeeSourceSize() == 1);
    }

    @Test
    void stopJobEndsJobsWithTheirQueuedAndRunningTasks() throws Exception {
        ThreadedTaskService s1 = registSource(let, LET_ID, "s1", true);
        GeneralGeeJob scheduled = job("job-every");
        scheduled.setTriggerType(TriggerType.SCHEDULER);
        scheduled.setTrigger("i(1)");
        dispatcher.dispatchJob(scheduled);
        String runningId = listener.awaitTask("job-every", RunningState.RUNNING).getGeeTask().getTaskId();
        // The held first task keeps s1 busy, so a later firing must be queued before the stop.
        awaitTrue("a later firing's task to queue", () -> queueSize() > 0);
        // Stopping the job gives one TERMINATED job event, empties the queue, terminates the
        // queued tasks and stops the running one on s1, which is then free for the next task.
        dispatcher.stopJob("job-every", true, true);
        assertEquals(1, listener.countJobEvents("job-every", RunningState.TERMINATED));
        assertEquals(0, queueSize());
        assertTrue(listener.countTaskEvents("job-every", RunningState.TERMINATED) > 0);
        assertTrue(s1.stoppedTaskIds.contains(runningId));
        assertEquals("s1", dispatcher.syncDispatchTask(task("job-next", JOB_TYPE)).getSourceId());

        GeneralGeeJob waiting = job("job-waiting");
        // A job waiting for a start a minute ahead and an event job that never got an event still
        // each end with one TERMINATED event.
        waiting.setStartRangeTime(new Date(System.currentTimeMillis() + 60000));
        GeneralGeeJob triggered = job("job-event");
        triggered.setTriggerType(TriggerType.EVENT);
        triggered.setTrigger("type == 'order'");
        for (GeneralGeeJob job : new GeneralGeeJob[]{waiting, triggered}) {
            dispatcher.dispatchJob(job);
            dispatcher.stopJob(job.getJobId(), true, true);
            assertEquals(1, listener.countJobEvents(job.getJobId(), RunningState.TERMINATED));
        }
    }

    @Test
    void stopTaskAndStopTasksEndQueuedAndRunningTasks() throws Exception {
        ThreadedTaskService s1 = registSource(let, LET_ID, "s1", true);
        dispatcher.dispatchJob(job("job-1"));
        String runningId = listener.awaitTask("job-1", RunningState.RUNNING).getGeeTask().getTaskId();
        dispatcher.dispatchJob(job("job-2"));
        awaitTrue("job-2's task to queue", () -> queueSize() == 1);
        // Stopping the queued task reports it TERMINATED, and stopping the running one calls
        // stopTask on s1's service.
        dispatcher.stopTask(JOB_TYPE, queuedTaskId("job-2"));
        assertEquals(1, listener.countTaskEvents("job-2", RunningState.TERMINATED));
        dispatcher.stopTask(JOB_TYPE, runningId);
        assertTrue(s1.stoppedTaskIds.contains(runningId));

        dispatcher.dispatchJob(job("job-3"));
        runningId = listener.awaitTask("job-3", RunningState.RUNNING).getGeeTask().getTaskId();
        dispatcher.dispatchJob(job("job-4"));
        awaitTrue("job-4's task to queue", () -> queueSize() == 1);
        // stopTasksByJobId ends job-4's queued task, and stopTasksByJobType then stops job-3's
        // running task, yet job-3 still reads RUNNING: stopping tasks does not end the job.
        dispatcher.stopTasksByJobId("job-4", true, true);
        assertEquals(1, listener.countTaskEvents("job-4", RunningState.TERMINATED));
        dispatcher.stopTasksByJobType(JOB_TYPE, true, true);
        assertTrue(s1.stoppedTaskIds.contains(runningId));
        assertEquals(RunningState.RUNNING, dispatcher.getJobState("job-3"));
    }
}
