package org.gardavan.wangee.conf;

import java.io.Serializable;

/**
 * Settings for one job type: the source type its tasks run on, an optional source selector class
 * and the task queuing timeout in milliseconds, where zero means unset.
 */
public class JobTypeConfiguration implements Serializable {
    /**
     * JobTypeWorker rejects a null or empty jobType or sourceType with IllegalArgumentException.
     */
    protected String jobType;

    protected String sourceType;

    /**
     * A fully qualified class name; when it is null or empty, JobTypeWorker uses
     * GeneralGeeSourceSelector.
     */
    protected String sourceSelectorClazz;

    protected long taskQueuingTimeOut = 0;

    public String getJobType() {
        return jobType;
    }

    public void setJobType(String jobType) {
        this.jobType = jobType;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getSourceSelectorClazz() {
        return sourceSelectorClazz;
    }

    public void setSourceSelectorClazz(String sourceSelectorClazz) {
        this.sourceSelectorClazz = sourceSelectorClazz;
    }

    public long getTaskQueuingTimeOut() {
        return taskQueuingTimeOut;
    }

    public void setTaskQueuingTimeOut(long taskQueuingTimeOut) {
        this.taskQueuingTimeOut = taskQueuingTimeOut;
    }

}
