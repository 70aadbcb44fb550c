package org.gardavan.wangee.core;

import org.gardavan.wangee.gs.GeeSourceManager;

/**
 * Reads the gee source manager that a dispatcher runs.
 */
public class WangeeDispatcherProbe {
    /**
     * Sits in the core package so that tests in other packages can reach the package-level field.
     */
    public static GeeSourceManager geeSourceManager(WangeeDispatcher dispatcher) {
        return dispatcher.geeSourceManager;
    }
}
