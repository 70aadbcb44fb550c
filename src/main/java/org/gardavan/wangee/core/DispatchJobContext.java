/*
 * Callback surface a job uses to reach its dispatcher. It gives environment properties for
 * building tasks, reports job and task events, supplies the queuing timeout for a priority and job
 * type, and accepts a batch of tracked tasks to dispatch.
 */
package org.gardavan.wangee.core;

import java.util.List;
import java.util.Map;

import org.gardavan.wangee.job.GeeJob;
import org.gardavan.wangee.job.GeeTask;
import org.gardavan.wangee.job.JobPriority;
import org.gardavan.wangee.job.RunningState;

public interface DispatchJobContext {

    public Map<String, Object> getEnvProps();

    public void notifyJobEvent(GeeJob geeJob, RunningState runningState,
            Throwable e);

    public void notifyTaskEvent(GeeTask geeTask, String geeSourceId,
            RunningState runningState, Throwable e);

    public long getQueuingTimeout(JobPriority priority, String jobType);

    public void dispatch(List<TrackableGeeTask> trackableGeeTasks);
}
