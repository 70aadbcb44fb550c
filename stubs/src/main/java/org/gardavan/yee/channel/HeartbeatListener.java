/*
 * Stand-in for the outside library org.gardavan.yee, which is not available here: a small RPC over
 * TCP with java.net sockets and Java serialization.
 */
package org.gardavan.yee.channel;

/**
 * Receives the payload of each heartbeat with the id of the client that sent it.
 */
public interface HeartbeatListener {
    void onPayload(String id, byte[] payload);
}
