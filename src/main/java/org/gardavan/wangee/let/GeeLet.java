/*
 * Read-only contract exposing an identifier, a resource quota, string-array tags and the current
 * load.
 */
package org.gardavan.wangee.let;

import java.util.Map;

public interface GeeLet {
	String getLetId();

	GeeQuota getGeeQuota();

	Map<String, String[]> getTags();

	GeeLoad getGeeLoad();
}
