/*
 * Checks that a job dispatched with one registered source runs on that source and gives it back,
 * because a second job on the same single source must also finish there with its event time set.
 */
package org.gardavan.wangee.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.gardavan.wangee.event.GeeTaskEvent;
import org.gardavan.wangee.job.RunningState;
import org.gardavan.wangee.support.WangeeTestBase;
import org.junit.jupiter.api.Test;

class WangeeDispatcherTest extends WangeeTestBase {

    @Test
    void jobRunsOnLetSourceAndFreesIt() throws Exception {
        registSource(let, LET_ID, "source-1", false);
        // one source: the second job runs only if the first one gave it back
        for (String jobId : new String[]{"job-1", "job-2"}) {
            dispatcher.dispatchJob(job(jobId));
            GeeTaskEvent finished = listener.awaitTask(jobId, RunningState.FINISHED);
            assertEquals("source-1", finished.getGeeSourceId());
            assertNotNull(finished.getEventTime());
        }
    }
}
