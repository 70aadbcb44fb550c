/*
 * Accepts every source: select ignores both arguments and returns true, so no candidate is
 * filtered out.
 */
package org.gardavan.wangee.gs;

import org.gardavan.wangee.job.GeeTask;

/**
 * GeeSourceSelector默认实现。选择所有的GeeSource。说明：
 * 
 * 
 */
public class GeneralGeeSourceSelector implements GeeSourceSelector {

	@Override
	public boolean select(GeeTask geeTask, AllocatableGeeSource geeSource) {
		return true;
	}
}
