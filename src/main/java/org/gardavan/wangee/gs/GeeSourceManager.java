/*
 * Manages gee sources grouped into one GeeSourcePool per source type, along with the geelets that
 * host them, and serves allocation, registration and management calls over a Yee server channel.
 * The constructor builds channel properties, an optional ResourceManagmentService and the pools
 * from configuration. open then creates the Netty channel and service gate and registers this
 * object as the cluster services. A geelet entry is created when a connection arrives, updated by
 * heartbeats and regist(GeeLet), and removed together with its sources when the connection breaks;
 * a source can be registered only while its geelet entry exists. geeLetMap and geeSourcePoolMap
 * are each guarded by their own monitor.
 */
package org.gardavan.wangee.gs;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.Validate;
import org.gardavan.wangee.conf.GsmConfiguration;
import org.gardavan.wangee.conf.GspConfiguration;
import org.gardavan.wangee.event.WangeeEventListener;
import org.gardavan.wangee.event.WangeeEventListenerProxy;
import org.gardavan.wangee.exception.WangeeException;
import org.gardavan.wangee.job.GeeTask;
import org.gardavan.wangee.let.GeeLet;
import org.gardavan.wangee.let.GeeLetManagmentService;
import org.gardavan.wangee.let.GeneralGeeLoad;
import org.gardavan.wangee.rs.ResourceManagmentService;
import org.gardavan.wangee.rs.RmsFactory;
import org.gardavan.yee.channel.ChannelPropsHelper;
import org.gardavan.yee.channel.HeartbeatListener;
import org.gardavan.yee.channel.YeeConnectionListener;
import org.gardavan.yee.channel.YeeServerChannel;
import org.gardavan.yee.exception.CommunicationException;
import org.gardavan.yee.exception.RegistrationException;
import org.gardavan.yee.factory.YeeChannelType;
import org.gardavan.yee.factory.YeeFactory;
import org.gardavan.yee.rpc.ServiceType;
import org.gardavan.yee.rpc.server.YeeServerServiceGate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeeSourceManager implements GeeLetManagmentService, GeeSourceManagmentService, GeeSourceApplicationService {
    protected static Logger logger = LoggerFactory.getLogger(GeeSourceManager.class);
    protected GsmConfiguration gsmConfiguration;
    /**
     * String-only copy of the configured yee properties, used to build the channel and gate.
     */
    protected Properties yeeProps;
    /**
     * Stays null when no rms class is configured, and each pool receives this same reference.
     */
    protected ResourceManagmentService rmService;
    protected YeeServerChannel yeeChannel;
    /**
     * Set by open; regist(GeeSource) uses it to look up each source's task service.
     */
    protected YeeServerServiceGate serverServiceGate;
    /**
     * Let id to geelet. Entries are keyed by the id passed to onConnected.
     */
    protected Map<String, GeneralGeeLet> geeLetMap = new HashMap<String, GeneralGeeLet>();
    /**
     * One pool per source type, filled only at construction. A later configuration with the same
     * type replaces the earlier pool.
     */
    protected Map<String, GeeSourcePool> geeSourcePoolMap = new HashMap<String, GeeSourcePool>();
    /**
     * Given to every pool, so a listener set later through setGeeSourceEventLister also reaches
     * pools that already exist.
     */
    protected GeeSourceEventListenerProxy geeSourceEventListerProxy = new GeeSourceEventListenerProxy();
    protected WangeeEventListenerProxy wangeeEventListenerProxy = new WangeeEventListenerProxy();
    /**
     * Set in initializeServices and handed to each registered source's task service, so task
     * events come back through wangeeEventListenerProxy.
     */
    protected WangeeEventListener delegateListener;

    /**
     * Read and written only inside the synchronized open and close.
     */
    protected boolean opened = false;

    public GeeSourceManager(GsmConfiguration gsmConfiguration) throws WangeeException {
        super();
        Validate.notNull(gsmConfiguration, "gsmConfiguration is null!");
        buildYeeProps(gsmConfiguration);
        // Must run before buildGeeSourcePools, because createGeeSourcePool copies the current
        // rmService into each pool.
        buildResourceManagmentService(gsmConfiguration);
        buildGeeSourcePools(gsmConfiguration);
    }

    protected void buildYeeProps(GsmConfiguration gsmConfiguration) {
        yeeProps = new Properties();
        for (Map.Entry<String, Object> entry : gsmConfiguration.getYeeProps().entrySet()) {
            // A null property value would throw NullPointerException here, and non-string values
            // are stored as their toString form.
            yeeProps.setProperty(entry.getKey(), entry.getValue().toString());
        }
    }

    protected void buildResourceManagmentService(GsmConfiguration gsmConfiguration) throws WangeeException {
        if (gsmConfiguration.getRmsClazz() != null) {
            rmService = RmsFactory.createResourceManagmentService(gsmConfiguration.getRmsClazz(),
                    gsmConfiguration.getRmsPropFiles());
        }
    }

    protected void buildGeeSourcePools(GsmConfiguration gsmConfiguration) {
        for (GspConfiguration gspConf : gsmConfiguration.getGspConfigurations()) {
            GeeSourcePool geeSourcePool = createGeeSourcePool(gspConf);
            geeSourcePoolMap.put(geeSourcePool.getSourceType(), geeSourcePool);
        }
    }

    protected GeeSourcePool createGeeSourcePool(GspConfiguration gspConfiguration) {
        GeeSourcePool geeSourcePool = new GeeSourcePool(gspConfiguration.getSourceType(), geeSourceEventListerProxy);
        geeSourcePool.setMinPoolSize(gspConfiguration.getMinPoolSize());
        geeSourcePool.setMaxPoolSize(gspConfiguration.getMaxPoolSize());
        geeSourcePool.setAvailableRatioLimit(gspConfiguration.getAvailableRatioLimit());
        geeSourcePool.setPropsFile(gspConfiguration.getPropsFile());
        geeSourcePool.setScaleOutCycleTimeLimit(gspConfiguration.getScaleOutCycleTimeLimit());
        geeSourcePool.rmService = rmService;
        return geeSourcePool;
    }

    /**
     * Does nothing if already open. If setup fails, opened stays false and what it opened is
     * closed, so open can be called again.
     */
    public synchronized void open() throws WangeeException {
        if (opened) {
            return;
        }

        try {
            initializeCommunication();
            initializeServices();
            opened = true;
        } catch (CommunicationException e) {
            throw new WangeeException(e.getMessage(), e);
        } finally {
            // Runs on any failure, including unchecked ones. opened is true only if both setup
            // steps finished.
            if (!opened) {
                try {
                    destroyCommunication();
                } catch (CommunicationException e) {
                    // Only logged, so the exception from the failed setup is the one the caller
                    // sees.
                    logger.warn("Close the communication of a failed open failed!", e);
                }
            }
        }
    }

    protected void initializeCommunication() throws CommunicationException {
        String id = String.format("gsm-%s", ChannelPropsHelper.getServerAddress(yeeProps));
        yeeChannel = YeeFactory.createYeeServerChannel(YeeChannelType.Netty, id, yeeProps);
        serverServiceGate = new YeeServerServiceGate(yeeChannel, yeeProps);
        // Listeners are attached before the gate opens, so geelets that connect at once are
        // recorded.
        serverServiceGate.setConnectionListener(new InnerConnectionListener());
        serverServiceGate.setHeartbeatListener(new InnerHeartbeatListener());
        serverServiceGate.open();
    }

    protected void initializeServices() throws RegistrationException {
        serverServiceGate.registService(GeeSourceManagmentService.class, this, ServiceType.CLUSTER);
        serverServiceGate.registService(GeeLetManagmentService.class, this, ServiceType.CLUSTER);
        delegateListener = (WangeeEventListener) serverServiceGate.delegate(wangeeEventListenerProxy,
                WangeeEventListener.class);
    }

    /**
     * Does nothing if not open. Pools and geelets are cleared even if the channel fails to close.
     * In that case opened stays true, so close can be tried again.
     */
    public synchronized void close() throws WangeeException {
        if (!opened) {
            return;
        }

        try {
            destroyCommunication();
            opened = false;
        } catch (CommunicationException e) {
            throw new WangeeException(e.getMessage(), e);
        } finally {
            clearGeeSources();
        }
    }

    /**
     * The gate closes first, and the channel is closed in finally even if the gate's close throws.
     * Only the channel reference is cleared.
     */
    protected void destroyCommunication() throws CommunicationException {
        try {
            if (serverServiceGate != null) {
                serverServiceGate.close();
            }
        } finally {
            if (yeeChannel != null) {
                yeeChannel.close();
                yeeChannel = null;
            }
        }
    }

    /**
     * Takes the two locks one after the other, never together.
     */
    protected void clearGeeSources() {
        synchronized (geeLetMap) {
            geeLetMap.clear();
        }

        synchronized (geeSourcePoolMap) {
            for (GeeSourcePool geeSourcePool : geeSourcePoolMap.values()) {
                geeSourcePool.clear();
            }
        }
    }

    @Override
    public StrippedGeeSource alloc(String gsType, GeeTask geeTask, GeeSourceSelector selector) {
        Validate.notEmpty(gsType, "gsType is empty!");
        GeeSourcePool geeSourcePool = getGeeSourcePool(gsType);
        return geeSourcePool.alloc(geeTask, selector);
    }

    @Override
    public StrippedGeeSource realloc(String gsType, String sourceId) {
        Validate.notEmpty(gsType, "gsType is empty!");
        Validate.notEmpty(sourceId, "sourceId is empty!");
        GeeSourcePool geeSourcePool = getGeeSourcePool(gsType);
        return geeSourcePool.realloc(sourceId);
    }

    @Override
    public void release(String gsType, String sourceId) {
        Validate.notEmpty(gsType, "gsType is empty!");
        Validate.notEmpty(sourceId, "sourceId is empty!");
        GeeSourcePool geeSourcePool = getGeeSourcePool(gsType);
        geeSourcePool.release(sourceId);
    }

    @Override
    public void regist(GeeLet geeLet) {
        synchronized (geeLetMap) {
            GeneralGeeLet ggl = geeLetMap.get(geeLet.getLetId());
            if (ggl != null) {
                ggl.setGeeQuota(geeLet.getGeeQuota());
                ggl.setTags(geeLet.getTags());
                ggl.setGeeLoad(geeLet.getGeeLoad());
            }
        }
    }

    @Override
    public void regist(GeeSource geeSource) {
        GeneralGeeLet geeLet = getGeeLet(geeSource.getLetId());
        GeeSourcePool geeSourcePool = getGeeSourcePool(geeSource.getGsType());
        GeeSourceUnit geeSourceUnit = geeSourcePool.getGeeSourceUnit(geeSource.getSourceId());
        if (geeSourceUnit != null) {
            throw new IllegalArgumentException(String.format("The gee source named '%s' has been existed!",
                    geeSourceUnit.getSourceId()));
        }

        geeSourceUnit = new GeeSourceUnit(geeSource, geeLet);
        try {
            GeeTaskService geeTaskService = (GeeTaskService) serverServiceGate.lookupNamedService(geeSource.getSourceId());
            geeTaskService.setEventListener(delegateListener);
            geeSourceUnit.setGeeTaskService(geeTaskService);
        } catch (CommunicationException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        registGeeSourceUnit(geeSourceUnit);
    }

    protected GeneralGeeLet getGeeLet(String letId) {
        GeneralGeeLet geeLet;
        synchronized (geeLetMap) {
            geeLet = geeLetMap.get(letId);
        }

        if (geeLet == null) {
            throw new IllegalArgumentException(String.format("The geelet '%s' doesn't exist!", letId));
        }

        return geeLet;
    }

    /**
     * Throws IllegalArgumentException for an unconfigured type, so callers never receive null.
     */
    public GeeSourcePool getGeeSourcePool(String sourceType) {
        GeeSourcePool geeSourcePool;
        synchronized (geeSourcePoolMap) {
            geeSourcePool = geeSourcePoolMap.get(sourceType);
            if (geeSourcePool == null) {
                throw new IllegalArgumentException(String.format("The gee source type '%s' is invalid!", sourceType));
            }
        }

        return geeSourcePool;
    }

    protected void registGeeSourceUnit(GeeSourceUnit geeSourceUnit) {
        synchronized (geeSourcePoolMap) {
            // No null check here, because regist(GeeSource) has already checked the type through
            // getGeeSourcePool.
            GeeSourcePool geeSourcePool = geeSourcePoolMap.get(geeSourceUnit.getGsType());
            geeSourcePool.regist(geeSourceUnit);
        }
    }

    @Override
    public void regist(List<GeeSource> geeSources) {
        for (GeeSource geeSource : geeSources) {
            regist(geeSource);
        }
    }

    @Override
    public void update(GeeSource geeSource) {
        GeeSourcePool geeSourcePool = getGeeSourcePool(geeSource.getGsType());
        // Passes only the source id and tags to the pool.
        geeSourcePool.update(geeSource.getSourceId(), geeSource.getTags());
    }

    @Override
    public void unregist(String sourceType, String sourceId) {
        Validate.notEmpty(sourceType, "sourceType is empty!");
        GeeSourcePool geeSourcePool = getGeeSourcePool(sourceType);
        geeSourcePool.unregist(sourceId);
    }

    @Override
    public void unregist(String sourceType, List<String> sourceIds) {
        Validate.notEmpty(sourceType, "sourceType is empty!");
        GeeSourcePool geeSourcePool = getGeeSourcePool(sourceType);
        for (String sourceId : sourceIds) {
            geeSourcePool.unregist(sourceId);
        }
    }

    @Override
    public void unregistByLetId(String letId) {
        Validate.notEmpty(letId, "letId is empty!");
        GeneralGeeLet geeLet;
        synchronized (geeLetMap) {
            geeLet = geeLetMap.remove(letId);
        }

        if (geeLet == null) {
            return;
        }

        synchronized (geeSourcePoolMap) {
            for (GeeSourcePool geeSourcePool : geeSourcePoolMap.values()) {
                geeSourcePool.unregistByLetId(letId);
            }
        }

    }

    @Override
    public List<GeeSource> getGeeSourcesBySourceType(String gsType) {
        List<GeeSource> geeSources = new LinkedList<GeeSource>();
        GeeSourcePool geeSourcePool = getGeeSourcePool(gsType);
        synchronized (geeSourcePool) {
            for (GeeSourceUnit geeSourceUnit : geeSourcePool.geeSourceMap.values()) {
                geeSources.add(geeSourceUnit.geeSource);
            }
        }
        return geeSources;
    }

    public GeeSourceEventLister getGeeSourceEventLister() {
        return geeSourceEventListerProxy.geeSourceEventLister;
    }

    public void setGeeSourceEventLister(GeeSourceEventLister geeSourceEventLister) {
        this.geeSourceEventListerProxy.geeSourceEventLister = geeSourceEventLister;
    }

    public WangeeEventListener getWangeeEventLister() {
        return wangeeEventListenerProxy;
    }

    public void setWangeeEventLister(WangeeEventListener wangeeEventListener) {
        this.wangeeEventListenerProxy.setWangeeEventListener(wangeeEventListener);
    }

    /**
     * onConnected always puts a fresh GeneralGeeLet, so a reconnect replaces any earlier entry
     * with the same id and loses its quota, tags and load.
     */
    protected class InnerConnectionListener implements YeeConnectionListener {

        @Override
        public void onConnected(String sourceId) {
            GeneralGeeLet geeLet = new GeneralGeeLet(sourceId);
            synchronized (geeLetMap) {
                geeLetMap.put(sourceId, geeLet);
            }
        }

        @Override
        public void onBreaked(String sourceId) {
            GeeSourceManager.this.unregistByLetId(sourceId);
        }
    }

    protected class InnerHeartbeatListener implements HeartbeatListener {

        @Override
        public void onPayload(String letId, byte[] bytes) {
            // Decodes outside the lock. A heartbeat from a let without an entry is dropped.
            GeneralGeeLoad geeLoad = GeneralGeeLoad.fromBytes(bytes);
            synchronized (geeLetMap) {
                GeneralGeeLet geeLet = geeLetMap.get(letId);
                if (geeLet != null) {
                    geeLet.setGeeLoad(geeLoad);
                }
            }
        }
    }

    /**
     * Forwards to the listener set through setGeeSourceEventLister, and does nothing while none is
     * set.
     */
    protected class GeeSourceEventListenerProxy implements GeeSourceEventLister {
        protected GeeSourceEventLister geeSourceEventLister;

        @Override
        public void onRegist(GeeSource geeSource) {
            if (geeSourceEventLister != null) {
                geeSourceEventLister.onRegist(geeSource);
            }
        }

        @Override
        public void onUnregist(GeeSource geeSource) {
            if (geeSourceEventLister != null) {
                geeSourceEventLister.onUnregist(geeSource);
            }
        }

    }
}
