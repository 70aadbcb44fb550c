/*
 * Stand-in for the outside library org.gardavan.yee, which is not available here: a small RPC over
 * TCP with java.net sockets and Java serialization.
 */
package org.gardavan.yee.channel;

/**
 * Gives the bytes that each heartbeat carries.
 */
public interface HeartbeatPayload {
    byte[] getPayload();
}
