/*
 * Job fired by matching events rather than by a schedule. Its trigger text is compiled into a
 * filter at construction. canTrigger queues each event whose entity map matches that filter. run
 * then takes as many queued events as there are free slots and builds and dispatches tasks from
 * each one, applying the same parallel cap as the base job.
 */
package org.gardavan.wangee.core;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.gardavan.moql.EntityMap;
import org.gardavan.moql.Filter;
import org.gardavan.moql.MoqlException;
import org.gardavan.moql.engine.MoqlEngine;
import org.gardavan.wangee.job.GeeJob;
import org.gardavan.wangee.job.GeeTask;
import org.gardavan.wangee.job.RunningState;
import org.gardavan.wangee.job.TriggerType;

public class EventTriggeredJob extends DispatchableJob {
    protected Filter filter;

    /**
     * Matched events waiting to run, in arrival order, guarded by their own monitor rather than by
     * the job lock.
     */
    protected List<Map<String, Object>> events = new LinkedList<Map<String, Object>>();

    public EventTriggeredJob(GeeJob geeJob, DispatchJobContext dispatcherContext) {
        super(geeJob, dispatcherContext);
        // Only jobs with the EVENT trigger type and a non-empty trigger are accepted.
        if (geeJob.getTriggerType() != TriggerType.EVENT) {
            throw new IllegalArgumentException("Invalid trigger type!");
        }
        if ((geeJob.getTrigger() == null) || (geeJob.getTrigger().isEmpty())) {
            throw new IllegalArgumentException("Job trigger is empty!");
        }
        try {
            // A trigger that the engine cannot parse is rethrown as IllegalArgumentException,
            // keeping the parse error as the cause.
            this.filter = MoqlEngine.createFilter(geeJob.getTrigger());
        } catch (MoqlException e) {
            throw new IllegalArgumentException("Create event trigger failed!", e);
        }
    }

    /**
     * Stores the event when the filter matches, then reports whether a free slot remains, or the
     * job has no cap, and events are queued.
     */
    public boolean canTrigger(EntityMap em, Map<String, Object> event) {
        if (filter.isMatch(em)) {
            synchronized (events) {
                events.add(event);
            }
        }

        // The count and queue size are read without their locks. An unmatched event still returns
        // true when earlier events are queued: with parallels 2, count 1 and one queued event, the
        // result is true.
        if ((geeJob.getParallels() <= 0 || geeJob.getParallels() > parallelCount)
                && events.size() > 0) {
            return true;
        }
        return false;
    }

    @Override
    public void run() {
        // Free slots; zero or negative parallels is no cap, so every queued event runs.
        int taskCount = geeJob.getParallels() <= 0 ? Integer.MAX_VALUE
                : geeJob.getParallels() - parallelCount;
        List<Map<String, Object>> eList = new LinkedList<Map<String, Object>>();
        // This size check runs before the queue lock is taken; the loop below checks again under
        // the lock.
        if (events.size() > 0 && taskCount > 0) {
            synchronized (events) {
                // Example: with parallels 3 and count 1, taskCount is 2, so five queued events
                // leave three queued.
                for (int i = 0; i < taskCount && !events.isEmpty(); ++i) {
                    eList.add(events.remove(0));
                }
            }
            // Events are handled outside the queue lock, so new events can be queued meanwhile.
            for (Map<String, Object> e : eList) {
                invoke(e);
            }
        }
    }

    /**
     * Builds the tasks from the event map instead of the environment properties. One event can
     * yield several tasks, and the cap is checked again per task because taskCount counted events,
     * not tasks.
     */
    protected void invoke(Map<String, Object> event) {
        List<GeeTask> geeTasks = geeJob.buildTasks(event);
        List<TrackableGeeTask> trackableGeeTasks = new ArrayList<TrackableGeeTask>(
                geeTasks.size());
        synchronized (this) {
            for (GeeTask geeTask : geeTasks) {
                if (geeJob.getParallels() <= 0) {
                    trackableGeeTasks.add(new DispatchableTrackedTask(geeTask,
                            this, dispatcherContext.getQueuingTimeout(
                                    geeTask.getPriority(), geeTask.getJobType())));
                    continue;
                }
                if (geeJob.getParallels() <= parallelCount) {
                    String message = String
                            .format("The job '%s:%s' has been reached the maximum number of parallels!",
                                    geeTask.getJobId(), geeTask.getJobType());
                    logger.warn(message);
                    dispatcherContext.notifyJobEvent(geeJob,
                            RunningState.RUNNING, new IllegalStateException(
                                    message));
                    break;
                }
                trackableGeeTasks.add(new DispatchableTrackedTask(geeTask, this,
                        dispatcherContext.getQueuingTimeout(
                                geeTask.getPriority(), geeTask.getJobType())));
            }
        }
        dispatcherContext.dispatch(trackableGeeTasks);
    }

}
