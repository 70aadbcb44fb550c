package org.gardavan.wangee.gs;

/**
 * Reads what the manager holds of a let.
 */
public class GeeSourceManagerProbe {
    public static GeneralGeeLet let(GeeSourceManager manager, String letId) {
        // Sits in package gs to reach geeLetMap; the read holds the map's monitor.
        synchronized (manager.geeLetMap) {
            return manager.geeLetMap.get(letId);
        }
    }
}
