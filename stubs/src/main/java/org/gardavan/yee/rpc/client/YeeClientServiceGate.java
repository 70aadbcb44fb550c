/*
 * Stand-in for the outside library org.gardavan.yee, which is not available here: a small RPC over
 * TCP with java.net sockets and Java serialization.
 */
package org.gardavan.yee.rpc.client;

import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.gardavan.yee.channel.ChannelPropsHelper;
import org.gardavan.yee.channel.HeartbeatPayload;
import org.gardavan.yee.channel.YeeClientChannel;
import org.gardavan.yee.exception.CommunicationException;
import org.gardavan.yee.exception.RegistrationException;
import org.gardavan.yee.rpc.YeeConnection;
import org.gardavan.yee.rpc.YeeServiceGate;
import org.gardavan.yee.rpc.server.YeeServerServiceGate;

/**
 * A client's gate: it connects under its channel's id, sends heartbeats, looks up the server's
 * services and offers named services to the server.
 */
public class YeeClientServiceGate extends YeeServiceGate {
    public static final long HELLO_TIMEOUT_SECONDS = 10;

    protected YeeClientChannel channel;

    protected HeartbeatPayload heartbeatPayload;

    protected YeeConnection connection;

    protected CountDownLatch hello;

    protected ScheduledExecutorService heartbeats;

    public YeeClientServiceGate(YeeClientChannel channel, Properties props) {
        super(props);
        this.channel = channel;
    }

    public void setHeartbeatPayload(HeartbeatPayload heartbeatPayload) {
        this.heartbeatPayload = heartbeatPayload;
    }

    /**
     * Connects, sends the channel's id and waits for the server's answer, then starts the
     * heartbeats.
     */
    public synchronized void open() throws CommunicationException {
        closing = false;
        hello = new CountDownLatch(1);
        try {
            connection = new YeeConnection(channel.connect(), this);
            connection.start();
            connection.sendHello(channel.getId());
            if (!hello.await(HELLO_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                throw new IOException("The server didn't answer!");
            }
        } catch (IOException | InterruptedException e) {
            close();
            throw new CommunicationException(String.format("Open the channel '%s' failed!", channel.getId()), e);
        }
        long interval = ChannelPropsHelper.getHeartbeatInterval(props);
        heartbeats = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "yee-heartbeat-" + channel.getId());
                thread.setDaemon(true);
                return thread;
            }
        });
        final YeeConnection heartbeatConnection = connection;
        heartbeats.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    if (heartbeatPayload != null) {
                        heartbeatConnection.sendHeartbeat(heartbeatPayload.getPayload());
                    }
                } catch (Exception e) {
                    // a broken connection ends with its reader
                }
            }
        }, interval, interval, TimeUnit.SECONDS);
    }

    /**
     * Ends the heartbeats and the connection.
     */
    public synchronized void close() {
        closing = true;
        if (heartbeats != null) {
            heartbeats.shutdownNow();
            heartbeats = null;
        }
        if (connection != null) {
            connection.close();
        }
        channel.close();
    }

    /**
     * A proxy of iface whose calls run on the service that the server registered for it.
     */
    public Object lookup(Class<?> iface) throws CommunicationException {
        if (connection == null) {
            throw new CommunicationException("The gate isn't open!");
        }
        return proxy(iface, connection, "service:" + iface.getName());
    }

    /**
     * Offers impl to the server under the name; done when the server has it.
     */
    public void registNamedService(String name, Class<?> iface, Object impl) throws RegistrationException {
        addTarget("named:" + name, iface, impl);
        try {
            callRegistry("regist", new Object[]{name, iface});
        } catch (RegistrationException e) {
            targets.remove("named:" + name);
            throw e;
        }
    }

    public void unregistNamedService(String name) throws RegistrationException {
        targets.remove("named:" + name);
        callRegistry("unregist", new Object[]{name});
    }

    protected void callRegistry(String method, Object[] args) throws RegistrationException {
        try {
            if (connection == null) {
                throw new IllegalStateException("The gate isn't open!");
            }
            connection.call(YeeServerServiceGate.NAMED_SERVICE_REGISTRY, method, null, args);
        } catch (Throwable t) {
            throw new RegistrationException(String.format("%s of the named service '%s' failed!", method, args[0]), t);
        }
    }

    @Override
    protected void onHello(YeeConnection connection, String peerId) {
        hello.countDown();
        if (connectionListener != null) {
            connectionListener.onConnected(peerId);
        }
    }

    @Override
    protected void onClosed(YeeConnection connection) {
        if (!closing && connectionListener != null && connection.getPeerId() != null) {
            connectionListener.onBreaked(connection.getPeerId());
        }
    }
}
