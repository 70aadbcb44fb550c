/*
 * Serializable mutable bean behind the read-only contract, filled through plain setters. Getters
 * return the stored references directly, so callers share the same tags map and the same quota and
 * load objects with this instance.
 */
package org.gardavan.wangee.let;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class GeneralGeeLet implements GeeLet, Serializable {
	protected String letId;
	protected GeeQuota geeQuota;

	/**
	 * Starts as an empty map, so getTags is non-null until setTags replaces it, possibly with
	 * null.
	 */
	protected Map<String, String[]> tags = new HashMap<String, String[]>();
	protected GeeLoad geeLoad;

	@Override
	public String getLetId() {
		return letId;
	}

	public void setLetId(String letId) {
		this.letId = letId;
	}

	@Override
	public GeeQuota getGeeQuota() {
		return geeQuota;
	}

	public void setGeeQuota(GeeQuota geeQuota) {
		this.geeQuota = geeQuota;
	}

	@Override
	public Map<String, String[]> getTags() {
		return tags;
	}

	public void setTags(Map<String, String[]> tags) {
		this.tags = tags;
	}

	@Override
	public GeeLoad getGeeLoad() {
		return geeLoad;
	}

	public void setGeeLoad(GeeLoad geeLoad) {
		this.geeLoad = geeLoad;
	}
}
