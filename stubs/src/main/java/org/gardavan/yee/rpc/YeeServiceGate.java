/*
 * Stand-in for the outside library org.gardavan.yee, which is not available here: a small RPC over
 * TCP with java.net sockets and Java serialization.
 */
package org.gardavan.yee.rpc;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

import org.gardavan.yee.channel.YeeConnectionListener;

/**
 * What the server and client gates share: the local targets that calls reach by key, the worker
 * threads that run them, proxies of remote targets and delegates of local objects.
 */
public abstract class YeeServiceGate {
    protected Properties props;

    protected YeeConnectionListener connectionListener;

    protected volatile boolean closing = false;

    protected Map<String, Target> targets = new ConcurrentHashMap<String, Target>();

    protected AtomicLong delegateIds = new AtomicLong();

    protected ExecutorService workers = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "yee-worker");
            thread.setDaemon(true);
            return thread;
        }
    });

    protected YeeServiceGate(Properties props) {
        this.props = props;
    }

    public void setConnectionListener(YeeConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    protected void addTarget(String key, Class<?> iface, Object impl) {
        targets.put(key, new Target(iface, impl));
    }

    /**
     * Runs a call on its target; the parameter types tell overloaded methods apart.
     */
    protected Object invoke(YeeConnection connection, YeeConnection.Call call) throws Throwable {
        Target target = targets.get(call.target);
        if (target == null) {
            throw new IllegalStateException(String.format("There is no service '%s'!", call.target));
        }
        Method method = target.iface.getMethod(call.method, call.types);
        try {
            return method.invoke(target.impl, call.args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /**
     * A proxy of iface whose calls run on the target of that key at the other end of the
     * connection.
     */
    protected Object proxy(Class<?> iface, final YeeConnection connection, final String target) {
        return Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[]{iface}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if (method.getDeclaringClass() == Object.class) {
                    if (method.getName().equals("equals")) {
                        return proxy == args[0];
                    }
                    if (method.getName().equals("hashCode")) {
                        return System.identityHashCode(proxy);
                    }
                    return String.format("proxy of '%s'", target);
                }
                return connection.call(target, method.getName(), method.getParameterTypes(), args);
            }
        });
    }

    /**
     * A proxy of iface that runs obj here and, sent as part of a message, reaches the other side as
     * a proxy whose calls run obj back on this side.
     */
    protected Object delegateProxy(Object obj, Class<?> iface) {
        String key = "delegate:" + delegateIds.incrementAndGet();
        addTarget(key, iface, obj);
        return Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[]{iface}, new DelegateHandler(key, obj));
    }

    protected Object replace(Object obj) {
        if (obj != null && Proxy.isProxyClass(obj.getClass())
                && Proxy.getInvocationHandler(obj) instanceof DelegateHandler) {
            String key = ((DelegateHandler) Proxy.getInvocationHandler(obj)).key;
            return new YeeConnection.RemoteRef(key, targets.get(key).iface);
        }
        return obj;
    }

    protected Object resolve(YeeConnection connection, Object obj) {
        if (obj instanceof YeeConnection.RemoteRef) {
            YeeConnection.RemoteRef ref = (YeeConnection.RemoteRef) obj;
            return proxy(ref.iface, connection, ref.target);
        }
        return obj;
    }

    protected abstract void onHello(YeeConnection connection, String peerId) throws IOException;

    protected void onHeartbeat(YeeConnection connection, byte[] payload) {
    }

    protected abstract void onClosed(YeeConnection connection);

    protected static class Target {
        protected final Class<?> iface;

        protected final Object impl;

        protected Target(Class<?> iface, Object impl) {
            this.iface = iface;
            this.impl = impl;
        }
    }

    protected static class DelegateHandler implements InvocationHandler {
        protected final String key;

        protected final Object obj;

        protected DelegateHandler(String key, Object obj) {
            this.key = key;
            this.obj = obj;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            try {
                return method.invoke(obj, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }
}
