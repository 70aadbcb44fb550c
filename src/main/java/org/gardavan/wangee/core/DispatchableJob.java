/*
 * Wraps a job so it can run as a Runnable. Running it builds the job's tasks from the dispatcher's
 * environment and wraps each one in a tracked task. Each tracked task carries a queuing deadline
 * and holds one slot of the job's parallel count until it is released. The batch is then handed to
 * the dispatcher. The count caps how many of the job's tasks are out at once when the job's
 * parallels are above zero. Equality follows the wrapped job, and a string equal to the job id
 * also compares equal.
 */
package org.gardavan.wangee.core;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.Validate;
import org.gardavan.wangee.job.GeeJob;
import org.gardavan.wangee.job.GeeTask;
import org.gardavan.wangee.job.RunningState;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DispatchableJob implements Runnable {
    protected static Logger logger = LoggerFactory
            .getLogger(DispatchableJob.class);

    protected GeeJob geeJob;

    protected RunningState runningState = RunningState.WAITING;

    protected DispatchJobContext dispatcherContext;

    /**
     * Slots currently held by tracked tasks; it changes only under this object's lock and stays 0
     * when parallels is zero or below, because add and release return early.
     */
    protected int parallelCount = 0;

    public DispatchableJob(GeeJob geeJob, DispatchJobContext dispatcherContext) {
        Validate.notNull(geeJob, "geeJob is null!");
        Validate.notNull(dispatcherContext, "dispatcherContext is null!");
        this.geeJob = geeJob;
        this.dispatcherContext = dispatcherContext;
    }

    @Override
    public void run() {
        // Tasks are built before the lock is taken, so building work does not block other slot
        // updates.
        List<GeeTask> geeTasks = geeJob.buildTasks(dispatcherContext
                .getEnvProps());
        List<TrackableGeeTask> trackableGeeTasks = new ArrayList<TrackableGeeTask>(
                geeTasks.size());
        // The lock covers both the cap check and the slot taken in each tracked task's
        // constructor, which re-enters this same monitor, so two runs cannot both pass the check
        // for the last free slot.
        synchronized (this) {
            for (GeeTask geeTask : geeTasks) {
                // With no cap, every built task is wrapped.
                if (geeJob.getParallels() <= 0) {
                    trackableGeeTasks.add(new DispatchableTrackedTask(geeTask,
                            this, dispatcherContext.getQueuingTimeout(
                                    geeTask.getPriority(), geeTask.getJobType())));
                    continue;
                }
                // Example: with parallels 3, count 1 and five tasks, the first two tasks take
                // slots and bring the count to 3. The third sees 3 <= 3, so an event is reported
                // and the loop stops.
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
        // Dispatch happens outside the lock, and the list may be empty when the cap was already
        // reached.
        dispatcherContext.dispatch(trackableGeeTasks);
    }

    public GeeJob getGeeJob() {
        return geeJob;
    }

    public RunningState getRunningState() {
        return runningState;
    }

    public void setRunningState(RunningState runningState) {
        this.runningState = runningState;
    }

    /**
     * Skips the cap check, but the new task still takes a slot in its constructor.
     */
    public TrackableGeeTask buildTrackableGeeTask(GeeTask geeTask) {
        return new DispatchableTrackedTask(geeTask, this,
                dispatcherContext.getQueuingTimeout(geeTask.getPriority(),
                        geeTask.getJobType()));
    }

    /**
     * Parallels zero or below is unlimited here, as in the counters.
     */
    public boolean hasQuota() {
        if (geeJob.getParallels() <= 0) {
            return true;
        }
        if (parallelCount < geeJob.getParallels()) {
            return true;
        }
        return false;
    }

    /**
     * Returns the new count, or 0 when the job has no cap.
     */
    protected int addParallelCount() {
        if (geeJob.getParallels() <= 0) {
            return 0;
        }
        int i = 0;
        synchronized (this) {
            i = ++parallelCount;
        }
        return i;
    }

    protected int releaseParallelCount() {
        if (geeJob.getParallels() <= 0) {
            return 0;
        }
        int i = 0;
        synchronized (this) {
            // Logs a warning when a release arrives while no slot is held.
            if (parallelCount == 0) {
                logger.warn(String.format(
                        "The job '%s' released exception!", geeJob.getJobId()));
            }
            i = --parallelCount;
        }
        return i;
    }

    /**
     * Built from the wrapped job so it matches equals for two DispatchableJob objects wrapping the
     * same job.
     */
    @Override
    public int hashCode() {
        return geeJob.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof DispatchableJob) {
            DispatchableJob dj = (DispatchableJob) obj;
            return dj.geeJob.equals(geeJob);
        } else if (obj instanceof String) {
            String jobId = (String) obj;
            if (geeJob.getJobId().equals(jobId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tracks one task's start time, state and queuing deadline, and holds one slot of its job's
     * parallel count.
     */
    protected class DispatchableTrackedTask implements TrackableGeeTask {

        protected GeeTask geeTask;

        protected Date startTime;

        protected long queuingExpiredTime = 0;

        protected RunningState runningState = RunningState.WAITING;

        protected DispatchableJob dispatchableJob;

        /**
         * Stays 1 until the slot is given back, then 0.
         */
        protected int quota = 1;

        public DispatchableTrackedTask(GeeTask geeTask,
                DispatchableJob dispatchableJob, long queuingTimeout) {
            this.geeTask = geeTask;
            // The slot is taken when the task is built, before dispatch, so it stays held until
            // releaseQuota runs.
            dispatchableJob.addParallelCount();
            this.dispatchableJob = dispatchableJob;
            // Deadline in epoch milliseconds: a timeout of 4000 built at time t expires after t +
            // 4000.
            this.queuingExpiredTime = System.currentTimeMillis()
                    + queuingTimeout;
        }

        @Override
        public GeeTask getGeeTask() {
            return geeTask;
        }

        @Override
        public Date getStartTime() {
            return startTime;
        }

        @Override
        public void setStartTime(Date startTime) {
            this.startTime = startTime;
        }

        @Override
        public RunningState getRunningState() {
            return runningState;
        }

        @Override
        public void setRunningState(RunningState runningState) {
            this.runningState = runningState;
        }

        @Override
        public boolean isQueuingTimeout() {
            // A deadline of 0 means no deadline.
            if (queuingExpiredTime == 0) {
                return false;
            }
            // Counts as timed out only once the current time is strictly past the deadline.
            if (queuingExpiredTime < System.currentTimeMillis()) {
                return true;
            }
            return false;
        }

        @Override
        public boolean isRunningTimeout() {
            // A task that has not started cannot run over its time.
            if (startTime == null) {
                return false;
            }
            // Example: a start time of 1000, a maximum runtime of 500 and a current time of 1501
            // gives 1500 < 1501, which is true.
            if ((startTime.getTime() + geeTask.getMaxExpectedRuntime()) < System
                    .currentTimeMillis()) {
                return true;
            }
            return false;
        }

        @Override
        public void releaseQuota() {
            // The quota guard makes repeated calls give back only one slot.
            synchronized (this) {
                if (quota == 1) {
                    --quota;
                    dispatchableJob.releaseParallelCount();
                }
            }
        }

    }
}
