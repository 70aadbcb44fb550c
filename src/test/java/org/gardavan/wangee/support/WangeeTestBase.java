/*
 * Sets up, for each test, a dispatcher started from the shipped wangee.yaml on a fresh port and a
 * let connected to it, and supplies builders for sources, jobs and tasks. startWangee runs before
 * each test and stopWangee after, undoing it in reverse order. Subclasses can change the
 * dispatcher's YAML through settings, and the static helpers also serve tests that build their own
 * let.
 */
package org.gardavan.wangee.support;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.gardavan.wangee.conf.GeeLetConfiguration;
import org.gardavan.wangee.core.WangeeDispatcher;
import org.gardavan.wangee.gs.GeneralGeeSource;
import org.gardavan.wangee.job.GeneralGeeJob;
import org.gardavan.wangee.job.GeneralGeeTask;
import org.gardavan.wangee.job.JobPriority;
import org.gardavan.wangee.let.WangeeLet;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Joins the program's parts as a caller does: a dispatcher from the shipped settings on a free
 * loopback port, with a listener, and a let connected to it.
 */
public abstract class WangeeTestBase {
    public static final String JOB_TYPE = "general";

    public static final String SOURCE_TYPE = "worker";

    public static final String LET_ID = "let-1";

    protected int port;

    protected WangeeDispatcher dispatcher;

    protected WangeeLet let;

    /**
     * A new instance per test under JUnit's default lifecycle, so events never carry over between
     * tests.
     */
    protected RecordingListener listener = new RecordingListener();

    @BeforeEach
    void startWangee() throws Exception {
        port = freePort();
        // The dispatcher starts and gets its listener before the let connects, so nothing the let
        // causes arrives unrecorded.
        dispatcher = startDispatcher(port);
        dispatcher.setWangeeEventListener(listener);
        let = openLet(LET_ID, letConfiguration(port));
    }

    @AfterEach
    void stopWangee() throws Exception {
        // The let goes first, while the dispatcher it is connected to is still up.
        let.close();
        dispatcher.stop();
    }

    public static int freePort() throws Exception {
        // Port 0 makes the system pick a free port; closing the socket lets the dispatcher bind it
        // afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * The shipped wangee.yaml with its port replaced and a one-second check cycle, changed further
     * by settings, written to a file and loaded by path.
     */
    protected WangeeDispatcher startDispatcher(int port) throws Exception {
        String yaml;
        try (InputStream in = WangeeTestBase.class.getResourceAsStream("/wangee.yaml");
             Scanner scanner = new Scanner(in, "UTF-8")) {
            // The \A delimiter matches only at input start, so next() returns the whole file as
            // one token.
            yaml = scanner.useDelimiter("\\A").next();
        }
        File file = File.createTempFile("wangee", ".yaml");
        file.deleteOnExit();
        Files.write(file.toPath(), settings(yaml.replaceAll("127\\.0\\.0\\.1:\\d+", "127.0.0.1:" + port)
                .concat("queuingTimeoutConfiguration:\n  minimumTimeOut: 1000\n")).getBytes(StandardCharsets.UTF_8));
        WangeeDispatcher dispatcher = new WangeeDispatcher(file.getPath());
        dispatcher.start();
        return dispatcher;
    }

    /**
     * Hook for subclasses; the default leaves the YAML unchanged.
     */
    protected String settings(String yaml) {
        return yaml;
    }

    public static GeeLetConfiguration letConfiguration(int port) {
        GeeLetConfiguration configuration = new GeeLetConfiguration();
        // The single yee prop addresses the dispatcher on loopback; without yee props the let
        // constructor refuses the configuration.
        configuration.setYeeProps(Collections.<String, Object>singletonMap("yee.server.address", "127.0.0.1:" + port));
        return configuration;
    }

    public static WangeeLet openLet(String letId, GeeLetConfiguration configuration) throws Exception {
        WangeeLet let = new WangeeLet(letId, configuration);
        let.open();
        return let;
    }

    public static GeneralGeeSource source(String sourceId, String letId) {
        GeneralGeeSource source = new GeneralGeeSource();
        source.setSourceId(sourceId);
        source.setLetId(letId);
        source.setGsType(SOURCE_TYPE);
        return source;
    }

    /**
     * Offers a task service on the let and registers its source.
     */
    public static ThreadedTaskService registSource(WangeeLet let, String letId, String sourceId, boolean held)
            throws Exception {
        ThreadedTaskService service = new ThreadedTaskService(sourceId, held);
        // The service goes in before regist, so the let holds it by the time the source is
        // registered.
        let.registTaskService(sourceId, service);
        let.regist(source(sourceId, letId));
        return service;
    }

    public static GeneralGeeJob job(String jobId) {
        GeneralGeeJob job = new GeneralGeeJob(jobId);
        job.setJobType(JOB_TYPE);
        // Same 20 s as the wait bound.
        job.setMaxExpectedRuntime(RecordingListener.WAIT_MILLIS);
        return job;
    }

    public static GeneralGeeTask task(String jobId, String jobType) {
        GeneralGeeTask task = new GeneralGeeTask();
        task.setJobId(jobId);
        task.setJobType(jobType);
        task.setPriority(JobPriority.PROCESS_PRIORITY_NORMAL);
        task.setMaxExpectedRuntime(RecordingListener.WAIT_MILLIS);
        return task;
    }

    /**
     * Waits, bounded, for a condition that another thread makes true.
     */
    public static void awaitTrue(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + RecordingListener.WAIT_MILLIS;
        while (!condition.getAsBoolean()) {
            // Checked after the condition, so a condition holding at the deadline still passes; a
            // timeout can overshoot by one 20 ms poll.
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
