/*
 * Top-level serializable configuration: thread pool sizes with defaults taken from the machine, a
 * keep-alive value, a cycle-check parallel count, and the nested job type, queuing timeout and
 * source settings. The nested objects stay null until they are set.
 */
package org.gardavan.wangee.conf;

import java.io.Serializable;
import java.util.List;

public class WangeeConfiguration implements Serializable {

    /**
     * Read from the runtime once, when the object is created.
     */
    protected int coreThreadPoolSize = Runtime.getRuntime()
            .availableProcessors();

    /**
     * Computed once from the default core size, so a machine with 4 processors gives 8. Calling
     * setCoreThreadPoolSize later, for example with 16, leaves this at 8.
     */
    protected int maxThreadPoolSize = coreThreadPoolSize * 2;

    /**
     * Default of 32; the unit is not set here.
     */
    protected int threadKeepAliveTime = 32;

    protected int cycleCheckParallels = 2;

    /**
     * Null until set; there is no empty default list.
     */
    protected List<JobTypeConfiguration> jobTypeConfigurations;

    /**
     * Null until set, so callers must set it before reading timeouts through it.
     */
    protected GsQueuingTimeoutConfiguration queuingTimeoutConfiguration;

    protected GsmConfiguration gsmConfiguration;

    public int getCoreThreadPoolSize() {
        return coreThreadPoolSize;
    }

    public int getMaxThreadPoolSize() {
        return maxThreadPoolSize;
    }

    public int getThreadKeepAliveTime() {
        return threadKeepAliveTime;
    }

    public int getCycleCheckParallels() {
        return cycleCheckParallels;
    }

    public void setCoreThreadPoolSize(int coreThreadPoolSize) {
        this.coreThreadPoolSize = coreThreadPoolSize;
    }

    public void setMaxThreadPoolSize(int maxThreadPoolSize) {
        this.maxThreadPoolSize = maxThreadPoolSize;
    }

    public void setThreadKeepAliveTime(int threadKeepAliveTime) {
        this.threadKeepAliveTime = threadKeepAliveTime;
    }

    public void setCycleCheckParallels(int cycleCheckParallels) {
        this.cycleCheckParallels = cycleCheckParallels;
    }

    public List<JobTypeConfiguration> getJobTypeConfigurations() {
        return jobTypeConfigurations;
    }

    public void setJobTypeConfigurations(
            List<JobTypeConfiguration> jobTypeConfigurations) {
        this.jobTypeConfigurations = jobTypeConfigurations;
    }

    public GsQueuingTimeoutConfiguration getQueuingTimeoutConfiguration() {
        return queuingTimeoutConfiguration;
    }

    public void setQueuingTimeoutConfiguration(
            GsQueuingTimeoutConfiguration queuingTimeoutConfiguration) {
        this.queuingTimeoutConfiguration = queuingTimeoutConfiguration;
    }

    public GsmConfiguration getGsmConfiguration() {
        return gsmConfiguration;
    }

    public void setGsmConfiguration(GsmConfiguration gsmConfiguration) {
        this.gsmConfiguration = gsmConfiguration;
    }

}
