/*
 * Checks how sources and lets enter and leave the dispatcher's source manager through a WangeeLet.
 * Registration, refusal, tag updates and unregistering are read back through listedSourceIds and
 * findSource, which see only the sources offered for the test job type. Other tests join a let
 * that monitors its quota, and remove a let with a running task either by unregistering it or by
 * closing it.
 */
package org.gardavan.wangee.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.gardavan.wangee.conf.GeeLetConfiguration;
import org.gardavan.wangee.event.GeeTaskEvent;
import org.gardavan.wangee.gs.GeeSource;
import org.gardavan.wangee.gs.GeeSourceManagerProbe;
import org.gardavan.wangee.gs.GeneralGeeLet;
import org.gardavan.wangee.gs.GeneralGeeSource;
import org.gardavan.wangee.job.RunningState;
import org.gardavan.wangee.let.WangeeLet;
import org.gardavan.wangee.support.ThreadedTaskService;
import org.gardavan.wangee.support.WangeeTestBase;
import org.junit.jupiter.api.Test;

class LetAndSourceTest extends WangeeTestBase {

    @Test
    void letJoinsWithItsQuotaTagsAndLoad() throws Exception {
        GeeLetConfiguration configuration = letConfiguration(port);
        // With quota monitoring on, the manager's copy of the let must carry nonzero CPU cores,
        // memory and memory load, while bandwidth and tags come straight from this configuration.
        configuration.setMonitorQuota(true);
        configuration.setBandwidth(250);
        configuration.setTags(Collections.singletonMap("zone", new String[]{"east"}));
        WangeeLet monitored = openLet("let-q", configuration);
        // The finally block closes the extra let even when an assertion fails.
        try {
            GeneralGeeLet held = GeeSourceManagerProbe.let(dispatcher.geeSourceManager, "let-q");
            assertTrue(held.getGeeQuota().getCpuCores() > 0);
            assertTrue(held.getGeeQuota().getMemorySize() > 0);
            assertEquals(250, held.getGeeQuota().getBandwidth());
            assertArrayEquals(new String[]{"east"}, held.getTags().get("zone"));
            assertTrue(held.getGeeLoad().getMemoryLoad() > 0);
        } finally {
            monitored.close();
        }
    }

    @Test
    void sourcesAreRegistListedRefusedAndUpdated() throws Exception {
        registSource(let, LET_ID, "s1", false);
        let.registTaskService("s2", new ThreadedTaskService("s2", false));
        // The list form of regist registers s2 just as the single form does.
        let.regist(Collections.<GeeSource>singletonList(source("s2", LET_ID)));
        assertEquals(new HashSet<String>(Arrays.asList("s1", "s2")), listedSourceIds());

        // A duplicate id, an unknown source type and an unknown let id are each refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> let.regist(source("s1", LET_ID)));
        GeneralGeeSource unknownType = source("s3", LET_ID);
        unknownType.setGsType("unknown");
        assertThrows(IllegalArgumentException.class, () -> let.regist(unknownType));
        assertThrows(IllegalArgumentException.class, () -> let.regist(source("s4", "let-unknown")));

        GeneralGeeSource updated = source("s1", LET_ID);
        updated.getTags().put("disk", "ssd");
        // After update, the tags read back for s1 are exactly disk=ssd.
        let.update(updated);
        Map<String, Serializable> tags = findSource("s1").getTags();
        assertEquals(Collections.singletonMap("disk", "ssd"), tags);
    }

    @Test
    void unregistDropsFreeSourcesAndKeepsBusyOnes() throws Exception {
        registSource(let, LET_ID, "s1", false);
        registSource(let, LET_ID, "s2", false);
        let.unregist(SOURCE_TYPE, "s1");
        assertEquals(Collections.singleton("s2"), listedSourceIds());
        let.regist(source("s1", LET_ID));
        // The list form of unregist removes both sources, including s1, which has just been
        // registered again.
        let.unregist(SOURCE_TYPE, Arrays.asList("s1", "s2"));
        assertTrue(listedSourceIds().isEmpty());

        registSource(let, LET_ID, "busy", true);
        dispatcher.dispatchJob(job("job-busy"));
        listener.awaitTask("job-busy", RunningState.RUNNING);
        // A busy source is kept: unregistering it while its task runs leaves it listed.
        let.unregist(SOURCE_TYPE, "busy");
        assertEquals(Collections.singleton("busy"), listedSourceIds());
    }

    @Test
    void leavingLetTakesItsSourcesAndFailsItsRunningTask() throws Exception {
        registSource(let, LET_ID, "s1", true);
        dispatcher.dispatchJob(job("job-1"));
        listener.awaitTask("job-1", RunningState.RUNNING);
        // Removing the whole let fails the task running on s1, reports s1 as that task's source,
        // and leaves no tasks tracked for the job.
        let.unregistByLetId(LET_ID);
        GeeTaskEvent failure = listener.awaitTask("job-1", RunningState.FAILURE);
        assertEquals("s1", failure.getGeeSourceId());
        assertTrue(listedSourceIds().isEmpty());
        assertNull(dispatcher.listTasksByJobId("job-1"));

        WangeeLet closing = openLet("let-2", letConfiguration(port));
        registSource(closing, "let-2", "s2", false);
        assertNotNull(findSource("s2"));
        // Closing a let also removes its sources, but not at once, so the test polls.
        closing.close();
        awaitTrue("the closed let's source to leave", () -> listedSourceIds().isEmpty());
    }

    /**
     * Built from getGeeSourcesByJobType, so only sources usable by the test job type are counted.
     */
    protected Set<String> listedSourceIds() {
        Set<String> ids = new HashSet<String>();
        for (GeeSource source : dispatcher.getGeeSourcesByJobType(JOB_TYPE)) {
            ids.add(source.getSourceId());
        }
        return ids;
    }

    /**
     * Linear search that returns null when no listed source has that id.
     */
    protected GeeSource findSource(String sourceId) {
        for (GeeSource source : dispatcher.getGeeSourcesByJobType(JOB_TYPE)) {
            if (source.getSourceId().equals(sourceId)) {
                return source;
            }
        }
        return null;
    }
}
