package org.gardavan.wangee.gs;

import org.gardavan.wangee.let.GeeLoad;
import org.gardavan.wangee.let.GeeQuota;

/**
 * 可分配的GeeSource。用来提供GeeQuota和GeeLoad能力的GeeSource。说明：
 * 
 * 
 */
public interface AllocatableGeeSource extends GeeSource {

	/**
	 * 获得GeeQuota。
	 * 
	 * @return GeeQuota。
	 */
	public GeeQuota getGeeQuota();

	/**
	 * 获得GeeLoad。
	 * 
	 * @return GeeLoad。
	 */
	public GeeLoad getGeeLoad();
}
