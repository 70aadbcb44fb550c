package org.gardavan.wangee.let;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.gardavan.wangee.conf.GeeLetConfiguration;
import org.junit.jupiter.api.Test;

class WangeeLetTest {

    @Test
    void emptyYeePropsAreRefused() {
        assertThrows(IllegalArgumentException.class, () -> new WangeeLet("let-1", new GeeLetConfiguration()));
    }

    @Test
    void heartbeatPayloadCarriesAFreshLoad() throws Exception {
        QuotaMonitor monitor = new QuotaMonitor(100, true);
        monitor.setIpAddress("127.0.0.1");
        monitor.getGeeLoad();
        // 4 MB over loopback between the samples
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
             Socket accepted = server.accept()) {
            OutputStream out = client.getOutputStream();
            InputStream in = accepted.getInputStream();
            byte[] chunk = new byte[64 * 1024];
            for (int i = 0; i < 64; ++i) {
                out.write(chunk);
                int read = 0;
                while (read < chunk.length) {
                    read += in.read(chunk, read, chunk.length - read);
                }
            }
        }
        assertTrue(GeneralGeeLoad.fromBytes(monitor.getPayload()).getBandwidthLoad() > 0);
    }
}
