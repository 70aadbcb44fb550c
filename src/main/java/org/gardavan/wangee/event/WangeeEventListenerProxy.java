/*
 * Forwards both job and task events to a delegate listener that can be replaced at any time. While
 * no delegate is set, both onEvent methods drop the event silently.
 */
package org.gardavan.wangee.event;

/**
 * WangeeEventListener代理。用来区分系统关注的事件监听器。说明：
 * 
 * 
 */
public class WangeeEventListenerProxy implements WangeeEventListener {

	protected WangeeEventListener wangeeEventListener;

	@Override
	public void onEvent(GeeJobEvent jobEvent) {
		if (wangeeEventListener != null) {
			wangeeEventListener.onEvent(jobEvent);
		}
	}

	@Override
	public void onEvent(GeeTaskEvent event) {
		if (wangeeEventListener != null) {
			wangeeEventListener.onEvent(event);
		}
	}

	public WangeeEventListener getWangeeEventListener() {
		return wangeeEventListener;
	}

	/**
	 * Passing null turns forwarding off.
	 */
	public void setWangeeEventListener(WangeeEventListener wangeeEventListener) {
		this.wangeeEventListener = wangeeEventListener;
	}

}
