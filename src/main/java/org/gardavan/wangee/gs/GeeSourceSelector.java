package org.gardavan.wangee.gs;

import org.gardavan.wangee.job.GeeTask;

/**
 * 可分配的GeeSourceSelector，用来实现GeeSource分配规则。说明：
 * 
 * 
 */
public interface GeeSourceSelector {

	/**
	 * 按GeeTask、GeeSource特征进行选择。
	 * 
	 * @param geeTask
	 *            GeeTask。
	 * @param geeSource
	 *            AllocatableGeeSource。
	 * @return 如果该GeeSource符合要求则返回true，否则返回false。
	 */
	public boolean select(GeeTask geeTask, AllocatableGeeSource geeSource);
}
