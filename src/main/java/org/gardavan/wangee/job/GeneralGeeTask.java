/*
 * Mutable task that records its own lifecycle by listening to task events. onEvent filters events
 * by taskId, then moves the state forward and stamps start and end times from the event times.
 * setRunningState is the outside path and refuses changes after a finish state, while onEvent
 * writes the field directly, so a finished task can still take an event that carries an error
 * message.
 */
package org.gardavan.wangee.job;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.Validate;
import org.gardavan.util.bizo.UUIDUtils;
import org.gardavan.wangee.event.GeeTaskEvent;
import org.gardavan.wangee.event.GeeTaskEventListener;

/**
 * GeeTask默认实现。说明：
 * 
 * 
 */
public class GeneralGeeTask implements GeeTaskAware, GeeTaskEventListener,
		Serializable {

	protected String taskId;
	protected String jobId;
	protected String jobType;
	protected Date createdTime;
	protected Date startTime;
	protected Date endTime;
	protected RunningState runningState = RunningState.WAITING;
	protected String errorMessage;
	protected String owner;
	/**
	 * Unlike GeneralGeeJob there is no default here, so it stays null until setPriority is called.
	 */
	protected JobPriority priority;
	protected long maxExpectedRuntime;
	protected Map<String, String[]> tags = new HashMap<String, String[]>();
	protected Serializable payload;

	/**
	 * Only generates the id; createdTime stays null with this constructor, whereas the id
	 * constructor stamps the current time.
	 */
	public GeneralGeeTask() {
		taskId = UUIDUtils.compressedUUID();
	}

	public GeneralGeeTask(String taskId) {
		Validate.notEmpty(taskId, "taskId is empty!");

		this.taskId = taskId;
		createdTime = new Date();
	}

	@Override
	public String getTaskId() {
		return taskId;
	}

	@Override
	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	@Override
	public String getJobType() {
		return jobType;
	}

	public void setJobType(String jobType) {
		this.jobType = jobType;
	}

	@Override
	public Date getCreatedTime() {
		return createdTime;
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
	public Date getEndTime() {
		return endTime;
	}

	@Override
	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	@Override
	public RunningState getRunningState() {
		return runningState;
	}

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

	@Override
	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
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
		this.priority = priority;
	}

	@Override
	public long getMaxExpectedRuntime() {
		return maxExpectedRuntime;
	}

	public void setMaxExpectedRuntime(long maxExpectedRuntime) {
		this.maxExpectedRuntime = maxExpectedRuntime;
	}

	@Override
	public Map<String, String[]> getTags() {
		return tags;
	}

	/**
	 * Replaces any earlier values for the name with the given array; Validate rejects a null or
	 * zero-length array.
	 */
	public void addTag(String name, String[] value) {
		Validate.notEmpty(name, "name is empty!");
		Validate.notEmpty(value, "value is empty!");
		tags.put(name, value);
	}

	/**
	 * Appends instead of replacing by building a new array one longer. Example: existing {"a","b"}
	 * plus "c" gives l = 3, copies both, puts "c" at index 2 and stores {"a","b","c"}; with no
	 * earlier entry l = 1 and the array holds only the new value.
	 */
	public void addTag(String name, String value) {
		Validate.notEmpty(name, "name is empty!");
		Validate.notEmpty(value, "value is empty!");
		int l = 1;
		String[] temp;
		String[] values = tags.get(name);
		if (values != null) {
			l += values.length;
		}
		temp = new String[l];
		if (values != null) {
			System.arraycopy(values, 0, temp, 0, values.length);
		}
		temp[l - 1] = value;
		tags.put(name, temp);
	}

	public void removeTag(String name) {
		tags.remove(name);
	}

	@Override
	public Serializable getPayload() {
		return payload;
	}

	@Override
	public void setPayload(Serializable payload) {
		this.payload = payload;
	}

	@Override
	public void onEvent(GeeTaskEvent taskEvent) {
		// A listener may hear events meant for other tasks, so anything not about this taskId is
		// ignored.
		if (!taskEvent.getGeeTask().getTaskId().equals(taskId)) {
			return;
		}
		// After a finish state, further events are ignored unless they carry an error message,
		// which lets a late failure report overwrite the state, end time and error.
		if (RunningState.isFinishState(runningState)
				&& taskEvent.getErrorMessage() == null) {
			return;
		}
		// Only the first RUNNING event sets startTime; a finish event sets endTime and copies the
		// error message, which may be null.
		if (taskEvent.getRunningState() == RunningState.RUNNING
				&& startTime == null) {
			setStartTime(taskEvent.getEventTime());
		} else if (RunningState.isFinishState(taskEvent.getRunningState())) {
			setEndTime(taskEvent.getEventTime());
			setErrorMessage(taskEvent.getErrorMessage());
		}
		// Assigns the field directly, skipping the finish-state guard in setRunningState.
		this.runningState = taskEvent.getRunningState();
	}
}
