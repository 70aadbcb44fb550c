package org.gardavan.wangee.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.gardavan.wangee.event.GeeTaskEvent;
import org.gardavan.wangee.job.GeneralGeeJob;
import org.gardavan.wangee.job.RunningState;
import org.gardavan.wangee.let.WangeeLet;
import org.gardavan.wangee.support.RecordingListener;
import org.gardavan.wangee.support.ThreadedTaskService;
import org.gardavan.wangee.support.WangeeTestSupport;
import org.junit.jupiter.api.Test;

class WangeeDispatcherTest {

    @Test
    void jobRunsOnLetSourceAndFreesIt() throws Exception {
        int port = WangeeTestSupport.freePort();
        WangeeDispatcher dispatcher = WangeeTestSupport.startDispatcher(port);
        WangeeLet let = WangeeTestSupport.openLet("let-1", port);
        try {
            let.registTaskService("source-1", new ThreadedTaskService("source-1"));
            let.regist(WangeeTestSupport.source("source-1", "let-1"));
            RecordingListener listener = new RecordingListener();
            dispatcher.setWangeeEventListener(listener);
            // one source: the second job runs only if the first one gave it back
            for (String jobId : new String[]{"job-1", "job-2"}) {
                GeneralGeeJob job = new GeneralGeeJob(jobId);
                job.setJobType(WangeeTestSupport.JOB_TYPE);
                dispatcher.dispatchJob(job);
                GeeTaskEvent finished = listener.awaitTask(jobId, RunningState.FINISHED);
                assertEquals("source-1", finished.getGeeSourceId());
                assertNotNull(finished.getEventTime());
            }
        } finally {
            let.close();
            dispatcher.stop();
        }
    }
}
