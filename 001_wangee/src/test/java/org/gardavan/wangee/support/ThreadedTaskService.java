package org.gardavan.wangee.support;

import java.util.Date;

import org.gardavan.wangee.event.GeeTaskEventListener;
import org.gardavan.wangee.event.GeneralGeeTaskEvent;
import org.gardavan.wangee.gs.GeeTaskService;
import org.gardavan.wangee.job.GeeTask;
import org.gardavan.wangee.job.RunningState;

/**
 * The caller's part: runs each task on its own thread and reports RUNNING, then FINISHED, through
 * the listener that it was handed.
 */
public class ThreadedTaskService implements GeeTaskService {
    protected final String sourceId;

    protected volatile GeeTaskEventListener listener;

    public ThreadedTaskService(String sourceId) {
        this.sourceId = sourceId;
    }

    @Override
    public void runTask(final GeeTask geeTask) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                report(geeTask, RunningState.RUNNING);
                report(geeTask, RunningState.FINISHED);
            }
        }, "task-" + geeTask.getTaskId()).start();
    }

    @Override
    public void stopTask(String taskId) {
    }

    @Override
    public void setEventListener(GeeTaskEventListener listener) {
        this.listener = listener;
    }

    protected void report(GeeTask geeTask, RunningState state) {
        GeneralGeeTaskEvent event = new GeneralGeeTaskEvent(geeTask, state, sourceId);
        event.setEventTime(new Date());
        event.setGeeSourceId(sourceId);
        listener.onEvent(event);
    }
}
