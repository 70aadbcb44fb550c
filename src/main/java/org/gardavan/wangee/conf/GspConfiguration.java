/*
 * Serializable settings for one source type: pool bounds, an available ratio limit, a property
 * file name, a scale-out cycle limit and a queue size. The setters store values without checks, so
 * nothing enforces that the minimum stays at or below the maximum.
 */
package org.gardavan.wangee.conf;

import java.io.Serializable;

public class GspConfiguration implements Serializable {
    /**
     * Initial value of the scale-out cycle limit, unless a caller sets another.
     */
    public static final int DEFAULT_SCALEOUT_CYCLE_TIME_LIMIT = 60;

    protected String sourceType;

    /**
     * Both pool bounds default to 0 and are not checked against each other.
     */
    protected int minPoolSize = 0;

    protected int maxPoolSize = 0;

    /**
     * Defaults to 0 until set.
     */
    protected double availableRatioLimit = 0d;

    protected String propsFile;

    protected int scaleOutCycleTimeLimit = DEFAULT_SCALEOUT_CYCLE_TIME_LIMIT;

    /**
     * As an int field with no initializer, this starts at 0 until set.
     */
    protected int taskQueuegSize;

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public int getMinPoolSize() {
        return minPoolSize;
    }

    public void setMinPoolSize(int minPoolSize) {
        this.minPoolSize = minPoolSize;
    }

    public int getMaxPoolSize() {
        return maxPoolSize;
    }

    public void setMaxPoolSize(int maxPoolSize) {
        this.maxPoolSize = maxPoolSize;
    }

    public double getAvailableRatioLimit() {
        return availableRatioLimit;
    }

    public void setAvailableRatioLimit(double availableRatioLimit) {
        this.availableRatioLimit = availableRatioLimit;
    }

    public String getPropsFile() {
        return propsFile;
    }

    public void setPropsFile(String propsFile) {
        this.propsFile = propsFile;
    }

    public int getScaleOutCycleTimeLimit() {
        return scaleOutCycleTimeLimit;
    }

    public void setScaleOutCycleTimeLimit(int scaleOutCycleTimeLimit) {
        this.scaleOutCycleTimeLimit = scaleOutCycleTimeLimit;
    }

    public int getTaskQueuegSize() {
        return taskQueuegSize;
    }

    public void setTaskQueuegSize(int taskQueuegSize) {
        this.taskQueuegSize = taskQueuegSize;
    }

}
