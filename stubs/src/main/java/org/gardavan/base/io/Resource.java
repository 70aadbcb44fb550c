/*
 * Stand-in for the outside library org.gardavan.base, which is not available here.
 */
package org.gardavan.base.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * A readable resource.
 */
public interface Resource {
    InputStream getInputStream() throws IOException;
}
