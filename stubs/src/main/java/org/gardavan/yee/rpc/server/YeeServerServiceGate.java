/*
 * Stand-in for the outside library org.gardavan.yee, which is not available here: a small RPC over
 * TCP with java.net sockets and Java serialization.
 */
package org.gardavan.yee.rpc.server;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.gardavan.yee.channel.HeartbeatListener;
import org.gardavan.yee.channel.YeeServerChannel;
import org.gardavan.yee.exception.CommunicationException;
import org.gardavan.yee.exception.RegistrationException;
import org.gardavan.yee.rpc.ServiceType;
import org.gardavan.yee.rpc.YeeConnection;
import org.gardavan.yee.rpc.YeeServiceGate;

/**
 * The server's gate: it offers services to every client, reaches the named services that clients
 * register, and hears of each client's connection, heartbeats and break.
 */
public class YeeServerServiceGate extends YeeServiceGate implements Runnable {
    /**
     * The target of the calls with which clients register and unregister named services.
     */
    public static final String NAMED_SERVICE_REGISTRY = "$named";

    protected YeeServerChannel channel;

    protected ServerSocket serverSocket;

    protected HeartbeatListener heartbeatListener;

    protected Set<YeeConnection> connections = ConcurrentHashMap.<YeeConnection>newKeySet();

    protected Map<String, NamedService> namedServices = new ConcurrentHashMap<String, NamedService>();

    public YeeServerServiceGate(YeeServerChannel channel, Properties props) {
        super(props);
        this.channel = channel;
    }

    public void setHeartbeatListener(HeartbeatListener heartbeatListener) {
        this.heartbeatListener = heartbeatListener;
    }

    public synchronized void open() throws CommunicationException {
        serverSocket = channel.bind();
        closing = false;
        Thread acceptor = new Thread(this, "yee-acceptor-" + channel.getId());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    @Override
    public void run() {
        ServerSocket listening = serverSocket;
        while (!listening.isClosed()) {
            try {
                Socket socket = listening.accept();
                YeeConnection connection = new YeeConnection(socket, this);
                connections.add(connection);
                connection.start();
            } catch (IOException e) {
                // closed, or a client that went away while it was accepted
            }
        }
    }

    /**
     * Stops listening and closes every connection; the connection listener hears of none.
     */
    public synchronized void close() {
        closing = true;
        channel.close();
        for (YeeConnection connection : connections) {
            connection.close();
        }
        connections.clear();
        namedServices.clear();
    }

    public void registService(Class<?> iface, Object impl, ServiceType serviceType) throws RegistrationException {
        if (!iface.isInstance(impl)) {
            throw new RegistrationException(String.format("The service doesn't implement '%s'!", iface.getName()));
        }
        addTarget("service:" + iface.getName(), iface, impl);
    }

    public Object delegate(Object obj, Class<?> iface) {
        return delegateProxy(obj, iface);
    }

    /**
     * A proxy that calls the service that a client registered under that name.
     */
    public Object lookupNamedService(String name) throws CommunicationException {
        NamedService namedService = namedServices.get(name);
        if (namedService == null) {
            throw new CommunicationException(String.format("The named service '%s' doesn't exist!", name));
        }
        return proxy(namedService.iface, namedService.connection, "named:" + name);
    }

    @Override
    protected Object invoke(YeeConnection connection, YeeConnection.Call call) throws Throwable {
        if (!NAMED_SERVICE_REGISTRY.equals(call.target)) {
            return super.invoke(connection, call);
        }
        String name = (String) call.args[0];
        if ("regist".equals(call.method)) {
            namedServices.put(name, new NamedService(connection, (Class<?>) call.args[1]));
        } else {
            namedServices.remove(name);
        }
        return null;
    }

    @Override
    protected void onHello(YeeConnection connection, String peerId) throws IOException {
        if (connectionListener != null) {
            connectionListener.onConnected(peerId);
        }
        connection.sendHello(channel.getId());
    }

    @Override
    protected void onHeartbeat(YeeConnection connection, byte[] payload) {
        if (heartbeatListener != null && connection.getPeerId() != null) {
            heartbeatListener.onPayload(connection.getPeerId(), payload);
        }
    }

    @Override
    protected void onClosed(YeeConnection connection) {
        connections.remove(connection);
        Iterator<NamedService> it = namedServices.values().iterator();
        while (it.hasNext()) {
            if (it.next().connection == connection) {
                it.remove();
            }
        }
        if (!closing && connection.getPeerId() != null && connectionListener != null) {
            connectionListener.onBreaked(connection.getPeerId());
        }
    }

    protected static class NamedService {
        protected final YeeConnection connection;

        protected final Class<?> iface;

        protected NamedService(YeeConnection connection, Class<?> iface) {
            this.connection = connection;
            this.iface = iface;
        }
    }
}
