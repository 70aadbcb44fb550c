/*
 * Exercises WangeeDispatcher's job and task dispatch against one let and the sources each test
 * registers, checking events through the recording listener from WangeeTestBase. It covers
 * immediate, delayed, scheduled and event-triggered jobs, single tasks through dispatchTask and
 * syncDispatchTask, and parallel caps. textJob and the event helper work together: the text value
 * of a matching trigger map, or a dispatcher property of that name, ends up in the task payload,
 * so a test can tell which environment built the task.
 */
package org.gardavan.wangee.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.gardavan.wangee.gs.GeeSource;
import org.gardavan.wangee.job.GeeTask;
import org.gardavan.wangee.job.GeneralGeeJob;
import org.gardavan.wangee.job.GeneralGeeTask;
import org.gardavan.wangee.job.GeneralTaskBuilder;
import org.gardavan.wangee.job.RunningState;
import org.gardavan.wangee.job.TriggerType;
import org.gardavan.wangee.support.ThreadedTaskService;
import org.gardavan.wangee.support.WangeeTestBase;
import org.junit.jupiter.api.Test;

class DispatchTest extends WangeeTestBase {

    /**
     * The caller's builder: each task's payload is the value of "text" in the environment that
     * builds it.
     */
    protected static GeneralGeeJob textJob(String jobId) {
        // Starts from the base job and only swaps its task builder.
        final GeneralGeeJob job = job(jobId);
        // A missing text key gives a null payload, and a value that is not Serializable fails the
        // cast when the task is built.
        job.setTaskBuilder(new GeneralTaskBuilder(job) {
            @Override
            protected void buildGeeTask(GeeTask task, Map<String, Object> envProps) {
                ((GeneralGeeTask) task).setPayload((Serializable) envProps.get("text"));
            }
        });
        return job;
    }

    @Test
    void immediateJobRunsWithTheEnvironmentAndIsTracked() throws Exception {
        // Registered with true, so the task stays RUNNING until service.release() below, and the
        // checks in between rely on that.
        ThreadedTaskService service = registSource(let, LET_ID, "s1", true);
        // A dispatcher property becomes part of the environment the builder reads, so the finished
        // task's payload is "hello".
        dispatcher.setProperty("text", "hello");
        assertEquals("hello", dispatcher.getProperty("text"));
        dispatcher.dispatchJob(textJob("job-1"));
        listener.awaitTask("job-1", RunningState.RUNNING);
        // While the task runs, the job tracks exactly one task and reports RUNNING as its state.
        assertEquals(1, dispatcher.listTasksByJobId("job-1").size());
        assertEquals(RunningState.RUNNING, dispatcher.getJobState("job-1"));
        service.release();
        assertEquals("hello", listener.awaitTask("job-1", RunningState.FINISHED).getGeeTask().getPayload());
        // removeProperty returns the removed value, after which the key reads as null.
        assertEquals("hello", dispatcher.removeProperty("text"));
        assertNull(dispatcher.getProperty("text"));
    }

    @Test
    void unknownTypeFailsKnownIdIsIgnoredAndUnknownIdHasNoState() throws Exception {
        // An unknown job type is not thrown back to the caller; it ends as exactly one FAILURE job
        // event.
        GeneralGeeJob unknown = job("job-unknown");
        unknown.setJobType("unknown");
        dispatcher.dispatchJob(unknown);
        assertEquals(1, listener.countJobEvents("job-unknown", RunningState.FAILURE));

        registSource(let, LET_ID, "s1", true);
        dispatcher.dispatchJob(job("job-1"));
        // Dispatching the same job id twice yields one RUNNING event, so the second call adds
        // nothing, and an id never dispatched has a null state.
        dispatcher.dispatchJob(job("job-1"));
        assertEquals(1, listener.countJobEvents("job-1", RunningState.RUNNING));
        assertNull(dispatcher.getJobState("job-none"));
    }

    @Test
    void scheduledJobRepeatsUntilItsEndAndAnExpiredOneFinishesAtOnce() throws Exception {
        registSource(let, LET_ID, "s1", false);
        GeneralGeeJob scheduled = job("job-every");
        scheduled.setTriggerType(TriggerType.SCHEDULER);
        // With an end 2.5 seconds ahead, the schedule must fire at least twice before the job
        // reports FINISHED.
        scheduled.setTrigger("i(1)");
        scheduled.setEndRangeTime(new Date(System.currentTimeMillis() + 2500));
        dispatcher.dispatchJob(scheduled);
        listener.awaitJob("job-every", RunningState.FINISHED);
        assertTrue(listener.countTaskEvents("job-every", RunningState.FINISHED) >= 2);

        GeneralGeeJob expired = job("job-expired");
        // An end one second in the past finishes the job at once with a single FINISHED event.
        expired.setEndRangeTime(new Date(System.currentTimeMillis() - 1000));
        dispatcher.dispatchJob(expired);
        assertEquals(1, listener.countJobEvents("job-expired", RunningState.FINISHED));
    }

    @Test
    void jobWithALaterStartQueuesThenRuns() throws Exception {
        registSource(let, LET_ID, "s1", false);
        GeneralGeeJob later = job("job-later");
        // A start 1.5 seconds ahead first puts the job in QUEUING, both as an event and as its
        // state, and its task must not finish before that start time.
        later.setStartRangeTime(new Date(System.currentTimeMillis() + 1500));
        dispatcher.dispatchJob(later);
        assertEquals(1, listener.countJobEvents("job-later", RunningState.QUEUING));
        assertEquals(RunningState.QUEUING, dispatcher.getJobState("job-later"));
        listener.awaitTask("job-later", RunningState.FINISHED);
        assertTrue(System.currentTimeMillis() >= later.getStartRangeTime().getTime());
    }

