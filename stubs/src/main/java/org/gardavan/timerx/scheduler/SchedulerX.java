/*
 * Stand-in for the outside library org.gardavan.timerx, which is not available here.
 */
package org.gardavan.timerx.scheduler;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs timer jobs on a pool of threads. Several jobs may carry one name; jobs added before start
 * begin at start, a one-off job is dropped once it has run and an interval job once it expires.
 */
public class SchedulerX {
    protected int threadPoolSize = 1;

    protected int maxThreadPoolSize = 1;

    protected int threadKeepAliveTime = 60;

    protected TimerJobListener timerJobListener;

    protected ScheduledThreadPoolExecutor executor;

    protected Map<String, LinkedList<TimerJob>> jobs = new HashMap<String, LinkedList<TimerJob>>();

    public void setThreadPoolSize(int threadPoolSize) {
        this.threadPoolSize = threadPoolSize;
    }

    public void setMaxThreadPoolSize(int maxThreadPoolSize) {
        this.maxThreadPoolSize = maxThreadPoolSize;
    }

    public void setThreadKeepAliveTime(int threadKeepAliveTime) {
        this.threadKeepAliveTime = threadKeepAliveTime;
    }

    public void setTimerJobListener(TimerJobListener timerJobListener) {
        this.timerJobListener = timerJobListener;
    }

    public synchronized void start() {
        if (executor != null) {
            return;
        }
        final AtomicInteger count = new AtomicInteger();
        int coreSize = Math.max(1, threadPoolSize);
        executor = new ScheduledThreadPoolExecutor(coreSize, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "schedulerx-" + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        });
        executor.setMaximumPoolSize(Math.max(coreSize, maxThreadPoolSize));
        executor.setKeepAliveTime(Math.max(0, threadKeepAliveTime), TimeUnit.SECONDS);
        executor.setRemoveOnCancelPolicy(true);
        for (List<TimerJob> named : jobs.values()) {
            for (TimerJob timerJob : named) {
                schedule(timerJob);
            }
        }
    }

    /**
     * Cancels every job and ends the threads.
     */
    public synchronized void stop() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        jobs.clear();
    }

    /**
     * Returns false, and keeps nothing, where the job has no firing left.
     */
    public synchronized boolean addJob(TimerJob timerJob) {
        if (timerJob.isExpired()) {
            return false;
        }
        LinkedList<TimerJob> named = jobs.get(timerJob.getName());
        if (named == null) {
            named = new LinkedList<TimerJob>();
            jobs.put(timerJob.getName(), named);
        }
        named.add(timerJob);
        if (executor != null) {
            schedule(timerJob);
        }
        return true;
    }

    /**
     * Cancels the latest job of that name and returns it, or null where there is none.
     */
    public synchronized TimerJob removeJob(String name) {
        LinkedList<TimerJob> named = jobs.get(name);
        if (named == null) {
            return null;
        }
        TimerJob timerJob = named.removeLast();
        if (named.isEmpty()) {
            jobs.remove(name);
        }
        if (timerJob.future != null) {
            timerJob.future.cancel(false);
        }
        return timerJob;
    }

    protected void schedule(final TimerJob timerJob) {
        Runnable firing = new Runnable() {
            @Override
            public void run() {
                fire(timerJob);
            }
        };
        if (timerJob.interval == 0) {
            timerJob.future = executor.schedule(firing, 0, TimeUnit.MILLISECONDS);
            return;
        }
        timerJob.future = executor.scheduleAtFixedRate(firing, 0, timerJob.interval, TimeUnit.SECONDS);
        if (timerJob.expirationTime != null) {
            long delay = timerJob.expirationTime.getTime() - System.currentTimeMillis() + 1;
            executor.schedule(new Runnable() {
                @Override
                public void run() {
                    expire(timerJob);
                }
            }, delay, TimeUnit.MILLISECONDS);
        }
    }

    protected void fire(TimerJob timerJob) {
        if (timerJob.isExpired()) {
            expire(timerJob);
            return;
        }
        Throwable throwable = null;
        try {
            if (timerJobListener != null) {
                timerJobListener.beforeExecution(timerJob);
            }
            timerJob.runnable.run();
        } catch (Throwable t) {
            throwable = t;
        }
        if (timerJob.interval == 0) {
            drop(timerJob);
        }
        if (timerJobListener != null) {
            timerJobListener.afterExecution(new Date(), timerJob, throwable);
        }
    }

    protected void expire(TimerJob timerJob) {
        if (!drop(timerJob)) {
            return;
        }
        timerJob.future.cancel(false);
        if (timerJobListener != null) {
            timerJobListener.onStopped(timerJob);
        }
    }

    /**
     * Returns false where the job was no longer kept.
     */
    protected synchronized boolean drop(TimerJob timerJob) {
        LinkedList<TimerJob> named = jobs.get(timerJob.getName());
        if (named == null || !named.remove(timerJob)) {
            return false;
        }
        if (named.isEmpty()) {
            jobs.remove(timerJob.getName());
        }
        return true;
    }
}
