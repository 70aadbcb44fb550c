/*
 * Mutable job definition that also tracks its own running state and hands task creation to a
 * pluggable builder. Identity rests only on jobId: equals and hashCode use it, and both
 * constructors set it. The time-window checks compare the optional start and end dates against the
 * clock on every call.
 */
package org.gardavan.wangee.job;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.Validate;
import org.gardavan.util.bizo.UUIDUtils;

/**
 * GeeJob默认实现。说明：
 * 
 * 
 */
public class GeneralGeeJob implements GeeJobAware, Serializable {

	protected String jobId;
	protected String jobType;
	protected String jobName;
	protected Date startRangeTime;
	protected Date endRangeTime;
	protected String owner;
	/**
	 * This default stays in place when setPriority receives null, because that setter keeps the
	 * current value.
	 */
	protected JobPriority priority = JobPriority.PROCESS_PRIORITY_BELOW_NORMAL;
	protected TriggerType triggerType;
	protected String trigger;
	protected long maxExpectedRuntime = 0;
	protected int parallels = 0;
	protected Map<String, String> tags = new HashMap<String, String>();
	protected Serializable payload;

	protected RunningState runningState = RunningState.WAITING;
	/**
	 * Transient, so it is not serialized; a deserialized job has a null builder until
	 * setTaskBuilder is called.
	 */
	protected transient GeeTaskBuildable taskBuilder;

	/**
	 * Generates a compressed UUID as the id and wires in a GeneralTaskBuilder bound to this job.
	 */
	public GeneralGeeJob() {
		this.taskBuilder = new GeneralTaskBuilder(this);
		jobId = UUIDUtils.compressedUUID();
	}

	/**
	 * Validate throws on a null or empty id.
	 */
	public GeneralGeeJob(String jobId) {
		Validate.notEmpty(jobId, "jobId is empty!");

		this.taskBuilder = new GeneralTaskBuilder(this);
		this.jobId = jobId;
	}

	@Override
	public String getJobId() {
		return jobId;
	}

	@Override
	public String getJobType() {
		return jobType;
	}

	public void setJobType(String jobType) {
		this.jobType = jobType;
	}

	@Override
	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	@Override
	public Date getStartRangeTime() {
		return startRangeTime;
	}

	public void setStartRangeTime(Date startRangeTime) {
		this.startRangeTime = startRangeTime;
	}

	@Override
	public Date getEndRangeTime() {
		return endRangeTime;
	}

	public void setEndRangeTime(Date endRangeTime) {
		this.endRangeTime = endRangeTime;
	}

	/**
	 * A job with no start time is always ready. Example: with the start at 10:00:05 and the clock
	 * at 10:00:00 the result is false; at exactly 10:00:05 the strict comparison fails and the job
	 * is ready.
	 */
	@Override
	public boolean isReady() {
		if (startRangeTime == null) {
			return true;
		}
		if (startRangeTime.getTime() > System.currentTimeMillis()) {
			return false;
		}
		return true;
	}

	/**
	 * Expired only when an end time exists and lies strictly before now; the end instant itself
	 * still counts as valid.
	 */
	@Override
	public boolean isExpired() {
		if (endRangeTime == null) {
			return false;
		}
		if (endRangeTime.getTime() < System.currentTimeMillis()) {
			return true;
		}
		return false;
	}

	@Override
	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	@Override
	public JobPriority getPriority() {
		return priority;
	}

	public void setPriority(JobPriority priority) {
		if (priority == null) {
			return;
		}
		this.priority = priority;
	}

	@Override
	public TriggerType getTriggerType() {
		return triggerType;
	}

	public void setTriggerType(TriggerType triggerType) {
		this.triggerType = triggerType;
	}

	@Override
	public String getTrigger() {
		return trigger;
	}

	public void setTrigger(String trigger) {
		this.trigger = trigger;
	}

	@Override
	public long getMaxExpectedRuntime() {
		return maxExpectedRuntime;
	}

	public void setMaxExpectedRuntime(long maxExpectedRuntime) {
		this.maxExpectedRuntime = maxExpectedRuntime;
	}

	@Override
	public int getParallels() {
		return parallels;
	}

	/**
	 * Negative values are clamped, so -3 is stored as 0; 0 is the lowest value this field can
	 * hold.
	 */
	public void setParallels(int parallels) {
		if (parallels < 0) {
			parallels = 0;
		}
		this.parallels = parallels;
	}

	@Override
	public Map<String, String> getTags() {
		return tags;
	}

	/**
	 * Rejects a null or empty name and value; a repeated name overwrites the earlier value.
	 */
	public void addTag(String name, String value) {
		Validate.notEmpty(name, "name is empty!");
		Validate.notEmpty(value, "value is empty!");
		tags.put(name, value);
	}

	public void removeTag(String name) {
		tags.remove(name);
	}

	@Override
	public Serializable getPayload() {
		return payload;
	}

	public void setPayload(Serializable payload) {
		this.payload = payload;
	}

	@Override
	public RunningState getRunningState() {
		return runningState;
	}

	/**
	 * Ignores null. Once the current state is one that RunningState.isFinishState accepts, every
	 * later change is ignored, so a finished job cannot be moved back through this setter.
	 */
	@Override
	public void setRunningState(RunningState runningState) {
		if (runningState == null) {
			return;
		}
		if (RunningState.isFinishState(this.runningState)) {
			return;
		}
		this.runningState = runningState;
	}

	public GeeTaskBuildable getTaskBuilder() {
		return taskBuilder;
	}

	/**
	 * Null is ignored, so the current builder is kept.
	 */
	public void setTaskBuilder(GeeTaskBuildable taskBuilder) {
		if (taskBuilder == null) {
			return;
		}
		this.taskBuilder = taskBuilder;
	}

	/**
	 * Passes the context to taskBuilder, and the builder decides how many tasks come back.
	 */
	@Override
	public List<GeeTask> buildTasks(Map<String, Object> envContext) {
		return this.taskBuilder.buildTasks(envContext);
	}

	@Override
	public int hashCode() {
		return jobId.hashCode();
	}

	/**
	 * Matches any GeeJob implementation with the same jobId, not only GeneralGeeJob instances,
	 * which keeps it consistent with hashCode.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof GeeJob) {
			GeeJob job = (GeeJob) obj;
			if (this.jobId.equals(job.getJobId())) {
				return true;
			}
		}
		return false;
	}
}
