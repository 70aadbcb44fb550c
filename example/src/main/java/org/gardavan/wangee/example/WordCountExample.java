/*
 * Runs a dispatcher and a let in one process and sends word counting jobs through them. The
 * dispatcher is built from the classpath wangee.yaml and given a listener that prints job and task
 * events. The same file is parsed again so that the let's yee properties match the manager's. Two
 * sources are registered on the let before any job is dispatched, each backed by its own
 * WordCountService, and the two services share one latch. Each service thread replaces the task
 * payload with a word count, reports FINISHED and counts the latch down. Main waits up to 30
 * seconds for one count per text, closes the let, stops the dispatcher and exits with 1 on a
 * timeout.
 */
package org.gardavan.wangee.example;

import java.io.InputStream;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.gardavan.wangee.conf.GeeLetConfiguration;
import org.gardavan.wangee.conf.WangeeConfiguration;
import org.gardavan.wangee.core.WangeeDispatcher;
import org.gardavan.wangee.event.GeeJobEvent;
import org.gardavan.wangee.event.GeeTaskEvent;
import org.gardavan.wangee.event.GeeTaskEventListener;
import org.gardavan.wangee.event.GeneralGeeTaskEvent;
import org.gardavan.wangee.event.WangeeEventListener;
import org.gardavan.wangee.gs.GeeTaskService;
import org.gardavan.wangee.gs.GeneralGeeSource;
import org.gardavan.wangee.job.GeeTask;
import org.gardavan.wangee.job.GeeTaskAware;
import org.gardavan.wangee.job.GeneralGeeJob;
import org.gardavan.wangee.job.RunningState;
import org.gardavan.wangee.let.WangeeLet;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

/**
 * A caller of the library: it starts a dispatcher from the shipped wangee.yaml, opens a let against
 * it, offers a task service that counts the words of each task's text on two sources, dispatches a
 * few jobs, prints the events and results as they come, and then closes the let and stops the
 * dispatcher.
 */
public class WordCountExample {
    /**
     * One job is dispatched per entry, so the array length also sets the latch count.
     */
    static final String[] TEXTS = {
            "the quick brown fox jumps over the lazy dog",
            "jobs are dispatched to worker nodes",
            "hello wangee"};

