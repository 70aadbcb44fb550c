/*
 * Stand-in for a resource management service, which provisions the machines that new gee sources
 * run on and is not rebuilt here: it only logs each request. Name it in gsmConfiguration.rmsClazz
 * as org.gardavan.rms.LoggingResourceManagmentService.
 */
package org.gardavan.rms;

import java.util.List;

import org.gardavan.wangee.rs.ResourceManagmentService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs each request for more sources with its source type and properties file.
 */
public class LoggingResourceManagmentService implements ResourceManagmentService {
    protected static Logger logger = LoggerFactory.getLogger(LoggingResourceManagmentService.class);

    protected List<String> propFiles;

    public LoggingResourceManagmentService(List<String> propFiles) {
        this.propFiles = propFiles;
    }

    @Override
    public void alloc(String sourceType, String propsFile) {
        logger.info("More gee sources of type '{}' are asked for, with the properties file '{}'", sourceType, propsFile);
    }
}
