/*
 * Eight priority levels declared from idle to time-critical, so ordinal order rises with priority.
 */
package org.gardavan.wangee.job;

public enum JobPriority {
	PROCESS_PRIORITY_IDLE,
	PROCESS_PRIORITY_ABOVE_IDLE,
	PROCESS_PRIORITY_LOWEST,
	PROCESS_PRIORITY_BELOW_NORMAL,
	PROCESS_PRIORITY_NORMAL,
	PROCESS_PRIORITY_ABOVE_NORMAL,
	PROCESS_PRIORITY_HIGHEST,
	PROCESS_PRIORITY_TIME_CRITIAL;
}
