package org.gardavan.wangee.job;

import java.io.Serializable;
import java.util.Map;

/**
 * GeeTask，Wangee系统中可以执行的任务。说明：
 * 
 * 
 */
public interface GeeTask extends Serializable {

	/**
	 * 获得任务唯一标识。
	 * 
	 * @return 任务唯一标识。
	 */
	public String getTaskId();

	/**
	 * 获得作业唯一标识。
	 * 
	 * @return 作业唯一标识。
	 */
	public String getJobId();

	/**
	 * 获得作业类型。
	 * 
	 * @return 作业类型。
	 */
	public String getJobType();

	/**
	 * 获得任务所有者。
	 * 
	 * @return 任务所有者，可能是系统用户名，也可能是外部独立用户名。
	 */
	public String getOwner();

	/**
	 * 获得任务执行优先级。
	 * 
	 * @return 任务执行优先级。
	 * @see JobPriority
	 */
	public JobPriority getPriority();

	/**
	 * 获得任务最大期望运行时间。
	 * 
	 * @return 任务最大期望运行时间。
	 */
	public long getMaxExpectedRuntime();

	/**
	 * 获得任务标签Map。包含任务相关属性、配置信息。
	 * 
	 * @return 任务标签Map。
	 */
	public Map<String, String[]> getTags();

	/**
	 * 获得有效负载。
	 * 
	 * @return 有效负载。
	 */
	public Serializable getPayload();
}
