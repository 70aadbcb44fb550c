package org.gardavan.wangee.job;

import java.io.Serializable;
import java.util.Date;

/**
 * 带状态的GeeTask。说明：
 * 
 * 
 */
public interface GeeTaskAware extends GeeTask {

	/**
	 * 获得任务创建时间。
	 * 
	 * @return 任务创建时间。
	 */
	public Date getCreatedTime();

	/**
	 * 获得任务开始执行时间。
	 * 
	 * @return 任务开始执行时间。
	 */
	public Date getStartTime();

	/**
	 * 设置任务开始执行时间。
	 * 
	 * @param startTime
	 *            任务开始执行时间。
	 */
	public void setStartTime(Date startTime);

	/**
	 * 获得任务结束执行时间。
	 * 
	 * @return 任务结束执行时间。
	 */
	public Date getEndTime();

	/**
	 * 设置任务结束执行时间。
	 * 
	 * @param endTime
	 *            任务结束执行时间。
	 */
	public void setEndTime(Date endTime);

	/**
	 * 获得运行状态。
	 * 
	 * @return 运行状态。
	 */
	public RunningState getRunningState();

	/**
	 * 设置运行状态。
	 * 
	 * @param runningState
	 *            运行状态。
	 * @see RunningState
	 */
	public void setRunningState(RunningState runningState);

	/**
	 * 设置有效负载。
	 * 
	 * @param payload
	 *            有效负载。
	 */
	public void setPayload(Serializable payload);

	/**
	 * 获得错误信息。
	 * 
	 * @return 错误信息。
	 */
	public String getErrorMessage();

	/**
	 * 设置错误信息。
	 * 
	 * @param errorMessage
	 *            错误信息。
	 */
	public void setErrorMessage(String errorMessage);

}
