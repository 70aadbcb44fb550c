/*
 * Tests a let on its own: a configuration without yee props is refused, the quota monitor turns
 * network counters into a bandwidth load, and opening against a superior without let management
 * fails and drops the connection. The traffic test drives real loopback sockets, the rate test
 * swaps in counters built from the clock, and the last test watches a yee server gate's break
 * listener.
 */
package org.gardavan.wangee.let;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.gardavan.footstone.os.SystemInfo;
import org.gardavan.wangee.conf.GeeLetConfiguration;
import org.gardavan.wangee.support.WangeeTestBase;
import org.gardavan.yee.channel.YeeConnectionListener;
import org.gardavan.yee.channel.YeeServerChannel;
import org.gardavan.yee.rpc.server.YeeServerServiceGate;
import org.junit.jupiter.api.Test;

class WangeeLetTest {

    @Test
    void emptyYeePropsAreRefused() {
        // A fresh GeeLetConfiguration has no yee props set, so the constructor itself must throw.
        assertThrows(IllegalArgumentException.class, () -> new WangeeLet("let-1", new GeeLetConfiguration()));
    }

    @Test
    void heartbeatPayloadCarriesAFreshLoad() throws Exception {
        QuotaMonitor monitor = new QuotaMonitor(100, true);
        monitor.setIpAddress("127.0.0.1");
        // First sample, taken before any traffic, so the payload read afterwards has traffic to
        // count.
        monitor.getGeeLoad();
        // 4 MB over loopback between the samples
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
             Socket accepted = server.accept()) {
            OutputStream out = client.getOutputStream();
            InputStream in = accepted.getInputStream();
            byte[] chunk = new byte[64 * 1024];
            // 64 chunks of 64 KB make the 4 MB; each chunk is read back before the next write,
            // since one thread both writes and reads and would block once the socket buffers
            // filled.
            for (int i = 0; i < 64; ++i) {
                out.write(chunk);
                int read = 0;
                // A read may return fewer bytes than asked, so it loops until the whole chunk has
                // arrived.
                while (read < chunk.length) {
                    read += in.read(chunk, read, chunk.length - read);
                }
            }
        }
        assertTrue(GeneralGeeLoad.fromBytes(monitor.getPayload()).getBandwidthLoad() > 0);
    }

    /**
     * Traffic at a steady 131,072 bytes a millisecond, 1000 after the shift by 20 bits each second,
     * reads as the same load whatever the gap between two reads.
     */
    @Test
    void bandwidthLoadIsARateWhateverTheGapBetweenReads() throws Exception {
        QuotaMonitor monitor = new QuotaMonitor(100, true);
        // Received bytes follow the clock and sent bytes stay 0, so the counter rises in step with
        // elapsed time only.
        monitor.systemInfo = new SystemInfo() {
            @Override
            public long getNetIORec(String ip) {
                return System.currentTimeMillis() * 131072;
            }

            @Override
            public long getNetIOSend(String ip) {
                return 0;
            }
        };
        monitor.setIpAddress("127.0.0.1");
        monitor.getGeeLoad();
        // Gaps of 300 and 900 ms carry 39,321,600 and 117,964,800 bytes; a plain difference would
        // differ threefold, so only a rate per unit of time gives 1.0 within 0.1 for both.
        for (long gap : new long[]{300, 900}) {
            Thread.sleep(gap);
            assertEquals(1.0, monitor.getGeeLoad().getBandwidthLoad(), 0.1);
        }
    }

    /**
     * A superior that serves no let management: registering the let fails after its connection is
     * up, and the failed open closes that connection.
     */
    @Test
    void failedOpenClosesItsConnection() throws Exception {
        int port = WangeeTestBase.freePort();
        Properties props = new Properties();
        props.setProperty("yee.server.address", "127.0.0.1:" + port);
        YeeServerServiceGate superior = new YeeServerServiceGate(new YeeServerChannel("superior", props), props);
        final CountDownLatch breaked = new CountDownLatch(1);
        superior.setConnectionListener(new YeeConnectionListener() {
            @Override
            public void onConnected(String sourceId) {
            }

            @Override
            public void onBreaked(String sourceId) {
                breaked.countDown();
            }
        });
        superior.open();
        try {
            WangeeLet let = new WangeeLet("let-1", WangeeTestBase.letConfiguration(port));
            assertThrows(IllegalStateException.class, let::open);
            // The break shows the failed open tore its connection down; 10 s bounds the wait.
            assertTrue(breaked.await(10, TimeUnit.SECONDS));
        } finally {
            // Closing in finally frees the port even when an assertion fails.
            superior.close();
        }
    }
}
