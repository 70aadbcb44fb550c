package org.gardavan.wangee.job;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

/**
 * GeeJob，Wangee系统中可以调度的作业。说明：
 * 
 * 
 */
public interface GeeJob extends GeeTaskBuildable, Serializable {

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
	 * 获得作业名称。
	 * 
	 * @return 作业名称。
	 */
	public String getJobName();

	/**
	 * 获得作业运行起始时间。
	 * 
	 * @return 作业运行起始时间。
	 */
	public Date getStartRangeTime();

	/**
	 * 获得作业运行结束时间。
	 * 
	 * @return 作业运行结束时间。
	 */
	public Date getEndRangeTime();

	/**
	 * 查看作业是否可以进入执行环节。
	 * 
	 * @return 如果已经达到起始时间即可运行返回true，否则返回false。
	 */
	public boolean isReady();

	/**
	 * 查看作业是否过期。
	 * 
	 * @return 如果作业未过期返回false，否则返回true。
	 */
	public boolean isExpired();

	/**
	 * 获得作业所有者。
	 * 
	 * @return 作业所有者，可能是系统用户名，也可能是外部独立用户名。
	 */
	public String getOwner();

	/**
	 * 获得作业执行优先级。
	 * 
	 * @return 作业执行优先级。
	 * @see JobPriority
	 */
	public JobPriority getPriority();

	/**
	 * 获得作业触发器类型。
	 * 
	 * @return 作业触发器类型。
	 * @see TriggerType
	 */
	public TriggerType getTriggerType();

	/**
	 * 获得作业触发器定义。
	 * 
	 * @return 作业触发器定义，根据TriggerType不同在解析时会有所变化。
	 * @see TriggerType
	 * @see GeeJob#getTriggerType()
	 */
	public String getTrigger();

	/**
	 * 获得作业最大期望运行时间。
	 * 
	 * @return 作业最大期望运行时间。
	 */
	public long getMaxExpectedRuntime();

	/**
	 * 获得作业预计执行的并行数。
	 * 
	 * @return 作业预计执行的并行数。
	 */
	public int getParallels();

	/**
	 * 获得作业标签Map。包含作业相关属性、配置信息。
	 * 
	 * @return 作业标签Map。
	 */
	public Map<String, String> getTags();

	/**
	 * 获得有效负载。
	 * 
	 * @return 有效负载。
	 */
	public Serializable getPayload();

}
