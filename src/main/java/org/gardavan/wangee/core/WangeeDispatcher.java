/*
 * Dispatches jobs and their tasks onto pooled gee sources, driven by configuration loaded from
 * YAML or passed in as an object. Jobs enter through dispatchJob and are registered by ID in
 * dispatchableJobMap. An unready job waits in unreadyJobs; an event-triggered job waits in
 * eventTriggeredJobs for onTrigger; any other job becomes a SchedulerX timer job. Each task asks
 * the GeeSourceManager for a source; when none is free it waits in the priority queue of its
 * source type and is retried whenever a source registers or is released. A cycle-check timer
 * scales pools, expires jobs, promotes ready jobs, times out queued tasks and checks running ones.
 * Task events pass through an inner listener proxy that ends tracking on terminal states before
 * forwarding, and start must be called after construction to open the sources and start the
 * scheduler.
 */
package org.gardavan.wangee.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import org.apache.commons.lang3.Validate;
import org.gardavan.base.io.DefaultResourceLoader;
import org.gardavan.base.io.Resource;
import org.gardavan.base.io.ResourceLoader;
import org.gardavan.lang.util.ExceptionUtils;
import org.gardavan.moql.EntityMap;
import org.gardavan.moql.EntityMapImpl;
import org.gardavan.timerx.scheduler.SchedulerX;
import org.gardavan.timerx.scheduler.TimerJob;
import org.gardavan.timerx.scheduler.TimerJobListener;
import org.gardavan.wangee.conf.GsQueuingTimeoutConfiguration;
import org.gardavan.wangee.conf.GspConfiguration;
import org.gardavan.wangee.conf.JobTypeConfiguration;
import org.gardavan.wangee.conf.WangeeConfiguration;
import org.gardavan.wangee.event.GeeTaskEvent;
import org.gardavan.wangee.event.GeneralGeeJobEvent;
import org.gardavan.wangee.event.GeneralGeeTaskEvent;
import org.gardavan.wangee.event.WangeeEventListener;
import org.gardavan.wangee.event.WangeeEventListenerProxy;
import org.gardavan.wangee.exception.WangeeException;
import org.gardavan.wangee.gs.GeeSource;
import org.gardavan.wangee.gs.GeeSourceApplicationService;
import org.gardavan.wangee.gs.GeeSourceEventLister;
import org.gardavan.wangee.gs.GeeSourceManager;
import org.gardavan.wangee.gs.GeeSourceSelector;
import org.gardavan.wangee.gs.StrippedGeeSource;
import org.gardavan.wangee.job.GeeJob;
import org.gardavan.wangee.job.GeeJobDispatchService;
import org.gardavan.wangee.job.GeeTask;
import org.gardavan.wangee.job.GeneralGeeJob;
import org.gardavan.wangee.job.JobPriority;
import org.gardavan.wangee.job.RunningState;
import org.gardavan.wangee.job.TriggerEventListener;
import org.gardavan.wangee.job.TriggerType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

/**
 * Serves three roles: the job dispatch service, the listener for external trigger events, and a
 * Runnable that start schedules on an i(1) timer to re-dispatch parallel stateful jobs.
 */
