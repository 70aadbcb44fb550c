/*
 * Serializable settings read once by the WangeeLet constructor. Bandwidth and the monitoring flag
 * go to QuotaMonitor, tags are copied onto the let only when non-null, and yeeProps must be
 * non-empty or construction fails.
 */
package org.gardavan.wangee.conf;

import java.io.Serializable;
import java.util.Map;

public class GeeLetConfiguration implements Serializable {
    /**
     * 带宽，默认为100
     */
    protected int bandwidth = 100;
    /**
     * 配额监控标识
     */
    protected boolean monitorQuota = false;
    /**
     * 标签信息
     */
    protected Map<String, String[]> tags;
    /**
     * 通信属性
     */
    protected Map<String, Object> yeeProps;

    public int getBandwidth() {
        return bandwidth;
    }

    /**
     * No range check here; a value of zero or below is rejected by QuotaMonitor when a WangeeLet
     * is built.
     */
    public void setBandwidth(int bandwidth) {
        this.bandwidth = bandwidth;
    }

    public boolean isMonitorQuota() {
        return monitorQuota;
    }

    public void setMonitorQuota(boolean monitorQuota) {
        this.monitorQuota = monitorQuota;
    }

    public Map<String, String[]> getTags() {
        return tags;
    }

    public void setTags(Map<String, String[]> tags) {
        this.tags = tags;
    }

    public Map<String, Object> getYeeProps() {
        return yeeProps;
    }

    /**
     * Each value is later converted with toString, so a null value makes WangeeLet construction
     * throw NullPointerException.
     */
    public void setYeeProps(Map<String, Object> yeeProps) {
        this.yeeProps = yeeProps;
    }
}
