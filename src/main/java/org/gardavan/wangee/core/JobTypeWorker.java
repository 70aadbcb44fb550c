/*
 * Binds one job type to one source type and to a selector that decides whether a task may use a
 * given source. It also acts as a selector itself by forwarding to that one. The selector class is
 * loaded by name when the configuration gives one; otherwise a general selector is used. The
 * queuing timeout is copied from the configuration at construction.
 */
package org.gardavan.wangee.core;

import org.apache.commons.lang3.Validate;
import org.gardavan.wangee.conf.JobTypeConfiguration;
import org.gardavan.wangee.exception.WangeeException;
import org.gardavan.wangee.gs.AllocatableGeeSource;
import org.gardavan.wangee.gs.GeeSourceSelector;
import org.gardavan.wangee.gs.GeneralGeeSourceSelector;
import org.gardavan.wangee.job.GeeTask;

public class JobTypeWorker implements GeeSourceSelector {

    protected String jobType;

    protected String sourceType;

    protected GeeSourceSelector geeSourceSelector;

    protected long queuingTimeOut;

    public JobTypeWorker(JobTypeConfiguration jobTypeConfiguration)
            throws WangeeException {
        // Validate.notEmpty throws NullPointerException for null and IllegalArgumentException for
        // an empty string.
        Validate.notEmpty(jobTypeConfiguration.getJobType(),
                "jobType is empty!");
        Validate.notEmpty(jobTypeConfiguration.getSourceType(),
                "sourceType is empty!");
        this.jobType = jobTypeConfiguration.getJobType();
        this.sourceType = jobTypeConfiguration.getSourceType();
        // A null or empty class name selects the general selector.
        if ((jobTypeConfiguration.getSourceSelectorClazz() != null)
                && (!jobTypeConfiguration.getSourceSelectorClazz().isEmpty())) {
            geeSourceSelector = buildGeeSourceSelector(jobTypeConfiguration
                    .getSourceSelectorClazz());
        } else {
            geeSourceSelector = new GeneralGeeSourceSelector();
        }
        queuingTimeOut = jobTypeConfiguration.getTaskQueuingTimeOut();
    }

    protected GeeSourceSelector buildGeeSourceSelector(
            String sourceSelectorClazz) throws WangeeException {
        try {
            // The class needs a public no-argument constructor. A class that is not a selector
            // fails the cast on return, inside the try, so it too becomes a WangeeException.
            Class<? extends GeeSourceSelector> clazz = (Class<? extends GeeSourceSelector>) Class
                    .forName(sourceSelectorClazz);
            return clazz.newInstance();
        } catch (Exception e) {
            throw new WangeeException(String.format(
                    "Load source selector '%s' failed!", sourceSelectorClazz),
                    e);
        }
    }

    public String getJobType() {
        return jobType;
    }

    public String getSourceType() {
        return sourceType;
    }

    public GeeSourceSelector getGeeSourceSelector() {
        return geeSourceSelector;
    }

    public long getQueuingTimeOut() {
        return queuingTimeOut;
    }

    @Override
    public boolean select(GeeTask geeTask, AllocatableGeeSource geeSource) {
        return geeSourceSelector.select(geeTask, geeSource);
    }

}
