/*
 * Extends the read-only contract with source handling: registering an executable source under a
 * task service class, unregistering by source id with a boolean result, updating a source, and
 * looking up an object by service class.
 */
package org.gardavan.wangee.let;

import org.gardavan.wangee.exception.WangeeException;
import org.gardavan.wangee.gs.ExecutableGeeSource;
import org.gardavan.wangee.gs.GeeSource;
import org.gardavan.wangee.gs.GeeTaskService;

public interface GeeLetGate extends GeeLet {
	void registGeeSource(Class<? extends GeeTaskService> taskServiceClass, ExecutableGeeSource geeSource)
			throws WangeeException;

	boolean unregistGeeSource(String sourceId) throws WangeeException;

	void updateGeeSource(GeeSource geeSource);

	Object lookup(Class<?> taskServiceClass) throws WangeeException;
}