public class WangeeDispatcher implements GeeJobDispatchService,
        TriggerEventListener, Runnable {
    /**
     * 事件来源
     */
    public final static String REPORTER_WANGEE = "wangee";

    /**
     * Shared by every instance; used only for warnings about failed timer jobs and refused
     * scheduling.
     */
    protected static Logger logger = LoggerFactory
            .getLogger(WangeeDispatcher.class);

    /**
     * gee task类型与处理元映射表
     */
    protected Map<String, JobTypeWorker> geeJobTypeWorkers;

    /**
     * 排队超时策略配置
     */
    protected GsQueuingTimeoutConfiguration queuingTimeoutConfiguration = new GsQueuingTimeoutConfiguration();

    /**
     * 待调度的job ID索引表
     */
    protected Map<String, DispatchableJob> dispatchableJobMap = new HashMap<String, DispatchableJob>();

    /**
     * 等待就绪的job队列
     */
    protected PriorityQueue<DispatchableJob> unreadyJobs = new PriorityQueue<DispatchableJob>(
            new DispatchableJobStartTimeComparator());

    /**
     * 事件触发的job列表
     */
    protected Set<EventTriggeredJob> eventTriggeredJobs = new HashSet<EventTriggeredJob>();

    /**
     * 并发有状态的job列表
     */
    protected Set<ParallelStatefulJob> parallelStatefulJobs = new HashSet<ParallelStatefulJob>();

    /**
     * 调度器
     */
    protected SchedulerX schedulerX;

    /**
     * gee资源服务
     */
    protected GeeSourceManager geeSourceManager;

    /**
     * gee类型与待执行的task队列映射表
     */
    protected Map<String, PriorityQueue<TrackableGeeTask>> taskQueues = new HashMap<String, PriorityQueue<TrackableGeeTask>>();

    /**
     * 调度服务实例所需的上下文
     */
    protected InnerDispatchJobContext dispatchJobContext = new InnerDispatchJobContext();

    /**
     * 待跟踪的task表
     */
    protected TrackableGeeTaskTracker taskTracker;

    /**
     * 内部事件监听器代理
     */
    protected InnerEventListenerProxy innerEventListenerProxy = new InnerEventListenerProxy();

    /**
     * Resolves the path through DefaultResourceLoader and lets SnakeYAML bind the whole document
     * to WangeeConfiguration. The stream is closed by try-with-resources, and an IOException is
     * rethrown as a WangeeException.
     */
    public WangeeDispatcher(String yamlFile) throws WangeeException {
        Validate.notEmpty(yamlFile, "yamlFile is empty!");
        Constructor constructor = new Constructor(WangeeConfiguration.class);
        Yaml yaml = new Yaml(constructor);
        ResourceLoader resourceLoader = new DefaultResourceLoader();
        Resource resource = resourceLoader.getResource(yamlFile);
        try (InputStream inputStream = resource.getInputStream()) {
            WangeeConfiguration wangeeConfiguration = yaml.load(inputStream);
            this.initialize(wangeeConfiguration);
        } catch (IOException e) {
            throw new WangeeException(e);
        }
    }

    public WangeeDispatcher(WangeeConfiguration wangeeConfiguration)
            throws WangeeException {
        Validate.notNull(wangeeConfiguration, "wangeeConfiguration is null!");
        this.initialize(wangeeConfiguration);
    }

    /**
     * The order matters. Task queues are built from the job-type workers, the cycle-check interval
     * reads the queuing policy set just before it, and the cycle task needs schedulerX to exist.
     * The tracker comes last so its releaser sees a ready manager.
     */
    protected void initialize(WangeeConfiguration wangeeConfiguration)
            throws WangeeException {
        // 工作任务类型配置
        this.initializeJobTypes(wangeeConfiguration);
        // 初始化排队等待超时策略
        if (wangeeConfiguration.getQueuingTimeoutConfiguration() != null) {
            this.queuingTimeoutConfiguration = wangeeConfiguration
                    .getQueuingTimeoutConfiguration();
        }
        // task等待队列
        this.initializeTaskQueues(wangeeConfiguration);
        // 调度服务
        this.initializeSchedulerX(wangeeConfiguration);
        // 定时周期检查
        this.buildCycleCheckTask(wangeeConfiguration);
        // 资源管理服务
        this.initializeGeeSourceManager(wangeeConfiguration);
        this.taskTracker = new TrackableGeeTaskTracker(this.dispatchJobContext,
                new GeeSourceReleaser());
    }

    /**
     * A later configuration with the same job type replaces the earlier worker under that key.
     */
    protected void initializeJobTypes(WangeeConfiguration wangeeConfiguration)
            throws WangeeException {
        this.geeJobTypeWorkers = new HashMap<String, JobTypeWorker>();
        for (JobTypeConfiguration jobTypeConfiguration : wangeeConfiguration
                .getJobTypeConfigurations()) {
            JobTypeWorker jobTypeWorker = new JobTypeWorker(jobTypeConfiguration);
            this.geeJobTypeWorkers.put(jobTypeWorker.getJobType(),
                    jobTypeWorker);
        }
    }

    /**
     * One queue per source type in use. If two workers share a source type, the later put replaces
     * the first queue before any task can reach it. The size is only the PriorityQueue's initial
     * capacity; the queue still grows without bound.
     */
    protected void initializeTaskQueues(WangeeConfiguration wangeeConfiguration) {
        TrackableGeeTaskPriorityComparator gtpComparator = new TrackableGeeTaskPriorityComparator();
        for (JobTypeWorker jobTypeWorker : this.geeJobTypeWorkers.values()) {
            PriorityQueue<TrackableGeeTask> queue = new PriorityQueue<TrackableGeeTask>(
                    this.getQueueSize(jobTypeWorker.getSourceType(),
                            wangeeConfiguration), gtpComparator);
            this.taskQueues.put(jobTypeWorker.getSourceType(), queue);
        }
    }

    /**
     * Throws IllegalArgumentException when no source configuration matches, which aborts
     * construction. A non-positive configured size falls back to eight times the pool maximum:
     * size 0 with maxPoolSize 5 gives 40.
     */
    protected int getQueueSize(String gsType,
                               WangeeConfiguration wangeeConfiguration) {
        GspConfiguration gspConfiguration = this.findGspConfituration(
                wangeeConfiguration.getGsmConfiguration()
                        .getGspConfigurations(), gsType);
        if (gspConfiguration == null) {
            throw new IllegalArgumentException(String.format(
                    "There is no source type named '%s'", gsType));
        }
        int size = gspConfiguration.getTaskQueuegSize();
        if (size <= 0)
            return gspConfiguration.getMaxPoolSize() * 8;
        return size;
    }

    /**
     * Linear scan in which the first matching source type wins; returns null when nothing matches.
     */
    protected GspConfiguration findGspConfituration(
            List<GspConfiguration> gspConfigurations, String gsType) {
        for (GspConfiguration gspConfiguration : gspConfigurations) {
            if (gspConfiguration.getSourceType().equals(gsType)) {
                return gspConfiguration;
            }
        }
        return null;
    }

    /**
     * The scheduler's threads run both the timer jobs and the cycle check; the listener only logs
     * executions that threw.
     */
    protected void initializeSchedulerX(WangeeConfiguration wangeeConfiguration) {
        this.schedulerX = new SchedulerX();
        this.schedulerX.setThreadPoolSize(wangeeConfiguration
                .getCoreThreadPoolSize());
        this.schedulerX.setMaxThreadPoolSize(wangeeConfiguration
                .getMaxThreadPoolSize());
        this.schedulerX.setThreadKeepAliveTime(wangeeConfiguration
                .getThreadKeepAliveTime());
        this.schedulerX.setTimerJobListener(new InnerTimerJobListener());
    }

    /**
     * The interval is the minimum queuing timeout divided by 1000 with integer division: 2500
     * gives 2, giving "i(2)", while 800 gives 0, which is raised to 1 so the timer expression
     * never carries zero.
     */
    protected void buildCycleCheckTask(WangeeConfiguration wangeeConfiguration) {
        long interval = this.queuingTimeoutConfiguration.getMinimumTimeOut()
                / 1000;
        if (interval == 0)
            interval = 1L;
        String timer = String.format("i(%d)", interval);
        TimerJob timerJob = new TimerJob("cycleCheckTask", timer,
                new CycleCheckingTask());
        this.schedulerX.addJob(timerJob);
    }

    /**
     * The manager reports wangee events through the proxy and source registration changes through
     * InnerGeeSourceEventListener, which drives queue retries and stops orphaned tasks.
     */
    protected void initializeGeeSourceManager(
            WangeeConfiguration wangeeConfiguration) throws WangeeException {
        this.geeSourceManager = new GeeSourceManager(
                wangeeConfiguration.getGsmConfiguration());
        this.geeSourceManager.setWangeeEventLister(this.innerEventListenerProxy);
        this.geeSourceManager
                .setGeeSourceEventLister(new InnerGeeSourceEventListener());
    }

    /**
     * 启动调度服务
     *
     * @throws WangeeException
     */
    public void start() throws WangeeException {
        // Sources are opened before the scheduler starts, so the cycle check registered during
        // initialize finds an open manager. The self job is named after the class so stop can
        // remove it by the same name.
        this.geeSourceManager.open();
        this.schedulerX.start();
        this.schedulerX
                .addJob(new TimerJob(WangeeDispatcher.class.getName(), "i(1)",
                        this));
    }

    /**
     * 停止调度服务
     *
     * @throws WangeeException
     */
    public void stop() throws WangeeException {
        // Shuts down in the reverse order of start: the per-tick job is removed first, then the
        // scheduler is stopped, and sources are closed last.
        this.schedulerX.removeJob(WangeeDispatcher.class.getName());
        this.schedulerX.stop();
        this.geeSourceManager.close();
    }

    /**
     * 调度job
     *
     * @param geeJob
     */
    public void dispatchJob(GeeJob geeJob) {
        // An unknown job type is reported as FAILURE and never registered. A duplicate ID is
        // ignored silently. An already expired job is reported FINISHED without registering.
        Validate.notNull(geeJob, "geeJob is null!");
        if (!this.checkJobType(geeJob.getJobType())) {
            this.notifyJobEvent(
                    geeJob,
                    RunningState.FAILURE,
                    new WangeeException(String.format(
                            "Job type '%s' is invalid!", geeJob.getJobType())));
            return;
        }
        // This is only a fast path; addDispatchableJob repeats the check under the map lock.
        DispatchableJob dispatchableJob = this.getDispatchableJob(geeJob
                .getJobId());
        if (dispatchableJob != null) {// 已存在，不重复调度
            return;
        }
        if (geeJob.isExpired()) {
            this.notifyJobEvent(geeJob, RunningState.FINISHED, null);
            return;
        }
        dispatchableJob = this.createDispatchableJob(geeJob);
        // The job is registered before the readiness check, so unready jobs can also be found,
        // stopped and expired by ID. A concurrent dispatch that registered the ID first wins.
        if (!this.addDispatchableJob(dispatchableJob))
            return;
        // 未就绪，则加入未就绪队列
        if (!geeJob.isReady()) {
            // The queue is shared with the cycle check and stopJob, so additions hold its monitor.
            synchronized (this.unreadyJobs) {
                this.unreadyJobs.add(dispatchableJob);
            }
            // Stays QUEUING until checkUnreadyJobs finds the job ready and passes it to
            // innerDispatch.
            dispatchableJob.setRunningState(RunningState.QUEUING);
            this.notifyJobEvent(geeJob, RunningState.QUEUING, null);
            return;
        }
        innerDispatch(dispatchableJob);
    }

    protected boolean checkJobType(String jobType) {
        if (this.geeJobTypeWorkers.get(jobType) != null)
            return true;
        return false;
    }

    /**
     * Only the EVENT trigger type gets the event-waiting subclass; every other trigger type is
     * scheduled as a timer job.
     */
    protected DispatchableJob createDispatchableJob(GeeJob geeJob) {
        if (geeJob.getTriggerType() == TriggerType.EVENT)
            return new EventTriggeredJob(geeJob, dispatchJobContext);
        return new DispatchableJob(geeJob, dispatchJobContext);
    }

    /**
     * The check and the put happen under one lock, so two callers with the same ID cannot both
     * register; the loser gets false and the existing entry stays.
     */
    protected boolean addDispatchableJob(DispatchableJob dispatchableJob) {
        synchronized (this.dispatchableJobMap) {
            if (this.dispatchableJobMap.containsKey(dispatchableJob.getGeeJob()
                    .getJobId()))
                return false;
            this.dispatchableJobMap.put(dispatchableJob.getGeeJob().getJobId(),
                    dispatchableJob);
        }
        return true;
    }

    /**
     * Returns null for an unknown ID, or for a job that was stopped or expired.
     */
    public DispatchableJob getDispatchableJob(String jobId) {
        synchronized (this.dispatchableJobMap) {
            return this.dispatchableJobMap.get(jobId);
        }
    }

    protected DispatchableJob removeDispatchableJob(String jobId) {
        synchronized (this.dispatchableJobMap) {
            return this.dispatchableJobMap.remove(jobId);
        }
    }

    /**
     * A throwable is carried as its stack trace text, and the event is tagged with the "wangee"
     * reporter.
     */
    protected void notifyJobEvent(GeeJob geeJob, RunningState runningState,
                                  Throwable t) {
        GeneralGeeJobEvent event = new GeneralGeeJobEvent(geeJob,
                runningState, REPORTER_WANGEE);
        if (t != null)
            event.setErrorMessage(ExceptionUtils.stackTrace2String(t));
        this.innerEventListenerProxy.onEvent(event);
    }

    /**
     * 内部派发job
     *
     * @param dispatchableJob
     */
    protected void innerDispatch(DispatchableJob dispatchableJob) {
        GeeJob geeJob = dispatchableJob.getGeeJob();
        // 事件触发的任务加入列表即可
        if (dispatchableJob instanceof EventTriggeredJob) {
            synchronized (this.eventTriggeredJobs) {
                this.eventTriggeredJobs.add((EventTriggeredJob) dispatchableJob);
            }
            dispatchableJob.setRunningState(RunningState.RUNNING);
            this.notifyJobEvent(geeJob, RunningState.RUNNING, null);
        } else {
            // The timer job is named by the job ID, which lets stopJob remove it through
            // schedulerX.removeJob(jobId). The end range time becomes its expiration.
            TimerJob timerJob = new TimerJob(geeJob.getJobId(),
                    geeJob.getTrigger(), dispatchableJob);
            timerJob.setExpirationTime(geeJob.getEndRangeTime());
            if (this.schedulerX.addJob(timerJob)) {
                dispatchableJob.setRunningState(RunningState.RUNNING);
                this.notifyJobEvent(geeJob, RunningState.RUNNING, null);
            } else {
                logger.warn("reached unarrived segment!");
                // When the scheduler refuses the timer job, the job is deregistered and reported
                // FINISHED rather than left registered without a schedule.
                this.removeDispatchableJob(geeJob.getJobId());
                this.notifyJobEvent(geeJob, RunningState.FINISHED, null);
            }
        }
    }

    /**
     * 调度task
     *
     * @param geeTask
     */
    public void dispatchTask(GeeTask geeTask) {
        // A task must belong to a job already registered; otherwise it is reported FAILURE with no
        // source ID, and nothing is queued.
        Validate.notNull(geeTask, "geeTask is null!");
        DispatchableJob dispatchableJob = this.getDispatchableJob(geeTask
                .getJobId());
        if (dispatchableJob == null) {
            this.notifyTaskEvent(
                    geeTask,
                    null,
                    RunningState.FAILURE,
                    new IllegalArgumentException(String.format(
                            "The job '%s' doesn't existed!", geeTask.getJobId())));
            return;
        }
        // Wrapping ties the task to its job's context, which supplies the queuing timeout and the
        // quota that releaseQuota gives back.
        TrackableGeeTask trackableGeeTask = dispatchableJob
                .buildTrackableGeeTask(geeTask);
        this.innerDispatch(trackableGeeTask);
    }

    /**
     * Unlike dispatchTask, this never queues: it throws when the job type is unknown or no source
     * is free. The wrapping job has parallels 1 and is not registered in dispatchableJobMap.
     * runTask swallows start failures and reports them as FAILURE events, so the source is
     * returned even then.
     */
    public GeeSource syncDispatchTask(GeeTask geeTask) {
        Validate.notNull(geeTask, "geeTask is null!");
        JobTypeWorker jobTypeWorker = this.geeJobTypeWorkers.get(geeTask
                .getJobType());
        if (jobTypeWorker == null) {
            throw new IllegalArgumentException(
                    String.format(
                            "The job type '%s' has no runnable gee source!",
                            geeTask.getJobType()));
        }
        StrippedGeeSource geeSource = this.geeSourceManager.alloc(
                jobTypeWorker.getSourceType(), geeTask, jobTypeWorker);
        if (geeSource == null) {
            throw new IllegalArgumentException(
                    String.format(
                            "The task '%s' has available gee source!",
                            geeTask.getTaskId()));
        }
        DispatchableJob dispatchableJob = new DispatchableJob(
                createGeeJobByTask(geeTask, 1), dispatchJobContext);
        this.runTask(dispatchableJob.buildTrackableGeeTask(geeTask), geeSource);
        return geeSource;
    }

    /**
     * Creates and registers a ParallelStatefulJob on the first call for a job ID; later calls
     * reuse it and update its parallels. Tasks that cannot start now are held inside the job, and
     * run retries them on each tick.
     */
    public void syncDispatchTask(GeeTask geeTask, int parallels,
                                 boolean reserved) {
        Validate.notNull(geeTask, "geeTask is null!");
        // A job of another kind already registered under this ID is refused.
        DispatchableJob registered = this.getDispatchableJob(geeTask.getJobId());
        if (registered != null && !(registered instanceof ParallelStatefulJob)) {
            throw new IllegalArgumentException(String.format(
                    "The job '%s' isn't a parallel job!", geeTask.getJobId()));
        }
        ParallelStatefulJob dispatchableJob = (ParallelStatefulJob) registered;
        if (dispatchableJob == null) {
            dispatchableJob = new ParallelStatefulJob(createGeeJobByTask(
                    geeTask, parallels), dispatchJobContext);
            // The result is ignored; if another caller registered the ID first, this job is still
            // added to parallelStatefulJobs.
            this.addDispatchableJob(dispatchableJob);
            synchronized (this.parallelStatefulJobs) {
                this.parallelStatefulJobs.add(dispatchableJob);
            }
        } else {
            // The job was built by createGeeJobByTask as a GeneralGeeJob, so the cast holds for
            // jobs created here.
            if (dispatchableJob.getGeeJob().getParallels() != parallels)
                ((GeneralGeeJob) dispatchableJob.getGeeJob())
                        .setParallels(parallels);
        }
        // Without quota the task is either refused with an exception or, when reserved is true,
        // parked in the job to wait for a free slot.
        if (!dispatchableJob.hasQuota()) {
            if (!reserved) {
                throw new IllegalArgumentException(String.format(
                        "The task's parallism exceed %d!", parallels));
            } else {
                dispatchableJob.addGeeTask(geeTask);
                return;
            }
        }
        // Appending behind tasks already waiting keeps them ahead of this newcomer instead of
        // letting it jump the line.
        if (dispatchableJob.hasGeeTask()) {
            dispatchableJob.addGeeTask(geeTask);
            return;
        }
        this.innerDispatch(dispatchableJob, geeTask);
    }

    /**
     * Unlike the TrackableGeeTask variant, a task that finds no free source waits inside its
     * parallel job rather than in the shared source-type queue.
     */
    protected void innerDispatch(ParallelStatefulJob dispatchableJob,
                                 GeeTask geeTask) {
        JobTypeWorker jobTypeWorker = this.geeJobTypeWorkers.get(geeTask
                .getJobType());
        if (jobTypeWorker == null) {
            throw new IllegalArgumentException(
                    String.format(
                            "The job type '%s' has no runnable gee source!",
                            geeTask.getJobType()));
        }
        StrippedGeeSource geeSource = this.geeSourceManager.alloc(
                jobTypeWorker.getSourceType(), geeTask, jobTypeWorker);
        if (geeSource == null) {
            dispatchableJob.addGeeTask(geeTask);
            return;
        }
        this.runTask(dispatchableJob.buildTrackableGeeTask(geeTask), geeSource);
    }

    /**
     * The job takes the task's job ID, type, priority and maximum runtime. It is marked IMMEDIATE
     * and RUNNING because the task is started straight away rather than scheduled.
     */
    protected GeeJob createGeeJobByTask(GeeTask geeTask, int parallels) {
        GeneralGeeJob generalGeeJob = new GeneralGeeJob(geeTask.getJobId());
        generalGeeJob.setJobType(geeTask.getJobType());
        generalGeeJob.setPriority(geeTask.getPriority());
        generalGeeJob.setMaxExpectedRuntime(geeTask.getMaxExpectedRuntime());
        generalGeeJob.setTriggerType(TriggerType.IMMEDIATE);
        generalGeeJob.setRunningState(RunningState.RUNNING);
        generalGeeJob.setParallels(parallels);
        return generalGeeJob;
    }

    /**
     * The event time is stamped here; geeSourceId is null when the task never reached a source, as
     * with queue timeouts and stops.
     */
    protected void notifyTaskEvent(GeeTask geeTask, String geeSourceId,
                                   RunningState runningState, Throwable t) {
        GeneralGeeTaskEvent event = new GeneralGeeTaskEvent(geeTask,
                runningState, REPORTER_WANGEE);
        event.setEventTime(new Date());
        event.setGeeSourceId(geeSourceId);
        if (t != null)
            event.setErrorMessage(ExceptionUtils.stackTrace2String(t));
        this.innerEventListenerProxy.onEvent(event);
    }

    public List<String> listTasksByJobId(String jobId) {
        // The tracker already hands back a copy taken under its lock, or null for an unknown job.
        return this.taskTracker.listTasksByJobId(jobId);
    }

    /**
     * Returns null both for unknown jobs and for jobs already stopped or expired, since those
     * leave the map.
     */
    public RunningState getJobState(String jobId) {
        Validate.notEmpty(jobId, "jobId is empty!");
        DispatchableJob dispatchableJob = this.getDispatchableJob(jobId);
        if (dispatchableJob == null)
            return null;
        return dispatchableJob.getRunningState();
    }

    /**
     * The job leaves the map first, so later dispatchTask calls for it fail. It is then looked for
     * in the scheduler, the event set and the unready queue, and the first place that holds it
     * reports TERMINATED. The finally block cleans up tasks whichever branch returns.
     */
    public void stopJob(String jobId, boolean withQueuingTasks,
                        boolean withRunningTasks) {
        Validate.notEmpty(jobId, "jobId is empty!");
        DispatchableJob dispatchableJob = this.removeDispatchableJob(jobId);
        if (dispatchableJob == null)
            return;
        synchronized (this.parallelStatefulJobs) {
            this.parallelStatefulJobs.remove(dispatchableJob);
        }
        try {
            if (this.schedulerX.removeJob(jobId) != null) {
                this.notifyJobEvent(dispatchableJob.getGeeJob(),
                        RunningState.TERMINATED, null);
                return;
            }
            if (this.stopEventTriggeredJobs(jobId, dispatchableJob.getGeeJob())) {
                return;
            }
            this.stopUnreadyJob(jobId);
        } finally {
            if (withQueuingTasks)
                this.stopQueuingTasksByJobId(jobId);
            if (withRunningTasks)
                this.taskTracker.stopTasksByJobId(jobId);
        }
    }

    /**
     * Removes at most one matching job. The TERMINATED event is sent after the set's lock is
     * released.
     */
    protected boolean stopEventTriggeredJobs(String jobId, GeeJob geeJob) {
        boolean bRet = false;
        synchronized (this.eventTriggeredJobs) {
            Iterator<EventTriggeredJob> it = this.eventTriggeredJobs.iterator();
            while (it.hasNext()) {
                if (it.next().getGeeJob().getJobId().equals(jobId)) {
                    it.remove();
                    bRet = true;
                    break;
                }
            }
        }
        if (bRet) {
            this.notifyJobEvent(geeJob, RunningState.TERMINATED, null);
        }
        return bRet;
    }

    /**
     * Unlike stopEventTriggeredJobs, the TERMINATED event is sent while the queue lock is still
     * held.
     */
    protected boolean stopUnreadyJob(String jobId) {
        synchronized (this.unreadyJobs) {
            Iterator<DispatchableJob> it = this.unreadyJobs.iterator();
            while (it.hasNext()) {
                DispatchableJob dispatchableJob = it.next();
                GeeJob geeJob = dispatchableJob.getGeeJob();
                if (geeJob.getJobId().equals(jobId)) {
                    it.remove();
                    this.notifyJobEvent(geeJob, RunningState.TERMINATED, null);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The job type is resolved to its source-type queue; an unknown type throws. Only the first
     * task with a matching ID is removed. Its quota is released before TERMINATED is reported.
     */
    protected boolean stopQueuingTask(String jobType, String taskId) {
        JobTypeWorker jobTypeWorker = this.geeJobTypeWorkers.get(jobType);
        PriorityQueue<TrackableGeeTask> priorityQueue = jobTypeWorker == null ? null
                : this.taskQueues.get(jobTypeWorker.getSourceType());
        if (priorityQueue == null)
            throw new IllegalArgumentException(String.format(
                    "Invalid job type : '%s'", jobType));
        synchronized (priorityQueue) {
            Iterator<TrackableGeeTask> it = priorityQueue.iterator();
            while (it.hasNext()) {
                TrackableGeeTask trackableGeeTask = it.next();
                if (trackableGeeTask.getGeeTask().getTaskId().equals(taskId)) {
                    it.remove();
                    trackableGeeTask.releaseQuota();
                    this.notifyTaskEvent(trackableGeeTask.getGeeTask(), null,
                            RunningState.TERMINATED, null);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Scans every queue and removes all matches, releasing each task's quota; tasks already
     * running are left to the tracker.
     */
    protected void stopQueuingTasksByJobId(String jobId) {
        for (PriorityQueue<TrackableGeeTask> priorityQueue : this.taskQueues
                .values()) {
            synchronized (priorityQueue) {
                Iterator<TrackableGeeTask> it = priorityQueue.iterator();
                while (it.hasNext()) {
                    TrackableGeeTask trackableGeeTask = it.next();
                    if (trackableGeeTask.getGeeTask().getJobId().equals(jobId)) {
                        it.remove();
                        trackableGeeTask.releaseQuota();
                        this.notifyTaskEvent(trackableGeeTask.getGeeTask(),
                                null, RunningState.TERMINATED, null);
                    }
                }
            }
        }
    }

    /**
     * Matches on each task's own job type, so only that type's tasks are removed from a queue
     * shared with other types.
     */
    protected void stopQueuingTasksByJobType(String jobType) {
        for (PriorityQueue<TrackableGeeTask> priorityQueue : this.taskQueues
                .values()) {
            synchronized (priorityQueue) {
                Iterator<TrackableGeeTask> it = priorityQueue.iterator();
                while (it.hasNext()) {
                    TrackableGeeTask trackableGeeTask = it.next();
                    if (trackableGeeTask.getGeeTask().getJobType()
                            .equals(jobType)) {
                        it.remove();
                        trackableGeeTask.releaseQuota();
                        this.notifyTaskEvent(trackableGeeTask.getGeeTask(),
                                null, RunningState.TERMINATED, null);
                    }
                }
            }
        }
    }

    /**
     * Touches tasks only; the job itself stays registered and can keep producing tasks.
     */
    public void stopTasksByJobId(String jobId, boolean withQueuingTasks,
                                 boolean withRunningTasks) {
        Validate.notEmpty(jobId, "jobId is empty!");
        if (withQueuingTasks)
            this.stopQueuingTasksByJobId(jobId);
        if (withRunningTasks)
            this.taskTracker.stopTasksByJobId(jobId);
    }

    /**
     * Touches only tasks; the job type and its worker stay configured.
     */
    public void stopTasksByJobType(String jobType, boolean withQueuingTasks,
                                   boolean withRunningTasks) {
        Validate.notEmpty(jobType, "jobType is empty!");
        if (withQueuingTasks)
            this.stopQueuingTasksByJobType(jobType);
        if (withRunningTasks)
            this.taskTracker.stopTasksByJobType(jobType);
    }

    /**
     * A queued task is removed without reaching the tracker; only when no queue holds it is the
     * running task asked to stop.
     */
    public void stopTask(String jobType, String taskId) {
        Validate.notEmpty(jobType, "jobType is empty!");
        Validate.notEmpty(taskId, "taskId is empty!");
        if (this.stopQueuingTask(jobType, taskId)) {
            return;
        }
        this.taskTracker.stopTask(taskId);
    }

    /**
     * 内部派发task
     *
     * @param trackableGeeTask
     */
    protected void innerDispatch(TrackableGeeTask trackableGeeTask) {
        JobTypeWorker jobTypeWorker = this.geeJobTypeWorkers
                .get(trackableGeeTask.getGeeTask().getJobType());
        if (jobTypeWorker == null) {
            trackableGeeTask.releaseQuota();
            GeeTask geeTask = trackableGeeTask.getGeeTask();
            this.notifyTaskEvent(
                    geeTask,
                    null,
                    RunningState.FAILURE,
                    new IllegalArgumentException(
                            String.format(
                                    "The job type '%s' has no runnable gee source!",
                                    geeTask.getJobType())));
            return;
        }
        StrippedGeeSource geeSource = this.geeSourceManager.alloc(
                jobTypeWorker.getSourceType(), trackableGeeTask.getGeeTask(),
                jobTypeWorker);
        if (geeSource == null) {// 入队继续等待
            PriorityQueue<TrackableGeeTask> taskQueue = this.taskQueues
                    .get(jobTypeWorker.getSourceType());
            trackableGeeTask.setRunningState(RunningState.QUEUING);
            synchronized (taskQueue) {
                taskQueue.add(trackableGeeTask);
            }
        } else {
            this.runTask(trackableGeeTask, geeSource);
        }
    }

    /**
     * The task is tracked before it starts so a fast terminal event can find it. If starting
     * throws, tracking ends and FAILURE is reported; RUNNING is set only after runTask returns.
     */
    protected void runTask(TrackableGeeTask trackableGeeTask,
                           StrippedGeeSource geeSource) {
        this.taskTracker.track(trackableGeeTask, geeSource);
        GeeTask geeTask = trackableGeeTask.getGeeTask();
        try {
            trackableGeeTask.setStartTime(new Date());
            geeSource.getGeeTaskService().runTask(geeTask);
            trackableGeeTask.setRunningState(RunningState.RUNNING);
            this.notifyTaskEvent(geeTask, geeSource.getSourceId(),
                    RunningState.RUNNING, null);
        } catch (Throwable t) {
            this.taskTracker.finishTrack(geeTask.getTaskId());
            this.notifyTaskEvent(geeTask, geeSource.getSourceId(),
                    RunningState.FAILURE, t);
        }
    }

    protected void checkAndDispatch(String gsType) {
        PriorityQueue<TrackableGeeTask> taskQueue = this.taskQueues.get(gsType);
        // The size check runs outside the lock, so the queue may empty before poll, which then
        // returns null. The polled task's own job type gives the worker, and so the selector.
        if (taskQueue.size() == 0)
            return;
        TrackableGeeTask trackableGeeTask = null;
        synchronized (taskQueue) {
            trackableGeeTask = taskQueue.poll();
        }
        if (trackableGeeTask == null)
            return;
        JobTypeWorker jobTypeWorker = this.geeJobTypeWorkers
                .get(trackableGeeTask.getGeeTask().getJobType());
        // Each call moves at most one queued task, so one freed or newly registered source starts
        // one task at most.
        StrippedGeeSource geeSource = this.geeSourceManager.alloc(gsType,
                trackableGeeTask.getGeeTask(), jobTypeWorker);
        if (geeSource == null) {
            synchronized (taskQueue) {
                // Re-adding places the task again by the priority comparator, not at the head.
                taskQueue.add(trackableGeeTask);// 放回去继续等待
            }
        } else {
            this.runTask(trackableGeeTask, geeSource);
        }
    }

    /**
     * task事件处理
     *
     * @param geeTask
     * @param runningState
     */
    protected void dealTaskEvent(GeeTask geeTask, RunningState runningState) {
        if (runningState == RunningState.FAILURE
                || runningState == RunningState.TERMINATED
                || runningState == RunningState.FINISHED
                || runningState == RunningState.TIMEOUT) {
            this.taskTracker.finishTrack(geeTask.getTaskId());
        }
    }

    /**
     * Throws for an unknown job type; otherwise lists the sources of the type that job type runs
     * on.
     */
    public List<GeeSource> getGeeSourcesByJobType(String jobType) {
        JobTypeWorker jobTypeWorker = this.geeJobTypeWorkers.get(jobType);
        if (jobTypeWorker == null)
            throw new IllegalArgumentException(String.format(
                    "The job type '%s' is unknown!", jobType));
        return this.geeSourceManager.getGeeSourcesBySourceType(jobTypeWorker
                .getSourceType());
    }

    public void setWangeeEventListener(WangeeEventListener eventListener) {
        this.innerEventListenerProxy.setWangeeEventListener(eventListener);
    }

    /**
     * Stored in the context's envProps map, which jobs read through getEnvProps; returns the
     * previous value, as Map.put does.
     */
    public Object setProperty(String key, Object value) {
        return this.dispatchJobContext.setProperty(key, value);
    }

    public Object getProperty(String key) {
        return this.dispatchJobContext.getProperty(key);
    }

    public Object removeProperty(String key) {
        return this.dispatchJobContext.removeProperty(key);
    }

    /**
     * The EntityMap is built once and shared by all checks. Each matching job gets a one-shot
     * timer job with a null trigger, named by its ID, and stays in the set for later events.
     */
    public void onTrigger(Map<String, Object> event) {
        if (event == null)
            return;
        EntityMap entityMap = new EntityMapImpl(event);
        synchronized (this.eventTriggeredJobs) {
            for (EventTriggeredJob job : this.eventTriggeredJobs) {
                if (job.canTrigger(entityMap, event)) {
                    TimerJob timerJob = new TimerJob(job.getGeeJob()
                            .getJobId(), null, job);
                    this.schedulerX.addJob(timerJob);
                }
            }
        }
    }

    /**
     * Runs on the i(1) timer added in start and offers every parallel job that reports itself
     * dispatchable a one-shot timer run.
     */
    @Override
    public void run() {
        synchronized (this.parallelStatefulJobs) {
            for (ParallelStatefulJob job : this.parallelStatefulJobs) {
                if (job.isDispatchable()) {
                    TimerJob timerJob = new TimerJob(job.getGeeJob()
                            .getJobId(), null, job);
                    this.schedulerX.addJob(timerJob);
                }
            }
        }
    }

    /**
     * Only logs failed executions; the before and stop callbacks do nothing.
     */
    public class InnerTimerJobListener implements TimerJobListener {

        public void beforeExecution(TimerJob timerJob) {

        }

        public void afterExecution(Date endDateTime, TimerJob timerJob,
                                   Throwable throwable) {
            if (throwable != null) {
                logger.warn(String.format(
                        "The timer job '%s' execution failed!",
                        timerJob.getName()), throwable);
            }
        }

        public void onStopped(TimerJob timerJob) {

        }
    }

    /**
     * One pass runs in a fixed order: pools are topped up, expired jobs dropped, ready jobs
     * promoted, timed-out queued tasks removed, and running tasks checked.
     */
    protected class CycleCheckingTask implements Runnable {

        @Override
        public void run() {
            this.checkScaleOut();
            this.checkExpiredJobs();
            this.checkUnreadyJobs();
            this.checkQueuingTasks();
            WangeeDispatcher.this.taskTracker.checkRunningTasks();
        }

        /**
         * Tops up the pool of each source type that the job types use to its minPoolSize.
         */
        protected void checkScaleOut() {
            for (String gsType : WangeeDispatcher.this.taskQueues.keySet()) {
                WangeeDispatcher.this.geeSourceManager.getGeeSourcePool(gsType).scaleOut();
            }
        }

        /**
         * Expired jobs leave the map under its lock and are reported FINISHED after it is
         * released. They are not removed from the scheduler, the event set or the unready queue
         * here.
         */
        protected void checkExpiredJobs() {
            List<DispatchableJob> dispatchableJobs = new LinkedList<DispatchableJob>();
            synchronized (WangeeDispatcher.this.dispatchableJobMap) {
                Iterator<Map.Entry<String, DispatchableJob>> it = WangeeDispatcher.this.dispatchableJobMap
                        .entrySet().iterator();
                while (it.hasNext()) {
                    DispatchableJob dispatchableJob = it.next().getValue();
                    if (dispatchableJob.getGeeJob().isExpired()) {
                        it.remove();
                        dispatchableJobs.add(dispatchableJob);
                    }
                }
            }
            for (DispatchableJob dispatchableJob : dispatchableJobs) {
                WangeeDispatcher.this.notifyJobEvent(
                        dispatchableJob.getGeeJob(), RunningState.FINISHED,
                        null);
            }
        }

        /**
         * A ready job leaves the queue; an expired one is dropped without an event. The others are
         * dispatched after the lock is released, since innerDispatch takes other locks and sends
         * events.
         */
        protected void checkUnreadyJobs() {
            List<DispatchableJob> dispatchableJobs = new LinkedList<DispatchableJob>();
            synchronized (WangeeDispatcher.this.unreadyJobs) {
                Iterator<DispatchableJob> it = WangeeDispatcher.this.unreadyJobs
                        .iterator();
                while (it.hasNext()) {
                    DispatchableJob dispatchableJob = it.next();
                    if (dispatchableJob.getGeeJob().isReady()) {
                        it.remove();
                        if (!dispatchableJob.getGeeJob().isExpired()) {
                            dispatchableJobs.add(dispatchableJob);
                        }
                    }
                }
            }
            for (DispatchableJob dispatchableJob : dispatchableJobs) {
                WangeeDispatcher.this.innerDispatch(dispatchableJob);
            }
        }

        protected void checkQueuingTasks() {
            List<TrackableGeeTask> trackableGeeTasks = new LinkedList<TrackableGeeTask>();
            for (PriorityQueue<TrackableGeeTask> taskQueue : WangeeDispatcher.this.taskQueues
                    .values()) {
                synchronized (taskQueue) {
                    Iterator<TrackableGeeTask> it = taskQueue.iterator();
                    while (it.hasNext()) {
                        TrackableGeeTask trackableGeeTask = it.next();
                        // Timed-out tasks give back their quota and are reported QUEUING_TIMEOUT
                        // after all queue locks are released.
                        if (trackableGeeTask.isQueuingTimeout()) {
                            it.remove();
                            trackableGeeTask.releaseQuota();
                            trackableGeeTasks.add(trackableGeeTask);
                        }
                    }
                }
            }
            for (TrackableGeeTask trackableGeeTask : trackableGeeTasks) {
                WangeeDispatcher.this.notifyTaskEvent(
                        trackableGeeTask.getGeeTask(), null,
                        RunningState.QUEUING_TIMEOUT, null);
            }
        }
    }

    protected class InnerDispatchJobContext implements DispatchJobContext {

        protected Map<String, Object> envProps = new HashMap<String, Object>();

        @Override
        public Map<String, Object> getEnvProps() {
            return this.envProps;
        }

        /**
         * A zero timeout means that side sets no policy. With priority 0 and type 30000 the result
         * is 30000; with 10000 and 30000 the smaller, 10000, wins; with both zero the result is 0.
         */
        @Override
        public long getQueuingTimeout(JobPriority jobPriority, String jobType) {
            long priorityTimeout = WangeeDispatcher.this.queuingTimeoutConfiguration
                    .getPriorityTimeoutPolicy(jobPriority.name());
            long jobTypeTimeout = getJobTypeTimeoutPolicy(jobType);
            if (priorityTimeout == 0 && jobTypeTimeout != 0)
                return jobTypeTimeout;
            if (jobTypeTimeout == 0 && priorityTimeout != 0)
                return priorityTimeout;
            return priorityTimeout <= jobTypeTimeout ? priorityTimeout : jobTypeTimeout;
        }

        /**
         * Reads the queuing timeout from the worker configured for the job type.
         */
        protected long getJobTypeTimeoutPolicy(String jobType) {
            JobTypeWorker jobTypeWorker = WangeeDispatcher.this.geeJobTypeWorkers
                    .get(jobType);
            return jobTypeWorker.getQueuingTimeOut();
        }

        @Override
        public void notifyJobEvent(GeeJob geeJob, RunningState state,
                                   Throwable t) {
            WangeeDispatcher.this.notifyJobEvent(geeJob, state, t);
        }

        @Override
        public void notifyTaskEvent(GeeTask geeTask, String geeSourceId,
                                    RunningState state, Throwable t) {
            WangeeDispatcher.this.notifyTaskEvent(geeTask, geeSourceId, state,
                    t);
        }

        public Object setProperty(String key, Object value) {
            return this.envProps.put(key, value);
        }

        public Object getProperty(String key) {
            return this.envProps.get(key);
        }

        public Object removeProperty(String key) {
            return this.envProps.remove(key);
        }

        /**
         * Each task goes back through innerDispatch, so it either starts on a free source or waits
         * in its source-type queue.
         */
        @Override
        public void dispatch(List<TrackableGeeTask> trackableGeeTasks) {
            for (TrackableGeeTask trackableGeeTask : trackableGeeTasks) {
                WangeeDispatcher.this.innerDispatch(trackableGeeTask);
            }
        }
    }

    /**
     * Tracking is ended before the event reaches the outer listener, so the listener sees the task
     * already released.
     */
    protected class InnerEventListenerProxy extends WangeeEventListenerProxy {

        @Override
        public void onEvent(GeeTaskEvent taskEvent) {
            WangeeDispatcher.this.dealTaskEvent(taskEvent.getGeeTask(),
                    taskEvent.getRunningState());
            super.onEvent(taskEvent);
        }
    }

    /**
     * A newly registered source tries one queued task of its type; an unregistered source stops
     * the tasks still tracked on it.
     */
    protected class InnerGeeSourceEventListener implements GeeSourceEventLister {

        @Override
        public void onRegist(GeeSource geeSource) {
            WangeeDispatcher.this.checkAndDispatch(geeSource.getGsType());
        }

        @Override
        public void onUnregist(GeeSource geeSource) {
            WangeeDispatcher.this.taskTracker.stopTaskByGeeSourceId(geeSource
                    .getSourceId());
        }
    }

    /**
     * Given to the tracker for releasing sources only; allocation always goes through
     * geeSourceManager directly, so alloc and realloc here throw.
     */
    protected class GeeSourceReleaser implements GeeSourceApplicationService {

        public StrippedGeeSource alloc(String gsType, GeeTask geeTask,
                                       GeeSourceSelector selector) {
            throw new UnsupportedOperationException();
        }

        public StrippedGeeSource realloc(String gsType, String sourceId) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void release(String gsType, String sourceId) {
            WangeeDispatcher.this.geeSourceManager.release(gsType, sourceId);
            // Retrying the queue right after the release lets the freed source pick up waiting
            // work without waiting for the next cycle check.
            WangeeDispatcher.this.checkAndDispatch(gsType);
        }
    }
}
