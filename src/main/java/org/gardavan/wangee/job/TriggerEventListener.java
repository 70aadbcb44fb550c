/*
 * Callback invoked on a trigger, receiving a map of environment properties.
 */
package org.gardavan.wangee.job;

import java.util.Map;

public interface TriggerEventListener {
	public void onTrigger(Map<String, Object> envProps);
}
