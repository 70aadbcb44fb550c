package org.gardavan.wangee.gs;

import org.gardavan.wangee.event.GeeTaskEventListener;
import org.gardavan.wangee.job.GeeTask;

/**
 * GeeTaskService，用来提供任务执行的服务。说明：
 * 
 * 
 */
public interface GeeTaskService {

	/**
	 * 执行GeeTask。
	 * 
	 * @param geeTask
	 *            GeeTask。
	 */
	public void runTask(GeeTask geeTask);

	/**
	 * 停止已经执行的GeeTask。
	 * 
	 * @param taskId
	 *            GeeTask唯一标识。
	 */
	public void stopTask(String taskId);

	/**
	 * 设置GeeTaskEvent监听器。
	 * 
	 * @param listener
	 *            GeeTaskEventListener。
	 */
	public void setEventListener(GeeTaskEventListener listener);

}
