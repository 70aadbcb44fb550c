/*
 * Stand-in for the outside library org.gardavan.yee, which is not available here: a small RPC over
 * TCP with java.net sockets and Java serialization.
 */
package org.gardavan.yee.rpc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One socket between a client and the server. Each message is serialized on its own, so an object
 * that changed is sent afresh, and framed by its length. A reader thread takes the messages in:
 * hellos and heartbeats are handled on it in order, calls on the gate's worker threads, since a
 * call may call back over this connection before it returns.
 */
public class YeeConnection implements Runnable {
    protected Socket socket;

    protected YeeServiceGate gate;

    protected DataOutputStream out;

    protected DataInputStream in;

    protected volatile String peerId;

    protected volatile boolean closed = false;

    protected AtomicLong callIds = new AtomicLong();

    protected Map<Long, CompletableFuture<Reply>> pendingCalls = new ConcurrentHashMap<Long, CompletableFuture<Reply>>();

    public YeeConnection(Socket socket, YeeServiceGate gate) throws IOException {
        this.socket = socket;
        this.gate = gate;
        socket.setTcpNoDelay(true);
        out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
    }

    public void start() {
        Thread reader = new Thread(this, "yee-reader");
        reader.setDaemon(true);
        reader.start();
    }

    public String getPeerId() {
        return peerId;
    }

    public void sendHello(String id) throws IOException {
        send(new Hello(id));
    }

    public void sendHeartbeat(byte[] payload) throws IOException {
        send(new Heartbeat(payload));
    }

    /**
     * Calls the method on the peer's target and returns its result or throws its exception; fails
     * with an unchecked exception when the connection is or becomes broken.
     */
    public Object call(String target, String method, Class<?>[] types, Object[] args) throws Throwable {
        Call call = new Call(callIds.incrementAndGet(), target, method, types, args);
        CompletableFuture<Reply> future = new CompletableFuture<Reply>();
        pendingCalls.put(call.id, future);
        try {
            if (closed) {
                throw new IllegalStateException(String.format("The connection to '%s' is closed!", peerId));
            }
            send(call);
            Reply reply = future.get();
            if (reply.error != null) {
                throw reply.error;
            }
            return reply.result;
        } catch (IOException e) {
            throw new IllegalStateException(String.format("Call '%s.%s' failed!", target, method), e);
        } catch (ExecutionException e) {
            throw e.getCause();
        } finally {
            pendingCalls.remove(call.id);
        }
    }

    protected void send(Serializable message) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream objects = new ObjectOutputStream(bytes) {
            {
                enableReplaceObject(true);
            }

            @Override
            protected Object replaceObject(Object obj) {
                return gate.replace(obj);
            }
        };
        objects.writeObject(message);
        objects.flush();
        synchronized (out) {
            out.writeInt(bytes.size());
            bytes.writeTo(out);
            out.flush();
        }
    }

    protected Object receive() throws IOException, ClassNotFoundException {
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        ObjectInputStream objects = new ObjectInputStream(new ByteArrayInputStream(data)) {
            {
                enableResolveObject(true);
            }

            @Override
            protected Object resolveObject(Object obj) {
                return gate.resolve(YeeConnection.this, obj);
            }
        };
        return objects.readObject();
    }

    @Override
    public void run() {
        try {
            while (!closed) {
                Object message = receive();
                if (message instanceof Reply) {
                    CompletableFuture<Reply> future = pendingCalls.get(((Reply) message).id);
                    if (future != null) {
                        future.complete((Reply) message);
                    }
                } else if (message instanceof Call) {
                    final Call call = (Call) message;
                    gate.workers.execute(new Runnable() {
                        @Override
                        public void run() {
                            answer(call);
                        }
                    });
                } else if (message instanceof Heartbeat) {
                    gate.onHeartbeat(this, ((Heartbeat) message).payload);
                } else if (message instanceof Hello) {
                    peerId = ((Hello) message).id;
                    gate.onHello(this, peerId);
                }
            }
        } catch (Exception e) {
            // the peer went away or the connection was closed
        } finally {
            close();
            gate.onClosed(this);
        }
    }

    protected void answer(Call call) {
        Reply reply;
        try {
            reply = new Reply(call.id, gate.invoke(this, call), null);
        } catch (Throwable t) {
            reply = new Reply(call.id, null, t);
        }
        try {
            send(reply);
        } catch (IOException e) {
            try {
                send(new Reply(call.id, null, new IllegalStateException(
                        String.format("The reply of '%s.%s' can't be sent: %s", call.target, call.method, e))));
            } catch (IOException broken) {
                // the connection is broken; the caller fails when it closes
            }
        }
    }

    /**
     * Closes the socket and fails every pending call.
     */
    public void close() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
        for (CompletableFuture<Reply> future : pendingCalls.values()) {
            future.completeExceptionally(new IllegalStateException(
                    String.format("The connection to '%s' is broken!", peerId)));
        }
    }

    static class Hello implements Serializable {
        final String id;

        Hello(String id) {
            this.id = id;
        }
    }

    static class Heartbeat implements Serializable {
        final byte[] payload;

        Heartbeat(byte[] payload) {
            this.payload = payload;
        }
    }

    /**
     * A method call on a target that the peer has registered.
     */
    public static class Call implements Serializable {
        public final long id;

        public final String target;

        public final String method;

        public final Class<?>[] types;

        public final Object[] args;

        Call(long id, String target, String method, Class<?>[] types, Object[] args) {
            this.id = id;
            this.target = target;
            this.method = method;
            this.types = types;
            this.args = args;
        }
    }

    static class Reply implements Serializable {
        final long id;

        final Object result;

        final Throwable error;

        Reply(long id, Object result, Throwable error) {
            this.id = id;
            this.result = result;
            this.error = error;
        }
    }

    /**
     * Stands for a delegated object of the sender on the wire; the receiver turns it into a proxy
     * that calls back.
     */
    static class RemoteRef implements Serializable {
        final String target;

        final Class<?> iface;

        RemoteRef(String target, Class<?> iface) {
            this.target = target;
            this.iface = iface;
        }
    }
}
