/*
 * Contract for a task tracked through dispatch: its start time and state can be read and set, it
 * reports queuing and running timeouts, and it gives its slot back to its job.
 */
package org.gardavan.wangee.core;

import java.util.Date;

import org.gardavan.wangee.job.GeeTask;
import org.gardavan.wangee.job.RunningState;

public interface TrackableGeeTask {
    public GeeTask getGeeTask();

    public Date getStartTime();

    public void setStartTime(Date startTime);

    public RunningState getRunningState();

    public void setRunningState(RunningState runningState);

    public boolean isQueuingTimeout();

    public boolean isRunningTimeout();

    public void releaseQuota();
}
