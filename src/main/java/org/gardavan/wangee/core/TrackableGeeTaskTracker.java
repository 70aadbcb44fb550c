/*
 * Keeps a registry of dispatched tasks, each paired with the gee source running it, indexed by
 * task id in taskPool and by job id in jobTasksTable. track adds a task to both maps. Every finish
 * or stop path first removes the pair from taskPool under its lock, so only one caller gets a
 * given pair. That caller then releases the task's quota, drops the id from the job table and
 * usually returns the source to the GeeSourceApplicationService, all outside the lock. The two
 * maps have separate locks, and the code never holds both at once.
 */
package org.gardavan.wangee.core;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.gardavan.base.lang.Pair;
import org.gardavan.wangee.gs.GeeSourceApplicationService;
import org.gardavan.wangee.gs.StrippedGeeSource;
import org.gardavan.wangee.job.GeeTask;
import org.gardavan.wangee.job.RunningState;

public class TrackableGeeTaskTracker {
    /**
     * Receives the TERMINATED, FAILURE and TIMEOUT events raised here.
     */
    protected DispatchJobContext dispatchJobContext;
    /**
     * Gets each source back through release when its task is finished, stopped or timed out.
     */
    protected GeeSourceApplicationService sourceApplicationService;
    /**
     * Task id to (task, source). Tracking an id again replaces the earlier pair. Whoever removes
     * an entry owns its cleanup.
     */
    protected Map<String, Pair<TrackableGeeTask, StrippedGeeSource>> taskPool = new HashMap<String, Pair<TrackableGeeTask, StrippedGeeSource>>();
    /**
     * Job id to the ids of its tracked tasks. A task tracked twice under one id is listed twice,
     * and each removal takes out one occurrence.
     */
    protected Map<String, List<String>> jobTasksTable = new HashMap<String, List<String>>();

    public TrackableGeeTaskTracker(DispatchJobContext dispatchJobContext,
            GeeSourceApplicationService sourceApplicationService) {
        super();
        this.dispatchJobContext = dispatchJobContext;
        this.sourceApplicationService = sourceApplicationService;
    }

    public void track(TrackableGeeTask trackableGeeTask, StrippedGeeSource geeSource) {
        // The job table is updated before the pair is visible in taskPool, so a concurrent stop
        // that takes the pair also finds the task id to remove.
        addJobTasksTable(trackableGeeTask);
        // Both maps are plain HashMaps, so every access goes through their monitors.
        synchronized (taskPool) {
            taskPool.put(trackableGeeTask.getGeeTask().getTaskId(), new Pair<TrackableGeeTask, StrippedGeeSource>(
                    trackableGeeTask, geeSource));
        }
    }

    /**
     * Creates the list lazily for the first task of a job.
     */
    protected void addJobTasksTable(TrackableGeeTask trackableGeeTask) {
        GeeTask geeTask = trackableGeeTask.getGeeTask();
        synchronized (jobTasksTable) {
            List<String> taskIds = jobTasksTable.get(geeTask.getJobId());
            if (taskIds == null) {
                taskIds = new LinkedList<String>();
                jobTasksTable.put(geeTask.getJobId(), taskIds);
            }
            taskIds.add(geeTask.getTaskId());
        }
    }

    /**
     * Does nothing for an unknown job, so a second removal of the same task is harmless.
     */
    protected void removeJobTasksTable(TrackableGeeTask trackableGeeTask) {
        GeeTask geeTask = trackableGeeTask.getGeeTask();
        synchronized (jobTasksTable) {
            List<String> taskIds = jobTasksTable.get(geeTask.getJobId());
            if (taskIds == null) {
                return;
            }

            // The id is a String, so this is remove(Object) and drops the first matching entry,
            // not an index.
            taskIds.remove(geeTask.getTaskId());
            // Drops the key once its list is empty, so listTasksByJobId returns null rather than
            // an empty list for a job with no tasks left.
            if (taskIds.size() == 0) {
                jobTasksTable.remove(geeTask.getJobId());
            }
        }
    }

    /**
     * Returns null for an unknown job, else a copy taken under the lock.
     */
    public List<String> listTasksByJobId(String jobId) {
        synchronized (jobTasksTable) {
            List<String> taskIds = jobTasksTable.get(jobId);
            return taskIds == null ? null : new LinkedList<String>(taskIds);
        }
    }

    /**
     * Handles normal completion: no remote stop and no event. An unknown id, or one another path
     * already removed, does nothing.
     */
    public void finishTrack(String taskId) {
        Pair<TrackableGeeTask, StrippedGeeSource> pair;
        synchronized (taskPool) {
            pair = taskPool.remove(taskId);
        }
        if (pair != null) {
            pair.getKey().releaseQuota();
            removeJobTasksTable(pair.getKey());
            sourceApplicationService.release(pair.getValue().getGsType(), pair.getValue().getSourceId());
        }
    }

    /**
     * Returns true only if this call removed the pair. It returns false if the id was never
     * tracked or was already taken by another path.
     */
    public boolean stopTask(String taskId) {
        Pair<TrackableGeeTask, StrippedGeeSource> pair;
        synchronized (taskPool) {
            pair = taskPool.remove(taskId);
        }
        if (pair != null) {
            stopTask(pair.getKey(), pair.getValue());
            return true;
        }
        return false;
    }

