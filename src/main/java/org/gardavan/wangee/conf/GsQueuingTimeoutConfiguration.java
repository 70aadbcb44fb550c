/*
 * Maps priority names to queuing timeouts and falls back to a floor value for any name it does not
 * hold. Each default is the base of 1000 multiplied by two raised to a power that grows by one per
 * priority step, from 4000 for the first name to 512000 for the last. Setting a policy clamps the
 * value against the floor. Reads and writes lock on the map object itself, so replacing the map
 * through its setter also changes which object is locked.
 */
package org.gardavan.wangee.conf;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class GsQueuingTimeoutConfiguration implements Serializable {
    public static final long BASE_DISPATCH_TIMEOUT = 1000;

    public static final int INTER_STAGE_COEFFICIENT = 2;

    /**
     * Floor of 1000 * 2^2 = 4000, the same value as the first and smallest default entry; the
     * double from Math.pow is cast to int before the multiply.
     */
    protected long minimumTimeOut = BASE_DISPATCH_TIMEOUT
            * ((int) Math.pow(INTER_STAGE_COEFFICIENT, 2));

    protected Map<String, Long> priorityTimeoutPolicies = new HashMap<String, Long>();

    public GsQueuingTimeoutConfiguration() {
        // Lookups must use this exact key text to get the stored value rather than the floor.
        priorityTimeoutPolicies.put("PROCESS_PRIORITY_TIME_CRITIAL",
                BASE_DISPATCH_TIMEOUT
                        * ((int) Math.pow(INTER_STAGE_COEFFICIENT, 2)));
        priorityTimeoutPolicies.put("PROCESS_PRIORITY_HIGHEST",
                BASE_DISPATCH_TIMEOUT
                        * ((int) Math.pow(INTER_STAGE_COEFFICIENT, 3)));
        priorityTimeoutPolicies
                .put("PROCESS_PRIORITY_ABOVE_NORMAL",
                        BASE_DISPATCH_TIMEOUT
                                * ((int) Math.pow(INTER_STAGE_COEFFICIENT, 4)));
        priorityTimeoutPolicies.put("PROCESS_PRIORITY_NORMAL",
                BASE_DISPATCH_TIMEOUT
                        * ((int) Math.pow(INTER_STAGE_COEFFICIENT, 5)));
        priorityTimeoutPolicies.put("PROCESS_PRIORITY_BELOW_NORMAL",
                BASE_DISPATCH_TIMEOUT
                        * ((int) Math.pow(INTER_STAGE_COEFFICIENT, 6)));
        priorityTimeoutPolicies.put("PROCESS_PRIORITY_LOWEST",
                BASE_DISPATCH_TIMEOUT
                        * ((int) Math.pow(INTER_STAGE_COEFFICIENT, 7)));
        priorityTimeoutPolicies.put("PROCESS_PRIORITY_ABOVE_IDLE",
                BASE_DISPATCH_TIMEOUT
                        * ((int) Math.pow(INTER_STAGE_COEFFICIENT, 8)));
        // 2^9 = 512, so the largest default is 512000.
        priorityTimeoutPolicies.put("PROCESS_PRIORITY_IDLE",
                BASE_DISPATCH_TIMEOUT
                        * ((int) Math.pow(INTER_STAGE_COEFFICIENT, 9)));
    }

    public void setPriorityTimeoutPolicy(String priority, long timeout) {
        // A null or empty name is ignored without any error.
        if ((priority == null) || (priority.isEmpty())) {
            return;
        }
        // Negative values become 0, while values from 0 up to just below the floor are raised to
        // it: -5 gives 0, 0 and 2500 give 4000, and 9000 is kept.
        if (timeout < 0) {
            timeout = 0;
        } else if (timeout < minimumTimeOut) {
            // The clamp uses the floor in effect at this call, so entries already stored are not
            // revised when the floor changes later.
            timeout = minimumTimeOut;
        }

        synchronized (priorityTimeoutPolicies) {
            priorityTimeoutPolicies.put(priority, timeout);
        }
    }

    /**
     * An unknown or null name finds no entry, and HashMap accepts a null key on get, so both cases
     * return the current floor.
     */
    public long getPriorityTimeoutPolicy(String priority) {
        Long timeout = null;
        synchronized (priorityTimeoutPolicies) {
            timeout = priorityTimeoutPolicies.get(priority);
        }
        if (timeout == null) {
            return minimumTimeOut;
        }
        return timeout;
    }

    public long getMinimumTimeOut() {
        return minimumTimeOut;
    }

    /**
     * Changes only the floor used for later clamps and fallbacks; it does not touch stored
     * entries.
     */
    public void setMinimumTimeOut(long minimumTimeOut) {
        this.minimumTimeOut = minimumTimeOut;
    }

    /**
     * Returns the live map, so changes made through it skip both the clamp and the lock.
     */
    public Map<String, Long> getPriorityTimeoutPolicies() {
        return priorityTimeoutPolicies;
    }

    /**
     * The map given here becomes the lock object, so a null map makes later get and set calls
     * throw NullPointerException.
     */
    public void setPriorityTimeoutPolicies(
            Map<String, Long> priorityTimeoutPolicies) {
        this.priorityTimeoutPolicies = priorityTimeoutPolicies;
    }

}
