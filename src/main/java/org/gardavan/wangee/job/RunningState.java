package org.gardavan.wangee.job;

public enum RunningState {
	/**
	 * Running state of not started.
	 */
	WAITING,
	/**
	 * running state of queuing.
	 */
	QUEUING,
	/**
	 * running state of queuing timeout.
	 */
	QUEUING_TIMEOUT,
	/**
	 * Running state of running.
	 */
	RUNNING,
	/**
	 * Running state of finished.
	 */
	FINISHED,
	/**
	 * Running state of terminated.
	 */
	TERMINATED,
	/**
	 * Running state of timeout.
	 */
	TIMEOUT,
	/**
	 * Running state of failure.
	 */
	FAILURE;

	/**
	 * Throws NullPointerException on null, since the switch dereferences the argument.
	 */
	public static boolean isFinishState(RunningState runningState) {
		switch (runningState) {
		case FINISHED:
		case TERMINATED:
		case TIMEOUT:
		// Queuing timeout ends the run without it ever running, so it counts as finished.
		case QUEUING_TIMEOUT:
		case FAILURE:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Every abnormal state is also a finish state; only FINISHED counts as a normal end.
	 */
	public static boolean isAbnormalFinishState(RunningState runningState) {
		switch (runningState) {
		case TERMINATED:
		case TIMEOUT:
		case QUEUING_TIMEOUT:
		case FAILURE:
			return true;
		default:
			return false;
		}
	}

}
