package org.gardavan.wangee.support;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.gardavan.wangee.rs.ResourceManagmentService;

/**
 * Keeps each request for more sources as "sourceType:propsFile".
 */
public class RecordingResourceManagmentService implements ResourceManagmentService {
    public static final BlockingQueue<String> REQUESTS = new LinkedBlockingQueue<String>();

    public RecordingResourceManagmentService(List<String> propFiles) {
    }

    @Override
    public void alloc(String sourceType, String propsFile) {
        REQUESTS.add(sourceType + ":" + propsFile);
    }
}
