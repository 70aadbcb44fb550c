package org.gardavan.wangee.rs;

import org.gardavan.wangee.exception.WangeeException;

public interface ResourceManagmentService
{
    /**
     * Allocates resources for the given user and client address; any failure is reported as a
     * WangeeException.
     */
    void alloc(String user,String ip) throws WangeeException;
}
