/*
 * Records every task and job event it is handed and lets test threads block until a wanted one
 * appears, bounded by WAIT_MILLIS. Both lists are guarded by this object's monitor: each onEvent
 * appends and calls notifyAll, and each await method rechecks its condition under the same lock
 * and waits only for the time left.
 */
package org.gardavan.wangee.support;

import java.util.ArrayList;
import java.util.List;

import org.gardavan.wangee.event.GeeJobEvent;
import org.gardavan.wangee.event.GeeTaskEvent;
import org.gardavan.wangee.event.WangeeEventListener;
import org.gardavan.wangee.job.RunningState;

/**
 * Keeps every event and lets a test wait, bounded, for the one it expects.
 */
public class RecordingListener implements WangeeEventListener {
    /**
     * 20 s bound shared by every await here, by awaitTrue and the held task service, and used as
     * the expected runtime of test jobs and tasks.
     */
    public static final long WAIT_MILLIS = 20000;

    protected final List<GeeTaskEvent> taskEvents = new ArrayList<GeeTaskEvent>();

    @Override
    public synchronized void onEvent(GeeTaskEvent taskEvent) {
        taskEvents.add(taskEvent);
        // Wakes every waiting await, whatever it looks for; each rechecks its own condition.
        notifyAll();
    }

    protected final List<GeeJobEvent> jobEvents = new ArrayList<GeeJobEvent>();

    @Override
    public synchronized void onEvent(GeeJobEvent jobEvent) {
        jobEvents.add(jobEvent);
        notifyAll();
    }

    /**
     * Runs under the monitor, so await methods already holding it can call it again.
     */
    public synchronized int countJobEvents(String jobId, RunningState state) {
        int count = 0;
        for (GeeJobEvent event : jobEvents) {
            if (event.getGeeJob().getJobId().equals(jobId) && event.getRunningState() == state) {
                ++count;
            }
        }
        return count;
    }

    public synchronized int countTaskEvents(String jobId, RunningState state) {
        int count = 0;
        for (GeeTaskEvent event : taskEvents) {
            if (event.getGeeTask().getJobId().equals(jobId) && event.getRunningState() == state) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Where the first task event of that job and state stands among all task events, or -1.
     */
    public synchronized int firstIndex(String jobId, RunningState state) {
        // Index in arrival order, so comparing two results tells which job's task reached a state
        // first.
        for (int i = 0; i < taskEvents.size(); ++i) {
            GeeTaskEvent event = taskEvents.get(i);
            if (event.getGeeTask().getJobId().equals(jobId) && event.getRunningState() == state) {
                return i;
            }
        }
        return -1;
    }

    public synchronized void awaitJob(String jobId, RunningState state) throws InterruptedException {
        // The deadline is fixed once, so wake-ups by unrelated events don't extend the total wait.
        long deadline = System.currentTimeMillis() + WAIT_MILLIS;
        while (countJobEvents(jobId, state) == 0) {
            long left = deadline - System.currentTimeMillis();
            // Checked before waiting because wait(0) would block without end.
            if (left <= 0) {
                throw new AssertionError(String.format("No %s event of job '%s'", state, jobId));
            }
            // Releases the monitor so onEvent can add events meanwhile.
            wait(left);
        }
    }

    /**
     * Waits for the count of task events of that job and state to reach at least the given one.
     */
    public synchronized void awaitTaskCount(String jobId, RunningState state, int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + WAIT_MILLIS;
        // At least, not exactly: with count 3, two matching events keep it waiting and four
        // satisfy it.
        while (countTaskEvents(jobId, state) < count) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                throw new AssertionError(String.format("Fewer than %d %s events of job '%s'", count, state, jobId));
            }
            wait(left);
        }
    }

    public synchronized GeeTaskEvent awaitTask(String jobId, RunningState state) throws InterruptedException {
        long deadline = System.currentTimeMillis() + WAIT_MILLIS;
        while (true) {
            // Returns the earliest matching event in arrival order.
            for (GeeTaskEvent event : taskEvents) {
                if (event.getGeeTask().getJobId().equals(jobId) && event.getRunningState() == state) {
                    return event;
                }
            }
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                // On timeout lists every task event seen as " job:STATE" so the failure shows what
                // did arrive.
                StringBuilder seen = new StringBuilder();
                for (GeeTaskEvent event : taskEvents) {
                    seen.append(' ').append(event.getGeeTask().getJobId()).append(':').append(event.getRunningState());
                }
                throw new AssertionError(String.format("No %s event of job '%s'; seen:%s", state, jobId, seen));
            }
            wait(left);
        }
    }
}
