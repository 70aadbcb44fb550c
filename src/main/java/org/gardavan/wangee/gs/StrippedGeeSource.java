package org.gardavan.wangee.gs;

/**
 * 精简的GeeSource。用来提供执行任务的服务的GeeSource。说明：
 * 
 * 
 */
public interface StrippedGeeSource extends GeeSource {

	/**
	 * 获得GeeTaskService。
	 * 
	 * @return GeeTaskService。
	 */
	public GeeTaskService getGeeTaskService();
}
