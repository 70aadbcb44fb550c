/*
 * Supplies heartbeat payloads that describe this node's resources: a quota computed once in the
 * constructor and a load snapshot refreshed on every load or payload read. When monitoring is off
 * no SystemInfo is created, and quota and load keep their default values. Bandwidth load needs the
 * IP address to be set and two samples, because it is derived from byte-counter differences
 * between consecutive reads; the first read only records a baseline. The last sample time and
 * counters are shared state, overwritten by every sampling read.
 */
package org.gardavan.wangee.let;

import org.apache.commons.lang3.Validate;
import org.gardavan.footstone.os.SystemInfo;
import org.gardavan.lang.util.DoubleFormater;
import org.gardavan.yee.channel.HeartbeatPayload;

public class QuotaMonitor implements HeartbeatPayload {
    /**
     * 配额监控标识
     */
    protected boolean monitorQuota = false;
    /**
     * 网络IP地址
     */
    protected String ipAddress;
    /**
     * 配额信息
     */
    protected GeneralGeeQuota geeQuota = new GeneralGeeQuota();
    /**
     * 负载信息
     */
    protected GeneralGeeLoad geeLoad = new GeneralGeeLoad();
    /**
     * 系统信息
     */
    protected SystemInfo systemInfo;
    /**
     * 上次采样时间
     */
    protected long lastSampleTime = 0L;
    /**
     * 上次入网字节大小
     */
    protected long lastInSize = 0L;
    /**
     * 上次出网字节大小
     */
    protected long lastOutSize = 0L;

    /**
     * Bandwidth must be positive even when monitoring is off. systemInfo is created before
     * calcGeeQuota because that method reads it.
     */
    public QuotaMonitor(int bandwidth, boolean monitorQuota) {
        Validate.isTrue(bandwidth > 0, "bandwidth should be more than 0!");
        this.monitorQuota = monitorQuota;
        if (monitorQuota) {
            systemInfo = new SystemInfo();
        }
        calcGeeQuota(bandwidth);
    }

    protected void calcGeeQuota(int bandwidth) {
        if (!monitorQuota) {
            return;
        }
        geeQuota.setCpuCores(systemInfo.getTotalCores());
        geeQuota.setMemorySize(systemInfo.getMemTotal() / 1024);
        if (systemInfo.getDiskInfo() != null) {
            // Shifting right by 30 divides the total by 1,073,741,824, so 536,870,912,000 becomes
            // 500. Storage keeps its default when no disk info is available.
            geeQuota.setStorageSize((int) (systemInfo.getDiskInfo().getTotal() >> 30));
        }
        geeQuota.setBandwidth(bandwidth);
    }

    protected void snapshot() {
        if (!monitorQuota) {
            return;
        }
        geeLoad.setCpuLoad(systemInfo.getCpuPerc());
        geeLoad.setMemoryLoad(systemInfo.getMemPerc());
        geeLoad.setStorageLoad(systemInfo.getDiskPerc());
        if (ipAddress != null) {
            long tempSampleTime = System.currentTimeMillis();
            long tempInSize = systemInfo.getNetIORec(ipAddress);
            long tempOutSize = systemInfo.getNetIOSend(ipAddress);
            // No rate is computed on the first sample, when lastSampleTime is still 0, or when the
            // clock has not advanced, which would give a zero or negative interval.
            if (lastSampleTime != 0 && tempSampleTime > lastSampleTime) {
                double interval = (tempSampleTime - lastSampleTime) / 1000.0;
                // Bytes in plus out since the last sample, times 8, shifted by 20, per second:
                // 2,621,440 bytes over 2 seconds gives 10, stored as 0.01.
                long size = ((tempInSize - lastInSize + tempOutSize - lastOutSize) * 8) >> 20;
                geeLoad.setBandwidthLoad(DoubleFormater.format(size / interval / 1000.0, 2));
            }
            // Recorded even when no rate was computed, so the next read measures from this point.
            lastSampleTime = tempSampleTime;
            lastInSize = tempInSize;
            lastOutSize = tempOutSize;
        }
    }

    public GeneralGeeQuota getGeeQuota() {
        return geeQuota;
    }

    public GeneralGeeLoad getGeeLoad() {
        // Each read takes a new snapshot and moves the bandwidth baseline.
        snapshot();
        return geeLoad;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    @Override
    public byte[] getPayload() {
        return getGeeLoad().toBytes();
    }
}
