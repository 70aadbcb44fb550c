package org.gardavan.wangee.event;

import java.io.Serializable;
import java.util.Date;

import org.gardavan.wangee.job.GeeJob;
import org.gardavan.wangee.job.RunningState;

/**
 * GeeJob事件。说明：
 * 
 * 
 */
public interface GeeJobEvent extends Serializable {

	/**
	 * 获得GeeJob。
	 * 
	 * @return GeeJob。
	 */
	public GeeJob getGeeJob();

	/**
	 * 获得事件发生时间。
	 * 
	 * @return 事件发生时间。
	 */
	public Date getEventTime();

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
