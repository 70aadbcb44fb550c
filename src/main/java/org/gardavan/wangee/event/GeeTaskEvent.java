package org.gardavan.wangee.event;

import java.io.Serializable;
import java.util.Date;

import org.gardavan.wangee.job.GeeTask;
import org.gardavan.wangee.job.RunningState;

/**
 * GeeTask事件。说明：
 * 
 * 
 */
public interface GeeTaskEvent extends Serializable {

	/**
	 * 获得GeeTask。
	 * 
	 * @return GeeTask。
	 */
	public GeeTask getGeeTask();

	/**
	 * 获得事件发生时间。
	 * 
	 * @return 事件发生时间。
	 */
	public Date getEventTime();

	/**
	 * 获得GeeTask的执行者标识。
	 * 
	 * @return GeeTask的执行者标识。
	 */
	public String getGeeSourceId();

	/**
	 * 获得运行状态。
	 * 
	 * @return 运行状态。
	 */
	public RunningState getRunningState();

	/**
	 * 获得错误信息。
	 * 
	 * @return 错误信息。
	 */
	public String getErrorMessage();

	/**
	 * 获得事件上报者。
	 * 
	 * @return 事件上报者。
	 */
	public String getReporter();
}
