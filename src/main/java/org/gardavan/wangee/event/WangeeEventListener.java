package org.gardavan.wangee.event;

/**
 * WangeeEventListener，Wangee事件监听器。用来监听Wangee中所有事件的监听器。说明：
 * 
 * 
 */
public interface WangeeEventListener extends GeeTaskEventListener {

	/**
	 * 触发GeeJob事件。
	 * 
	 * @param jobEvent
	 *            GeeJobEvent。
	 */
	public void onEvent(GeeJobEvent jobEvent);

}
