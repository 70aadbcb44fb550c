/*
 * Stand-in for the outside library org.gardavan.yee, which is not available here: a small RPC over
 * TCP with java.net sockets and Java serialization.
 */
package org.gardavan.yee.channel;

/**
 * Hears of peers that connect and of connections that break.
 */
public interface YeeConnectionListener {
    void onConnected(String id);

    void onBreaked(String id);
}
