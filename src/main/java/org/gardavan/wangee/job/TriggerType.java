package org.gardavan.wangee.job;

/**
 * Names how a job is started.
 */
public enum TriggerType {
	/**
	 * immediate
	 */
	IMMEDIATE,
	/**
	 * scheduler
	 */
	SCHEDULER,

	/**
	 * event
	 */
	EVENT;
}
