/*
 * Holds one job event: the job, the state it reached, who reported it, when it happened, and an
 * optional error message. The constructor fixes the required parts, and the time and error can be
 * changed later through the setters.
 */
package org.gardavan.wangee.event;

import java.util.Date;

import org.apache.commons.lang3.Validate;
import org.gardavan.wangee.job.GeeJob;
import org.gardavan.wangee.job.RunningState;

/**
 * GeeJobEvent默认实现。说明：
 * 
 * 
 */
public class GeneralGeeJobEvent implements GeeJobEvent {
	protected GeeJob geeJob;
	protected Date eventTime;
	protected RunningState runningState;
	protected String errorMessage;
	protected String reporter;

	/**
	 * Validate rejects a null job or state and a null or empty reporter. The constructor then
	 * stamps eventTime with the current time, and errorMessage stays null until setErrorMessage is
	 * called.
	 */
	public GeneralGeeJobEvent(GeeJob geeJob, RunningState runningState,
			String reporter) {
		Validate.notNull(geeJob, "geeJob is null!");
		Validate.notNull(runningState, "runningState is null!");
		Validate.notEmpty(reporter, "reporter is empty!");

		this.geeJob = geeJob;
		this.eventTime = new Date();
		this.runningState = runningState;
		this.reporter = reporter;
	}

	@Override
	public GeeJob getGeeJob() {
		return geeJob;
	}

	@Override
	public Date getEventTime() {
		return eventTime;
	}

	/**
	 * Overwrites the time taken at construction.
	 */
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
	public String getReporter() {
		return reporter;
	}
}
