/*
 * Connects this GeeLet to a superior management side over a Yee client channel, then acts as a
 * local GeeSourceManagmentService that forwards every source call to the remote service looked up
 * during open. The constructor validates the configuration, builds a QuotaMonitor and copies
 * yeeProps into string Properties. open creates the Netty channel and service gate with the
 * monitor as heartbeat payload, looks up both remote management services, then registers this let
 * with its quota and first load. close tears the channel down. The forwarding and task-service
 * methods use fields set by open, so they need a prior successful open.
 */
package org.gardavan.wangee.let;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.Validate;
import org.gardavan.wangee.conf.GeeLetConfiguration;
import org.gardavan.wangee.exception.WangeeException;
import org.gardavan.wangee.gs.GeeSource;
import org.gardavan.wangee.gs.GeeSourceManagmentService;
import org.gardavan.wangee.gs.GeeTaskService;
import org.gardavan.yee.channel.YeeClientChannel;
import org.gardavan.yee.channel.YeeConnectionListener;
import org.gardavan.yee.exception.CommunicationException;
import org.gardavan.yee.exception.RegistrationException;
import org.gardavan.yee.factory.YeeChannelType;
import org.gardavan.yee.factory.YeeFactory;
import org.gardavan.yee.rpc.client.YeeClientServiceGate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WangeeLet implements GeeSourceManagmentService {
    protected static Logger logger = LoggerFactory.getLogger(WangeeLet.class);
    /**
     * Id and tags are set in the constructor; quota and load are set in registGeeLet.
     */
    protected GeneralGeeLet geeLet = new GeneralGeeLet();
    protected Properties yeeProps = new Properties();
    /**
     * Read only when open builds the gate, so it must be set before open to take effect.
     */
    protected YeeConnectionListener connectionListener;
    protected YeeClientChannel yeeChannel;
    protected YeeClientServiceGate clientServiceGate;
    protected QuotaMonitor quotaMonitor;
    /**
     * Changed only inside the synchronized open and close; it becomes true only after all three
     * open steps succeed.
     */
    protected boolean opened = false;
    /**
     * Null until initializeServices looks them up; the forwarding methods use them directly.
     */
    protected GeeSourceManagmentService superiorGeeSourceManagmentService;
    protected GeeLetManagmentService superiorGeeLetManagmentService;

    /**
     * A null or empty yeeProps map throws IllegalArgumentException, and a bandwidth of zero or
     * below throws from QuotaMonitor.
     */
    public WangeeLet(String letId, GeeLetConfiguration geeLetConfiguration) {
        Validate.notEmpty(letId, "letId is empty!");
        Validate.notNull(geeLetConfiguration, "geeLetConfiguration is null!");
        geeLet.setLetId(letId);
        if (geeLetConfiguration.getTags() != null) {
            geeLet.setTags(geeLetConfiguration.getTags());
        }
        if (geeLetConfiguration.getYeeProps() != null && geeLetConfiguration.getYeeProps().size() != 0) {
            quotaMonitor = new QuotaMonitor(geeLetConfiguration.getBandwidth(),
                    geeLetConfiguration.isMonitorQuota());
            buildYeeProps(geeLetConfiguration.getYeeProps());
        } else {
            throw new IllegalArgumentException("yeeProps in geeLetConfiguration is empty!");
        }
    }

    protected void buildYeeProps(Map<String, Object> props) {
        for (Map.Entry<String, Object> entry : props.entrySet()) {
            // Values are stored as their toString form, e.g. Integer 8080 becomes "8080"; a key
            // already present is overwritten.
            yeeProps.setProperty(entry.getKey(), entry.getValue().toString());
        }
    }

    /**
     * Runs once; order matters: the channel must exist before services are looked up, and those
     * services before registration. If a step throws, opened stays false, what was opened is
     * closed, and a later call starts over.
     */
    public synchronized void open() throws WangeeException {
        if (opened) {
            return;
        }
        try {
            initializeCommunication();
            initializeServices();
            registGeeLet();
            opened = true;
        } catch (CommunicationException e) {
            throw new WangeeException(e.getMessage(), e);
        } finally {
            // A failure while closing is only logged, so it does not replace the exception that
            // made open fail.
            if (!opened) {
                try {
                    destroyCommunication();
                } catch (CommunicationException e) {
                    logger.warn("Close the communication of a failed open failed!", e);
                }
            }
        }
    }

    protected void initializeCommunication() throws CommunicationException {
        // A new channel is built on each attempt; destroyCommunication nulls it, so a retry after
        // a failed open starts fresh.
        yeeChannel = YeeFactory.createYeeClientChannel(YeeChannelType.Netty, geeLet.getLetId(), yeeProps);
        clientServiceGate = new YeeClientServiceGate(yeeChannel, yeeProps);
        // The monitor supplies the heartbeat payload, so each payload request takes a new load
        // snapshot.
        clientServiceGate.setHeartbeatPayload(quotaMonitor);
        if (connectionListener != null) {
            clientServiceGate.setConnectionListener(connectionListener);
        }
        clientServiceGate.open();
    }

    protected void initializeServices() throws WangeeException {
        try {
            superiorGeeSourceManagmentService = (GeeSourceManagmentService) clientServiceGate.lookup(GeeSourceManagmentService.class);
            superiorGeeLetManagmentService = (GeeLetManagmentService) clientServiceGate.lookup(GeeLetManagmentService.class);
        } catch (CommunicationException e) {
            throw new WangeeException("Get GeeSourceManagmentService failed!", e);
        }
    }

    protected void registGeeLet() {
        // Sets the IP that bandwidth sampling needs. When this is the first sample, the getGeeLoad
        // call below only records a baseline, so no bandwidth load is reported at registration.
        quotaMonitor.setIpAddress(yeeChannel.getLocalIp().toString());
        geeLet.setGeeQuota(quotaMonitor.getGeeQuota());
        geeLet.setGeeLoad(quotaMonitor.getGeeLoad());
        superiorGeeLetManagmentService.regist(geeLet);
    }

    /**
     * Does nothing when not opened. If closing throws, opened stays true, so close can be called
     * again.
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
        }
    }

    /**
     * The channel is closed and nulled even when closing the gate throws; the gate's exception is
     * then rethrown unless closing the channel throws too.
     */
    protected void destroyCommunication() throws CommunicationException {
        try {
            if (clientServiceGate != null) {
                clientServiceGate.close();
            }
        } finally {
            if (yeeChannel != null) {
                yeeChannel.close();
                yeeChannel = null;
            }
        }
    }

    @Override
    public void regist(GeeSource geeSource) {
        superiorGeeSourceManagmentService.regist(geeSource);
    }

    @Override
    public void regist(List<GeeSource> geeSources) {
        superiorGeeSourceManagmentService.regist(geeSources);
    }

    @Override
    public void update(GeeSource geeSource) {
        superiorGeeSourceManagmentService.update(geeSource);
    }

    @Override
    public void unregist(String sourceType, String sourceId) {
        superiorGeeSourceManagmentService.unregist(sourceType, sourceId);
    }

    @Override
    public void unregist(String sourceType, List<String> sourceIds) {
        superiorGeeSourceManagmentService.unregist(sourceType, sourceIds);
    }

    @Override
    public void unregistByLetId(String letId) {
        superiorGeeSourceManagmentService.unregistByLetId(letId);
    }

    @Override
    public List<GeeSource> getGeeSourcesBySourceType(String gsType) {
        return superiorGeeSourceManagmentService.getGeeSourcesBySourceType(gsType);
    }

    /**
     * Registers taskService as a named GeeTaskService on the gate created by open.
     */
    public void registTaskService(String serviceId, GeeTaskService taskService) throws RegistrationException {
        clientServiceGate.registNamedService(serviceId, GeeTaskService.class, taskService);
    }

    public void unregistTaskService(String serviceId) throws RegistrationException {
        clientServiceGate.unregistNamedService(serviceId);
    }

    public void setConnectionListener(YeeConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }
}
