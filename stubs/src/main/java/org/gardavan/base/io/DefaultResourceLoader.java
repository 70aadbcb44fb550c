/*
 * Stand-in for the outside library org.gardavan.base, which is not available here.
 */
package org.gardavan.base.io;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.gardavan.lang.util.ClassLoaderUtils;

/**
 * A "classpath:" location is read from the class path, anything else as a file path; a missing
 * resource throws IOException when it is opened.
 */
public class DefaultResourceLoader implements ResourceLoader {
    public static final String CLASSPATH_PREFIX = "classpath:";

    @Override
    public Resource getResource(final String location) {
        return new Resource() {
            @Override
            public InputStream getInputStream() throws IOException {
                if (!location.startsWith(CLASSPATH_PREFIX)) {
                    return new FileInputStream(location);
                }
                String path = location.substring(CLASSPATH_PREFIX.length());
                if (path.startsWith("/")) {
                    path = path.substring(1);
                }
                InputStream in = ClassLoaderUtils.getDefaultClassLoader().getResourceAsStream(path);
                if (in == null) {
                    throw new IOException(String.format("The resource '%s' doesn't exist!", location));
                }
                return in;
            }
        };
    }
}
