package org.gardavan.wangee.support;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.gardavan.wangee.exception.WangeeException;
import org.gardavan.wangee.rs.ResourceManagmentService;

/**
 * Keeps each request for more sources as "sourceType:propsFile"; while failures is above 0, a
 * request is kept and then fails.
 */
public class RecordingResourceManagmentService implements ResourceManagmentService {
    /**
     * Static, so it is shared by every instance and every test; entries stay until a test clears
     * them.
     */
    public static final BlockingQueue<String> REQUESTS = new LinkedBlockingQueue<String>();

    /**
     * Static and set by a test; each failing request uses up one.
     */
    public static volatile int failures = 0;

    public RecordingResourceManagmentService(List<String> propFiles) {
    }

    @Override
    public void alloc(String sourceType, String propsFile) throws WangeeException {
        REQUESTS.add(sourceType + ":" + propsFile);
        if (failures > 0) {
            --failures;
            throw new WangeeException("no machine to be had");
        }
    }
}
