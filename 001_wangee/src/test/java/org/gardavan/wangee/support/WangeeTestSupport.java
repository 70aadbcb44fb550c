package org.gardavan.wangee.support;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Scanner;

import org.gardavan.wangee.conf.GeeLetConfiguration;
import org.gardavan.wangee.core.WangeeDispatcher;
import org.gardavan.wangee.gs.GeneralGeeSource;
import org.gardavan.wangee.let.WangeeLet;

/**
 * Starts the program's parts as a caller joins them: a dispatcher from the shipped settings on a
 * free loopback port, and lets connected to it.
 */
public class WangeeTestSupport {
    public static final String JOB_TYPE = "general";

    public static final String SOURCE_TYPE = "worker";

    public static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * The shipped wangee.yaml with its port replaced, written to a file and loaded by path.
     */
    public static WangeeDispatcher startDispatcher(int port) throws Exception {
        String yaml;
        try (InputStream in = WangeeTestSupport.class.getResourceAsStream("/wangee.yaml");
             Scanner scanner = new Scanner(in, "UTF-8")) {
            yaml = scanner.useDelimiter("\\A").next();
        }
        File file = File.createTempFile("wangee", ".yaml");
        file.deleteOnExit();
        Files.write(file.toPath(), yaml.replaceAll("127\\.0\\.0\\.1:\\d+", "127.0.0.1:" + port)
                .getBytes(StandardCharsets.UTF_8));
        WangeeDispatcher dispatcher = new WangeeDispatcher(file.getPath());
        dispatcher.start();
        return dispatcher;
    }

    public static WangeeLet openLet(String letId, int port) throws Exception {
        GeeLetConfiguration configuration = new GeeLetConfiguration();
        configuration.setYeeProps(Collections.<String, Object>singletonMap("yee.server.address", "127.0.0.1:" + port));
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
}
