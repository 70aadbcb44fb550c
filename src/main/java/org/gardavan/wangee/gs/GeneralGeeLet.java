/*
 * Holds one let's non-empty id, quota, load and tags, plus an index of the source ids on it
 * grouped by source type. Sources join and leave the index through synchronized methods.
 */
package org.gardavan.wangee.gs;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.Validate;
import org.gardavan.wangee.let.GeeLet;
import org.gardavan.wangee.let.GeeLoad;
import org.gardavan.wangee.let.GeeQuota;

public class GeneralGeeLet implements GeeLet, Serializable {
    protected String letId;
    protected GeeQuota geeQuota;
    /**
     * setTags ignores null, so this map is never null through the setter.
     */
    protected Map<String, String[]> tags = new HashMap<String, String[]>();
    protected GeeLoad geeLoad;
    /**
     * Maps a source type to its source ids; a set is created on first use and stays even when it
     * becomes empty.
     */
    protected Map<String, Set<String>> relatedGeeSourceMap = new HashMap<String, Set<String>>();

    public GeneralGeeLet(String letId) {
        Validate.notEmpty(letId, "letId is empty!");
        this.letId = letId;
    }

    public String getLetId() {
        return this.letId;
    }

    public GeeQuota getGeeQuota() {
        return geeQuota;
    }

    public void setGeeQuota(GeeQuota quota) {
        this.geeQuota = quota;
    }

    public Map<String, String[]> getTags() {
        return tags;
    }

    public void setTags(Map<String, String[]> tags) {
        if (tags == null) {
            return;
        }
        this.tags = tags;
    }

    public GeeLoad getGeeLoad() {
        return geeLoad;
    }

    public void setGeeLoad(GeeLoad geeLoad) {
        this.geeLoad = geeLoad;
    }

    /**
     * Returns the live map, which callers read without this object's lock.
     */
    public Map<String, Set<String>> getRelatedGeeSourceMap() {
        return relatedGeeSourceMap;
    }

    /**
     * Adding an id already present leaves the set unchanged.
     */
    public synchronized void addGeeSource(String sourceType, String sourceId) {
        Set<String> sourceIds = relatedGeeSourceMap.get(sourceType);
        if (sourceIds == null) {
            sourceIds = new HashSet<String>();
            relatedGeeSourceMap.put(sourceType, sourceIds);
        }
        sourceIds.add(sourceId);
    }

    /**
     * An unknown type or id is ignored, and an emptied set is kept.
     */
    public synchronized void removeGeeSource(String sourceType, String sourceId) {
        Set<String> sourceIds = this.relatedGeeSourceMap.get(sourceType);
        if (sourceIds == null) {
            return;
        }
        sourceIds.remove(sourceId);
    }
}
