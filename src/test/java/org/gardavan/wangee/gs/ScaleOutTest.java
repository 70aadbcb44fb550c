/*
 * Checks when the source manager asks its resource management service for more sources. settings
 * points rmsClazz at RecordingResourceManagmentService and gives the worker pool an
 * availableRatioLimit of 0.6 and a props file. awaitRequest reads back each request that service
 * records, in the form type:propsFile. The request queue and failure count are static, so settings
 * clears them for every test.
 */
package org.gardavan.wangee.gs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.gardavan.wangee.conf.GsmConfiguration;
import org.gardavan.wangee.conf.GspConfiguration;
import org.gardavan.wangee.conf.JobTypeConfiguration;
import org.gardavan.wangee.conf.WangeeConfiguration;
import org.gardavan.wangee.core.WangeeDispatcher;
import org.gardavan.wangee.core.WangeeDispatcherProbe;
import org.gardavan.wangee.exception.WangeeException;
import org.gardavan.wangee.job.GeneralGeeJob;
import org.gardavan.wangee.job.RunningState;
import org.gardavan.wangee.support.RecordingListener;
import org.gardavan.wangee.support.RecordingResourceManagmentService;
import org.gardavan.wangee.support.WangeeTestBase;
import org.junit.jupiter.api.Test;

class ScaleOutTest extends WangeeTestBase {

    @Override
    protected String settings(String yaml) {
        RecordingResourceManagmentService.REQUESTS.clear();
        RecordingResourceManagmentService.failures = 0;
        // If either matched text is missing from the YAML, that replace changes nothing.
        return yaml.replace("  gspConfigurations:\n", "  rmsClazz: " + RecordingResourceManagmentService.class.getName()
                + "\n  gspConfigurations:\n").replace("      maxPoolSize: 4\n",
                "      maxPoolSize: 4\n      availableRatioLimit: 0.6\n      propsFile: worker.properties\n");
    }

    protected static String awaitRequest() throws InterruptedException {
        // Returns null if no request arrives within WAIT_MILLIS, which then fails the equality
        // checks.
        return RecordingResourceManagmentService.REQUESTS.poll(RecordingListener.WAIT_MILLIS, TimeUnit.MILLISECONDS);
    }

    @Test
    void poolWithNoFreeSourceAsksForMore() throws Exception {
        // With no source registered, dispatching a single job is enough to trigger a request.
        dispatcher.dispatchJob(job("job-1"));
        assertEquals("worker:worker.properties", awaitRequest());
    }

    @Test
    void poolWhoseFreeShareFallsBelowTheLimitAsksForMore() throws Exception {
        // With both sources held, one running task leaves 1 of 2 free, a share of 0.5, which is
        // below the 0.6 limit.
        registSource(let, LET_ID, "s1", true);
        registSource(let, LET_ID, "s2", true);
        dispatcher.dispatchJob(job("job-1"));
        listener.awaitTask("job-1", RunningState.RUNNING);
        assertEquals("worker:worker.properties", awaitRequest());
    }

    /**
     * A job that expires while it waits for its start is reported FINISHED by a check cycle, which
     * tops the pools up before it checks the jobs.
     */
    @Test
    void checkCycleTopsAPoolUnderItsMinPoolSizeUpOnly() throws Exception {
        GeeSourcePool pool = WangeeDispatcherProbe.geeSourceManager(dispatcher).getGeeSourcePool(SOURCE_TYPE);
        registSource(let, LET_ID, "s1", true);
        awaitTrue("s1 in the pool", () -> pool.getPoolSize() == 1);
        // At minPoolSize 1 with one source, waitingRegistation stays false through a full check
        // cycle, and the expiring job's FINISHED event shows that such a cycle has run.
        pool.setMinPoolSize(1);
        GeneralGeeJob expiring = job("job-expiring");
        expiring.setStartRangeTime(new Date(System.currentTimeMillis() + RecordingListener.WAIT_MILLIS));
        expiring.setEndRangeTime(new Date(System.currentTimeMillis() + 500));
        dispatcher.dispatchJob(expiring);
        listener.awaitJob("job-expiring", RunningState.FINISHED);
        assertFalse(pool.waitingRegistation);

        // Raising the minimum to 2 over a pool of 1 makes the next cycle ask for more.
        pool.setMinPoolSize(2);
        assertEquals("worker:worker.properties", awaitRequest());
    }

    @Test
    void aFailedRequestLeavesLaterCyclesAskingAgain() throws Exception {
        // The first request fails, and the same request is recorded again, so the failure does not
        // stop later cycles from asking.
        RecordingResourceManagmentService.failures = 1;
        WangeeDispatcherProbe.geeSourceManager(dispatcher).getGeeSourcePool(SOURCE_TYPE).setMinPoolSize(1);
        assertEquals("worker:worker.properties", awaitRequest());
        assertEquals("worker:worker.properties", awaitRequest());
    }

    @Test
    void unloadableClassesAreRefused() {
        // A class name that does not load makes the constructor throw WangeeException, whether it
        // names the rms class or the source selector.
        WangeeConfiguration unloadableRms = configuration("", "org.gardavan.NoSuchService");
        assertThrows(WangeeException.class, () -> new WangeeDispatcher(unloadableRms));
        WangeeConfiguration unloadableSelector = configuration("org.gardavan.NoSuchSelector", null);
        assertThrows(WangeeException.class, () -> new WangeeDispatcher(unloadableSelector));
    }

    /**
     * Builds a minimal configuration in code: one job type on the worker source type, one pool of
     * at most 4, and a yee server address on the loopback at the test port.
     */
    protected WangeeConfiguration configuration(String sourceSelectorClazz, String rmsClazz) {
        JobTypeConfiguration jobType = new JobTypeConfiguration();
        jobType.setJobType(JOB_TYPE);
        jobType.setSourceType(SOURCE_TYPE);
        jobType.setSourceSelectorClazz(sourceSelectorClazz);
        GspConfiguration pool = new GspConfiguration();
        pool.setSourceType(SOURCE_TYPE);
        pool.setMaxPoolSize(4);
        GsmConfiguration manager = new GsmConfiguration();
        manager.setYeeProps(Collections.<String, Object>singletonMap("yee.server.address", "127.0.0.1:" + port));
        manager.setRmsClazz(rmsClazz);
        manager.setGspConfigurations(Collections.singletonList(pool));
        WangeeConfiguration configuration = new WangeeConfiguration();
        configuration.setJobTypeConfigurations(Collections.singletonList(jobType));
        configuration.setGsmConfiguration(manager);
        return configuration;
    }
}
