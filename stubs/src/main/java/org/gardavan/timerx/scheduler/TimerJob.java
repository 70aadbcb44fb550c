/*
 * Stand-in for the outside library org.gardavan.timerx, which is not available here.
 */
package org.gardavan.timerx.scheduler;

import java.util.Date;
import java.util.concurrent.ScheduledFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A named runnable with its timer: null or empty runs it once, right away; "i(N)" runs it now and
 * every N seconds. An expiration time, where set, ends the firings.
 */
public class TimerJob {
    protected static final Pattern INTERVAL_TIMER = Pattern.compile("i\\((\\d+)\\)");

    protected String name;

    protected Runnable runnable;

    /**
     * Seconds between firings; 0 for a job that runs once.
     */
    protected long interval = 0;

    protected Date expirationTime;

    protected ScheduledFuture<?> future;

    public TimerJob(String name, String timer, Runnable runnable) {
        this.name = name;
        this.runnable = runnable;
        if (timer == null || timer.trim().isEmpty()) {
            return;
        }
        Matcher matcher = INTERVAL_TIMER.matcher(timer.trim());
        if (!matcher.matches() || Long.parseLong(matcher.group(1)) <= 0) {
            throw new IllegalArgumentException(String.format("Invalid timer '%s'!", timer));
        }
        this.interval = Long.parseLong(matcher.group(1));
    }

    public String getName() {
        return name;
    }

    public void setExpirationTime(Date expirationTime) {
        this.expirationTime = expirationTime;
    }

    boolean isExpired() {
        return expirationTime != null && expirationTime.getTime() < System.currentTimeMillis();
    }
}