    @Test
    void eventTriggeredJobBuildsTasksFromMatchingEventsOnly() throws Exception {
        registSource(let, LET_ID, "s1", false);
        GeneralGeeJob triggered = textJob("job-event");
        triggered.setTriggerType(TriggerType.EVENT);
        triggered.setTrigger("type == 'order' && amount > 100");
        triggered.setParallels(1);
        dispatcher.dispatchJob(triggered);
        // the oldest queued event runs first, so a wrongly kept one would show in the payload
        dispatcher.onTrigger(event("order", 50, "small"));
        dispatcher.onTrigger(event(null, 500, "untyped"));
        dispatcher.onTrigger(event("order", 150, "large"));
        // Only the third event matches both conditions: 50 is not over 100, and the map without a
        // type fails type == 'order'. Had either been kept, it would have run first and its text
        // would be the payload.
        assertEquals("large", listener.awaitTask("job-event", RunningState.FINISHED).getGeeTask().getPayload());

        // no parallels set: no cap, so each matching event runs
        GeneralGeeJob uncapped = textJob("job-uncapped");
        uncapped.setTriggerType(TriggerType.EVENT);
        uncapped.setTrigger("type == 'refund'");
        dispatcher.dispatchJob(uncapped);
        dispatcher.onTrigger(event("refund", 1, "first"));
        dispatcher.onTrigger(event("refund", 2, "second"));
        // Two FINISHED events are awaited, one per matching refund event.
        listener.awaitTaskCount("job-uncapped", RunningState.FINISHED, 2);

        GeneralGeeJob broken = job("job-broken");
        broken.setTriggerType(TriggerType.EVENT);
        broken.setTrigger("type ==");
        // A trigger that does not parse is refused at dispatch with IllegalArgumentException
        // instead of being reported as an event.
        assertThrows(IllegalArgumentException.class, () -> dispatcher.dispatchJob(broken));
    }

    /**
     * A null type leaves the key out entirely, which is how the untyped event is built, and amount
     * is stored boxed as an Integer.
     */
    protected static Map<String, Object> event(String type, int amount, String text) {
        Map<String, Object> event = new HashMap<String, Object>();
        if (type != null) {
            event.put("type", type);
        }
        event.put("amount", amount);
        event.put("text", text);
        return event;
    }

    @Test
    void dispatchTaskRunsForAKnownJobAndFailsForAnUnknownOne() throws Exception {
        ThreadedTaskService service = registSource(let, LET_ID, "s1", true);
        dispatcher.dispatchJob(job("job-1"));
        listener.awaitTask("job-1", RunningState.RUNNING);
        service.release();
        listener.awaitTask("job-1", RunningState.FINISHED);
        // dispatchTask adds a task to a job that is already known, even after its first task has
        // finished, so FINISHED is counted twice.
        GeneralGeeTask extra = task("job-1", JOB_TYPE);
        dispatcher.dispatchTask(extra);
        listener.awaitTaskCount("job-1", RunningState.FINISHED, 2);

        // For a job id the dispatcher has never seen, the task ends as one FAILURE task event
        // rather than an exception.
        dispatcher.dispatchTask(task("job-none", JOB_TYPE));
        assertEquals(1, listener.countTaskEvents("job-none", RunningState.FAILURE));
    }

    @Test
    void syncDispatchTaskTakesAFreeSourceOrThrows() throws Exception {
        registSource(let, LET_ID, "s1", true);
        // syncDispatchTask returns the source it took, and with s1, the only source, still busy
        // with the first task, the second call throws.
        GeeSource source = dispatcher.syncDispatchTask(task("job-sync", JOB_TYPE));
        assertEquals("s1", source.getSourceId());
        assertThrows(IllegalArgumentException.class, () -> dispatcher.syncDispatchTask(task("job-sync", JOB_TYPE)));
    }

    @Test
    void parallelTasksAreCappedHeldAndStopped() throws Exception {
        ThreadedTaskService held = registSource(let, LET_ID, "s1", true);
        registSource(let, LET_ID, "s2", false);
        // Cap 1 with false runs the first task on s1. The second call, with true, is accepted even
        // though the cap is full, while the third, with false, is refused. After the release both
        // accepted tasks finish.
        dispatcher.syncDispatchTask(task("job-par", JOB_TYPE), 1, false);
        listener.awaitTask("job-par", RunningState.RUNNING);
        dispatcher.syncDispatchTask(task("job-par", JOB_TYPE), 1, true);
        assertThrows(IllegalArgumentException.class, () -> dispatcher.syncDispatchTask(task("job-par", JOB_TYPE), 1, false));
        held.release();
        listener.awaitTaskCount("job-par", RunningState.FINISHED, 2);

        dispatcher.stopJob("job-par", true, true);
        // stopJob removes the job from parallelStatefulJobs, leaving the set empty.
        assertEquals(Collections.emptySet(), dispatcher.parallelStatefulJobs);
    }

    /**
     * Zero parallels is no cap: a task runs at once where a source is free, and one that found
     * none runs from the job once a source is given back.
     */
    @Test
    void parallelTasksWithoutACapRunAsSourcesComeFree() throws Exception {
        ThreadedTaskService held = registSource(let, LET_ID, "s1", true);
        // The second call below finds s1 still busy yet is accepted, and its task finishes only
        // after release frees s1.
        dispatcher.syncDispatchTask(task("job-free", JOB_TYPE), 0, true);
        listener.awaitTask("job-free", RunningState.RUNNING);
        dispatcher.syncDispatchTask(task("job-free", JOB_TYPE), 0, true);
        held.release();
        listener.awaitTaskCount("job-free", RunningState.FINISHED, 2);
    }
}
