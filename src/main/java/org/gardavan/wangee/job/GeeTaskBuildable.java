package org.gardavan.wangee.job;

import java.util.List;
import java.util.Map;

/**
 * 可创建GeeTask的能力。说明：
 * 
 * 
 */
public interface GeeTaskBuildable {

	/**
	 * 创建GeeTask。
	 * 
	 * @param envContext
	 *            运行环境上下文。
	 * @return List[GeeTask]。
	 */
	public List<GeeTask> buildTasks(Map<String, Object> envContext);
}
