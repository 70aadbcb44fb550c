/*
 * Stand-in for the outside library org.gardavan.yee, which is not available here: a small RPC over
 * TCP with java.net sockets and Java serialization.
 */
package org.gardavan.yee.channel;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Properties;

import org.gardavan.yee.exception.CommunicationException;

/**
 * The listening end, bound at yee.server.address when its gate opens.
 */
public class YeeServerChannel {
    protected String id;

    protected Properties props;

    protected ServerSocket serverSocket;

    public YeeServerChannel(String id, Properties props) {
        this.id = id;
        this.props = props;
    }

    public String getId() {
        return id;
    }

    public synchronized ServerSocket bind() throws CommunicationException {
        InetSocketAddress address = ChannelPropsHelper.getServerSocketAddress(props);
        try {
            ServerSocket socket = new ServerSocket();
            socket.setReuseAddress(true);
            socket.bind(address);
            serverSocket = socket;
            return socket;
        } catch (IOException e) {
            throw new CommunicationException(String.format("Bind to '%s' failed!", address), e);
        }
    }

    public synchronized void close() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                // already closed
            }
            serverSocket = null;
        }
    }
}
