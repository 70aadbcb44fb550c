/*
 * Receives notice when a gee source is registered or unregistered.
 */
package org.gardavan.wangee.gs;

public interface GeeSourceEventLister {
    void onRegist(GeeSource geeSource);

    void onUnregist(GeeSource geeSource);
}
