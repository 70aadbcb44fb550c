package org.gardavan.wangee.core;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.gardavan.wangee.job.GeeJob;
import org.gardavan.wangee.job.GeeTask;
import org.gardavan.wangee.job.RunningState;

/**
 * Job that holds tasks added from outside and releases them in batches no larger than the free
 * slots of its parallel cap.
 */
public class ParallelStatefulJob extends DispatchableJob {
    /**
     * Pending tasks in arrival order, guarded by their own monitor rather than the job lock.
     */
    protected List<GeeTask> geeTasks = new LinkedList<GeeTask>();

    public ParallelStatefulJob(GeeJob geeJob, DispatchJobContext dispatcherContext) {
        super(geeJob, dispatcherContext);
    }

    @Override
    public void run() {
        // Zero or negative parallels is no cap, so every held task is taken.
        int taskCount = geeJob.getParallels() <= 0 ? Integer.MAX_VALUE
                : geeJob.getParallels() - parallelCount;
        List<GeeTask> tasks = new LinkedList<GeeTask>();
        synchronized (geeTasks) {
            // Example: with parallels 2, count 0 and three held tasks, two are taken and one stays
            // queued.
            for (int i = 0; i < taskCount && !geeTasks.isEmpty(); ++i) {
                tasks.add(geeTasks.remove(0));
            }
        }
        // Called even when nothing was taken, in which case an empty list is dispatched.
        invoke(tasks);
    }

    /**
     * The count may have risen between run's read and this lock, so the cap is checked again per
     * task.
     */
    protected void invoke(List<GeeTask> geeTasks) {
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

    /**
     * Tasks queue here until a later run takes them.
     */
    public void addGeeTask(GeeTask geeTask) {
        synchronized (geeTasks) {
            geeTasks.add(geeTask);
        }
    }

    public boolean hasGeeTask() {
        synchronized (geeTasks) {
            if (geeTasks.size() < 1) {
                return false;
            }
            return true;
        }
    }

    /**
     * True only when tasks are queued and a slot is free, or the job has no cap; the count is read
     * without the job lock.
     */
    public boolean isDispatchable() {
        synchronized (geeTasks) {
            if (geeTasks.size() < 1) {
                return false;
            }
        }
        // Zero or negative parallels means no cap.
        if (geeJob.getParallels() <= 0 || parallelCount < geeJob.getParallels()) {
            return true;
        }
        return false;
    }
}
