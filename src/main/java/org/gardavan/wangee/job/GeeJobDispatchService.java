package org.gardavan.wangee.job;

import java.util.List;

import org.gardavan.wangee.event.WangeeEventListener;
import org.gardavan.wangee.gs.GeeSource;

/**
 * GeeJobDispatchService，用来管理作业的分派服务。说明：
 * 
 * 
 */
public interface GeeJobDispatchService {

	/**
	 * 分派GeeJob。
	 * 
	 * @param geeJob
	 *            GeeJob。
	 */
	public void dispatchJob(GeeJob geeJob);

	/**
	 * 分派GeeTask。
	 * 
	 * @param geeTask
	 *            GeeTask。
	 */
	public void dispatchTask(GeeTask geeTask);

	/**
	 * 执行GeeTask，并同步等待结果。
	 * 
	 * @param geeTask
	 *            GeeTask。
	 * @return 如果超时则返回null，否则返回执行GeeTask的GeeSource信息。
	 */
	public GeeSource syncDispatchTask(GeeTask geeTask);

	/**
	 * 执行GeeTask，并同步等待结果。
	 * 
	 * @param geeTask
	 *            GeeTask。
	 * @param parallels
	 *            作业并行数，如果小于等于0则不限制。
	 * @param reserved
	 *            超出并行数时是否保留任务待后续执行。
	 */
	public void syncDispatchTask(GeeTask geeTask, int parallels,
			boolean reserved);

	/**
	 * 获得jobId对应的GeeTask列表。
	 * 
	 * @param jobId
	 *            GeeJob唯一标识。
	 * @return List[taskId]。
	 */
	public List<String> listTasksByJobId(String jobId);

	/**
	 * 获得作业状态。
	 * 
	 * @param jobId
	 *            GeeJob唯一标识。
	 * @return 作业运行状态。如果没有找到指定的作业返回null。
	 */
	public RunningState getJobState(String jobId);

	/**
	 * 停止指定作业及相关联的任务。
	 * 
	 * @param jobId
	 *            GeeJob唯一标识。
	 * @param withQueuingTasks
	 *            是否停止排队中的任务。
	 * @param withRunningTasks
	 *            是否停止运行中的任务。
	 */
	public void stopJob(String jobId, boolean withQueuingTasks, boolean withRunningTasks);

	/**
	 * 停止指定作业所管理的GeeTask。
	 * 
	 * @param jobId
	 *            GeeJob唯一标识。
	 * @param withQueuingTasks
	 *            是否停止排队中的任务。
	 * @param withRunningTasks
	 *            是否停止运行中的任务。
	 */
	public void stopTasksByJobId(String jobId, boolean withQueuingTasks,
			boolean withRunningTasks);

	/**
	 * 停止指定类型的作业所管理的GeeTask。
	 * 
	 * @param jobType
	 *            作业类型。
	 * @param withQueuingTasks
	 *            是否停止排队中的任务。
	 * @param withRunningTasks
	 *            是否停止运行中的任务。
	 */
	public void stopTasksByJobType(String jobType, boolean withQueuingTasks,
			boolean withRunningTasks);

	/**
	 * 停止指定任务。
	 * 
	 * @param jobType
	 *            作业类型。
	 * @param taskId
	 *            GeeTask唯一标识。
	 */
	public void stopTask(String jobType, String taskId);

	/**
	 * 设置GeeEvent监听器。
	 * 
	 * @param listener
	 *            WangeeEventListener。
	 */
	public void setWangeeEventListener(WangeeEventListener listener);

	/**
	 * Loose named properties kept by the service; each method returns an Object, and what that
	 * value means is up to the implementation.
	 */
	public Object setProperty(String name, Object value);

	public Object getProperty(String name);

	public Object removeProperty(String name);

	/**
	 * 根据作业类型获得对应的GeeSource集合。
	 * 
	 * @param jobType
	 *            作业类型。
	 * @return 对应的GeeSource集合。如果没有找到或者该作业类型没有对应的GeeSource则返回非null的空集合。
	 */
	public List<GeeSource> getGeeSourcesByJobType(String jobType);
}