    public static void main(String[] args) throws Exception {
        // Counted down once per FINISHED report from either service, so with three texts main
        // needs three such reports before it goes on.
        final CountDownLatch finished = new CountDownLatch(TEXTS.length);
        WangeeDispatcher dispatcher = new WangeeDispatcher("classpath:wangee.yaml");
        // Both onEvent overloads only print; the example's own completion tracking goes through
        // the latch, not through these events.
        dispatcher.setWangeeEventListener(new WangeeEventListener() {
            @Override
            public void onEvent(GeeJobEvent jobEvent) {
                System.out.printf("job %s: %s%n", jobEvent.getGeeJob().getJobId(), jobEvent.getRunningState());
            }

            @Override
            public void onEvent(GeeTaskEvent taskEvent) {
                // Other states print their reporter, while a FINISHED event prints the payload
                // instead, which the service has by then replaced with the count.
                if (taskEvent.getRunningState() != RunningState.FINISHED) {
                    System.out.printf("task of job %s: %s on %s, reported by %s%n", taskEvent.getGeeTask().getJobId(),
                            taskEvent.getRunningState(), taskEvent.getGeeSourceId(), taskEvent.getReporter());
                    return;
                }
                System.out.printf("task of job %s: FINISHED on %s, %s%n", taskEvent.getGeeTask().getJobId(),
                        taskEvent.getGeeSourceId(), taskEvent.getGeeTask().getPayload());
            }
        });
        // Started before the let is opened and before any job is dispatched.
        dispatcher.start();

        // the let connects where the shipped settings have the manager listen
        WangeeConfiguration settings;
        try (InputStream in = WordCountExample.class.getResourceAsStream("/wangee.yaml")) {
            // The same wangee.yaml the dispatcher loaded is read with SnakeYAML into a
            // WangeeConfiguration, only to copy the manager's yee properties into the let's
            // configuration.
            settings = (WangeeConfiguration) new Yaml(new Constructor(WangeeConfiguration.class)).load(in);
        }
        GeeLetConfiguration letConfiguration = new GeeLetConfiguration();
        letConfiguration.setYeeProps(settings.getGsmConfiguration().getYeeProps());
        WangeeLet let = new WangeeLet("let-1", letConfiguration);
        let.open();
        // For each id, the task service is registered under that id before the source with the
        // same id is registered on let-1 with the worker type.
        for (String sourceId : new String[]{"counter-1", "counter-2"}) {
            let.registTaskService(sourceId, new WordCountService(sourceId, finished));
            GeneralGeeSource source = new GeneralGeeSource();
            source.setSourceId(sourceId);
            source.setLetId("let-1");
            source.setGsType("worker");
            let.regist(source);
        }

        for (int i = 0; i < TEXTS.length; ++i) {
            GeneralGeeJob job = new GeneralGeeJob("job-" + (i + 1));
            job.setJobType("general");
            job.setMaxExpectedRuntime(10000);
            job.setPayload(TEXTS[i]);
            System.out.printf("dispatching %s: \"%s\"%n", job.getJobId(), TEXTS[i]);
            dispatcher.dispatchJob(job);
        }
        // await returns false if the count has not reached zero after 30 seconds; the let is
        // closed and the dispatcher stopped either way, before the exit code is chosen.
        boolean done = finished.await(30, TimeUnit.SECONDS);
        let.close();
        dispatcher.stop();
        System.out.println(done ? "all jobs finished" : "timed out waiting for the jobs");
        if (!done) {
            System.exit(1);
        }
    }

    /**
     * Counts the words of each task's text on a thread of its own and reports the count as the
     * task's payload in its FINISHED event; counts down once that report has been taken.
     */
    static class WordCountService implements GeeTaskService {
        final String sourceId;

        final CountDownLatch finished;

        /**
         * Written by setEventListener and read by every count thread in report, hence volatile so
         * that those threads see the written value.
         */
        volatile GeeTaskEventListener listener;

        WordCountService(String sourceId, CountDownLatch finished) {
            this.sourceId = sourceId;
            this.finished = finished;
        }

        /**
         * Returns at once: the count runs on a daemon thread, so the caller is never blocked and
         * an unfinished thread does not keep the JVM alive.
         */
        @Override
        public void runTask(final GeeTask geeTask) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    report(geeTask, RunningState.RUNNING);
                    String text = String.valueOf(geeTask.getPayload()).trim();
                    // Example: "hello wangee" splits on runs of whitespace into 2 words. A text
                    // that is empty after trim gives 0 rather than the 1 that splitting an empty
                    // string would give. A null payload becomes the text "null" and counts as 1.
                    int words = text.isEmpty() ? 0 : text.split("\\s+").length;
                    ((GeeTaskAware) geeTask).setPayload(words + " words");
                    report(geeTask, RunningState.FINISHED);
                    // Counted down only after FINISHED is reported, so main cannot see the latch
                    // reach zero before the last report has reached the listener.
                    finished.countDown();
                }
            });
            thread.setDaemon(true);
            thread.start();
        }

        /**
         * Does nothing, so a count thread that has started runs to its end.
         */
        @Override
        public void stopTask(String taskId) {
        }

        @Override
        public void setEventListener(GeeTaskEventListener listener) {
            this.listener = listener;
        }

        /**
         * Builds an event stamped with the current time and this service's source id and passes it
         * to the listener; called before setEventListener, the null listener throws a
         * NullPointerException.
         */
        void report(GeeTask geeTask, RunningState state) {
            GeneralGeeTaskEvent event = new GeneralGeeTaskEvent(geeTask, state, sourceId);
            event.setEventTime(new Date());
            event.setGeeSourceId(sourceId);
            listener.onEvent(event);
        }
    }
}