    /**
     * The caller must already have removed the pair from taskPool. A successful remote stop sends
     * no event here. A failed one is reported as TERMINATED with its cause. The source is released
     * even if notifyTaskEvent throws.
     */
    protected void stopTask(TrackableGeeTask trackableGeeTask, StrippedGeeSource geeSource) {
        trackableGeeTask.releaseQuota();
        removeJobTasksTable(trackableGeeTask);

        GeeTask geeTask = trackableGeeTask.getGeeTask();
        try {
            geeSource.getGeeTaskService().stopTask(geeTask.getTaskId());
        } catch (Throwable t) {
            dispatchJobContext.notifyTaskEvent(geeTask, geeSource.getSourceId(), RunningState.TERMINATED, t);
        } finally {
            sourceApplicationService.release(geeSource.getGsType(), geeSource.getSourceId());
        }
    }

    /**
     * Scans the whole pool rather than jobTasksTable and takes matching pairs under the lock.
     * Example: with tasks a and b in job J and c in job K, stopping J removes and stops a and b
     * and leaves c tracked.
     */
    public void stopTasksByJobId(String jobId) {
        List<Pair<TrackableGeeTask, StrippedGeeSource>> taskPairs = new LinkedList<Pair<TrackableGeeTask, StrippedGeeSource>>();
        synchronized (taskPool) {
            Iterator<Map.Entry<String, Pair<TrackableGeeTask, StrippedGeeSource>>> it = taskPool.entrySet().iterator();
            while (it.hasNext()) {
                Pair<TrackableGeeTask, StrippedGeeSource> pair = it.next().getValue();
                if (pair.getKey().getGeeTask().getJobId().equals(jobId)) {
                    // Removing through the iterator is the only way to change a HashMap while
                    // iterating without ConcurrentModificationException.
                    it.remove();
                    taskPairs.add(pair);
                }
            }
        }

        // Remote stops run after the lock is released, so slow calls do not block track or
        // finishTrack.
        for (Pair<TrackableGeeTask, StrippedGeeSource> pair : taskPairs) {
            stopTask(pair.getKey(), pair.getValue());
        }
    }

    /**
     * Same pattern as stopTasksByJobId, keyed on job type, which jobTasksTable does not index.
     */
    public void stopTasksByJobType(String jobType) {
        List<Pair<TrackableGeeTask, StrippedGeeSource>> taskPairs = new LinkedList<Pair<TrackableGeeTask, StrippedGeeSource>>();
        synchronized (taskPool) {
            Iterator<Map.Entry<String, Pair<TrackableGeeTask, StrippedGeeSource>>> it = taskPool.entrySet().iterator();
            while (it.hasNext()) {
                Pair<TrackableGeeTask, StrippedGeeSource> pair = it.next().getValue();
                if (pair.getKey().getGeeTask().getJobType().equals(jobType)) {
                    it.remove();
                    taskPairs.add(pair);
                }
            }
        }

        for (Pair<TrackableGeeTask, StrippedGeeSource> pair : taskPairs) {
            stopTask(pair.getKey(), pair.getValue());
        }
    }

    /**
     * Removes at most one task, the first match in HashMap iteration order. It makes no remote
     * stop and no release call. It reports FAILURE with an IllegalStateException naming the closed
     * source.
     */
    public void stopTaskByGeeSourceId(String geeSourceId) {
        Pair<TrackableGeeTask, StrippedGeeSource> pair = null;
        synchronized (taskPool) {
            Iterator<Map.Entry<String, Pair<TrackableGeeTask, StrippedGeeSource>>> it = taskPool.entrySet().iterator();
            while (it.hasNext()) {
                Pair<TrackableGeeTask, StrippedGeeSource> candidate = it.next().getValue();
                if (candidate.getValue().getSourceId().equals(geeSourceId)) {
                    it.remove();
                    pair = candidate;
                    break;
                }
            }
        }

        if (pair != null) {
            pair.getKey().releaseQuota();
            removeJobTasksTable(pair.getKey());
            GeeTask geeTask = pair.getKey().getGeeTask();
            dispatchJobContext.notifyTaskEvent(geeTask, geeSourceId, RunningState.FAILURE,
                    new IllegalStateException(String.format("The gee source '%s' is closed!", geeSourceId)));
        }
    }

    /**
     * Collects every pair whose isRunningTimeout is true under the lock, then handles each one
     * outside it.
     */
    public void checkRunningTasks() {
        List<Pair<TrackableGeeTask, StrippedGeeSource>> taskPairs = new LinkedList<Pair<TrackableGeeTask, StrippedGeeSource>>();
        synchronized (taskPool) {
            Iterator<Map.Entry<String, Pair<TrackableGeeTask, StrippedGeeSource>>> it = taskPool.entrySet().iterator();
            while (it.hasNext()) {
                Pair<TrackableGeeTask, StrippedGeeSource> pair = it.next().getValue();
                if (pair.getKey().isRunningTimeout()) {
                    it.remove();
                    taskPairs.add(pair);
                }
            }
        }

        // A TIMEOUT event is sent whether or not the remote stop succeeds; on failure the event
        // also carries the cause. The source is released in finally, as stopTask does.
        for (Pair<TrackableGeeTask, StrippedGeeSource> pair : taskPairs) {
            pair.getKey().releaseQuota();
            removeJobTasksTable(pair.getKey());
            GeeTask geeTask = pair.getKey().getGeeTask();
            try {
                pair.getValue().getGeeTaskService().stopTask(geeTask.getTaskId());
                dispatchJobContext.notifyTaskEvent(geeTask, pair.getValue().getSourceId(), RunningState.TIMEOUT, null);
            } catch (Throwable t) {
                dispatchJobContext.notifyTaskEvent(geeTask, pair.getValue().getSourceId(), RunningState.TIMEOUT, t);
            } finally {
                sourceApplicationService.release(pair.getValue().getGsType(), pair.getValue().getSourceId());
            }
        }
    }
}
