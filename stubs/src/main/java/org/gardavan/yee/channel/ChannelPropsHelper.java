/*
 * Stand-in for the outside library org.gardavan.yee, which is not available here: a small RPC over
 * TCP with java.net sockets and Java serialization.
 */
package org.gardavan.yee.channel;

import java.net.InetSocketAddress;
import java.util.Properties;

import org.gardavan.yee.exception.CommunicationException;

/**
 * Reads the channel properties: yee.server.address, host:port where the server listens and
 * clients connect, and yee.heartbeat.interval, seconds between heartbeats (default 5).
 */
public abstract class ChannelPropsHelper {
    public static final String SERVER_ADDRESS = "yee.server.address";

    public static final String HEARTBEAT_INTERVAL = "yee.heartbeat.interval";

    public static final long DEFAULT_HEARTBEAT_INTERVAL = 5;

    public static String getServerAddress(Properties props) {
        return props.getProperty(SERVER_ADDRESS);
    }

    public static InetSocketAddress getServerSocketAddress(Properties props) throws CommunicationException {
        String address = getServerAddress(props);
        int colon = address == null ? -1 : address.lastIndexOf(':');
        try {
            return new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
        } catch (RuntimeException e) {
            throw new CommunicationException(String.format("Invalid %s '%s'!", SERVER_ADDRESS, address), e);
        }
    }

    public static long getHeartbeatInterval(Properties props) {
        String interval = props.getProperty(HEARTBEAT_INTERVAL);
        return interval == null ? DEFAULT_HEARTBEAT_INTERVAL : Long.parseLong(interval.trim());
    }
}
