/*
 * Builds a ResourceManagmentService from a class name at run time, loading the class through the
 * default class loader and constructing it reflectively with the property file list.
 */
package org.gardavan.wangee.rs;

import java.lang.reflect.Constructor;
import java.util.List;

import org.gardavan.lang.util.ClassLoaderUtils;
import org.gardavan.wangee.exception.WangeeException;

public abstract class RmsFactory
{
    public static ResourceManagmentService createResourceManagmentService(
            String rmsClazz, List<String> propFiles) throws WangeeException
    {
        try
        {
            Class<?> clazz = ClassLoaderUtils.getDefaultClassLoader().loadClass(
                    rmsClazz);
            // the service class needs a public constructor taking the property file list
            Constructor<?> cnst = clazz.getConstructor(List.class);
            // The cast fails if the loaded class does not implement ResourceManagmentService.
            return (ResourceManagmentService) cnst.newInstance(propFiles);
        }
        catch (Exception e)
        {
            // Any failure from loading, constructor lookup, construction or the cast is rethrown
            // as one WangeeException that keeps the cause.
            throw new WangeeException(
                    "Create resource managment service failed!", e);
        }
    }
}
