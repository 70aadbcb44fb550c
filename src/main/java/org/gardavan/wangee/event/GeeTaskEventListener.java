package org.gardavan.wangee.event;

/**
 * GeeTaskEventListener，GeeTaskEvent监听器。用来监听该GeeTask事件的监听器。说明：
 * 
 * 
 */
public interface GeeTaskEventListener {

	/**
	 * 触发GeeTask事件。
	 * 
	 * @param taskEvent
	 *            GeeTaskEvent。
	 */
	public void onEvent(GeeTaskEvent taskEvent);
}
