/*
 * Plain serializable record of a source's id, owning let id, type and tag map, used as a
 * standalone copy of any GeeSource.
 */
package org.gardavan.wangee.gs;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * GeeSource默认实现。说明：
 * 
 * 
 */
public class GeneralGeeSource implements GeeSource, Serializable {

	protected String sourceId;
	protected String letId;
	protected String gsType;
	protected Map<String, Serializable> tags = new HashMap<String, Serializable>();

	public GeneralGeeSource() {
	}

	/**
	 * Copies the three ids and every tag entry into this object's own map, so adding or removing
	 * tags on the copy leaves the original's map untouched; the tag values themselves are shared.
	 */
	public GeneralGeeSource(GeeSource geeSource) {
		this.sourceId = geeSource.getSourceId();
		this.letId = geeSource.getLetId();
		this.gsType = geeSource.getGsType();
		this.tags.putAll(geeSource.getTags());
	}

	public String getSourceId() {
		return sourceId;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public String getLetId() {
		return letId;
	}

	public void setLetId(String letId) {
		this.letId = letId;
	}

	public String getGsType() {
		return gsType;
	}

	public void setGsType(String gsType) {
		this.gsType = gsType;
	}

	public Map<String, Serializable> getTags() {
		return tags;
	}

	/**
	 * Replaces the map reference, so later changes to the caller's map show up here.
	 */
	public void setTags(Map<String, Serializable> tags) {
		this.tags = tags;
	}
}
