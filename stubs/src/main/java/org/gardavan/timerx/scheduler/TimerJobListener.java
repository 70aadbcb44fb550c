/*
 * Stand-in for the outside library org.gardavan.timerx, which is not available here.
 */
package org.gardavan.timerx.scheduler;

import java.util.Date;

/**
 * Hears of each run of a timer job and of its end.
 */
public interface TimerJobListener {
    void beforeExecution(TimerJob timerJob);

    /**
     * The throwable is what the run threw, or null.
     */
    void afterExecution(Date endDateTime, TimerJob timerJob, Throwable throwable);

    /**
     * Called when a job's expiration time has ended its firings.
     */
    void onStopped(TimerJob timerJob);
}
