/*
 * Stand-in for the outside library org.gardavan.yee, which is not available here: a small RPC over
 * TCP with java.net sockets and Java serialization.
 */
package org.gardavan.yee.channel;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Properties;

import org.gardavan.yee.exception.CommunicationException;

/**
 * The connecting end, connected to yee.server.address when its gate opens.
 */
public class YeeClientChannel {
    public static final int CONNECT_TIMEOUT_MILLIS = 10000;

    protected String id;

    protected Properties props;

    protected Socket socket;

    public YeeClientChannel(String id, Properties props) {
        this.id = id;
        this.props = props;
    }

    public String getId() {
        return id;
    }

    public synchronized Socket connect() throws CommunicationException {
        InetSocketAddress address = ChannelPropsHelper.getServerSocketAddress(props);
        Socket connected = new Socket();
        try {
            connected.connect(address, CONNECT_TIMEOUT_MILLIS);
        } catch (IOException e) {
            throw new CommunicationException(String.format("Connect to '%s' failed!", address), e);
        }
        socket = connected;
        return connected;
    }

    /**
     * The connected socket's local address as text, or null before it connects.
     */
    public synchronized String getLocalIp() {
        return socket == null ? null : socket.getLocalAddress().getHostAddress();
    }

    public synchronized void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
