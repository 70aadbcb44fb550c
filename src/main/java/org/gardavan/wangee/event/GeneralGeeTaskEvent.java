/*
 * Holds one task event: the task, its new state and the reporter, plus an optional time, the id of
 * the source that ran the task and an error message. Only the task, state and reporter are set by
 * the constructor; the rest come from setters before the event is handed to a listener such as
 * GeneralGeeTask.onEvent, which reads the state, time and error.
 */
package org.gardavan.wangee.event;

import java.util.Date;

import org.apache.commons.lang3.Validate;
import org.gardavan.wangee.job.GeeTask;
import org.gardavan.wangee.job.RunningState;

/**
 * GeeTaskEvent默认实现。说明：
 * 
 * 
 */
public class GeneralGeeTaskEvent implements GeeTaskEvent {

	protected GeeTask geeTask;
	protected Date eventTime;
	protected String geeSourceId;
	protected RunningState runningState;
	protected String errorMessage;
	protected String reporter;

	/**
	 * Checks the same three arguments as the job event but sets no time, so getEventTime returns
	 * null until setEventTime is called.
	 */
	public GeneralGeeTaskEvent(GeeTask geeTask, RunningState runningState,
			String reporter) {
		Validate.notNull(geeTask, "geeTask is null!");
		Validate.notNull(runningState, "runningState is null!");
		Validate.notEmpty(reporter, "reporter is empty!");

		this.geeTask = geeTask;
		this.runningState = runningState;
		this.reporter = reporter;
	}

	@Override
	public GeeTask getGeeTask() {
		return geeTask;
	}

	@Override
	public Date getEventTime() {
		return eventTime;
	}

	public void setEventTime(Date eventTime) {
		this.eventTime = eventTime;
	}

	@Override
	public RunningState getRunningState() {
		return runningState;
	}

	@Override
	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	@Override
	public String getGeeSourceId() {
		return geeSourceId;
	}

	/**
	 * Stays null unless set, because the constructor does not take it.
	 */
	public void setGeeSourceId(String geeSourceId) {
		this.geeSourceId = geeSourceId;
	}

	@Override
	public String getReporter() {
		return reporter;
	}
}
