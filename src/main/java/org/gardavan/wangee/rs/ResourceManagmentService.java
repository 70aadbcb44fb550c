package org.gardavan.wangee.rs;

import org.gardavan.wangee.exception.WangeeException;

public interface ResourceManagmentService
{
    /**
     * Asks for more gee sources of the given source type, handing on the pool's properties file;
     * any failure is reported as a WangeeException.
     */
    void alloc(String sourceType,String propsFile) throws WangeeException;
}
