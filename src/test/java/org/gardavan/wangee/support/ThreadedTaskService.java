package org.gardavan.wangee.support;

import java.util.Date;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.gardavan.wangee.event.GeeTaskEventListener;
import org.gardavan.wangee.event.GeneralGeeTaskEvent;
import org.gardavan.wangee.gs.GeeTaskService;
import org.gardavan.wangee.job.GeeTask;
import org.gardavan.wangee.job.RunningState;

/**
 * The caller's part: runs each task on its own thread and reports RUNNING, then FINISHED, through
 * the listener that it was handed. A held service finishes its tasks only once released.
 */
public class ThreadedTaskService implements GeeTaskService {
    protected final String sourceId;

    /**
     * A count of 0 lets await return at once, so an unheld service finishes at once.
     */
    protected final CountDownLatch hold;

    /**
     * Set by the let and read by task threads.
     */
    protected volatile GeeTaskEventListener listener;

    public final Set<String> stoppedTaskIds = ConcurrentHashMap.<String>newKeySet();

    public ThreadedTaskService(String sourceId, boolean held) {
        this.sourceId = sourceId;
        this.hold = new CountDownLatch(held ? 1 : 0);
    }

    @Override
    public void runTask(final GeeTask geeTask) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                report(geeTask, RunningState.RUNNING);
                try {
                    // Bounded: a held task that is never released still finishes after
                    // WAIT_MILLIS.
                    hold.await(RecordingListener.WAIT_MILLIS, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    // An interrupted task reports no FINISHED.
                    return;
                }
                report(geeTask, RunningState.FINISHED);
            }
        }, "task-" + geeTask.getTaskId());
        // Daemon, so a task still held doesn't keep the JVM running after the tests.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * A latch can't be rearmed: after this, every held and later task finishes at once.
     */
    public void release() {
        hold.countDown();
    }

    @Override
    public void stopTask(String taskId) {
        // Only records the id; the task's thread still goes on to report FINISHED.
        stoppedTaskIds.add(taskId);
    }

    @Override
    public void setEventListener(GeeTaskEventListener listener) {
        this.listener = listener;
    }

    /**
     * A report over a connection that was closed meanwhile is dropped.
     */
    protected void report(GeeTask geeTask, RunningState state) {
        GeneralGeeTaskEvent event = new GeneralGeeTaskEvent(geeTask, state, sourceId);
        event.setEventTime(new Date());
        event.setGeeSourceId(sourceId);
        try {
            listener.onEvent(event);
        } catch (IllegalStateException e) {
            // the let has gone
        }
    }
}
