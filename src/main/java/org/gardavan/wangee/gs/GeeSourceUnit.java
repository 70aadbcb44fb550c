/*
 * Joins a GeeSource, which gives id, let id, type and tags, with the GeeLet it runs on, which
 * gives quota and load, and adds the pool's allocation flag and timing.
 */
package org.gardavan.wangee.gs;

import java.io.Serializable;
import java.util.Map;

import org.gardavan.wangee.let.GeeLet;
import org.gardavan.wangee.let.GeeLoad;
import org.gardavan.wangee.let.GeeQuota;

public class GeeSourceUnit implements AllocatableGeeSource, StrippedGeeSource, Serializable {
    protected GeeSource geeSource;
    protected GeeLet geeLet;
    protected boolean allocated = false;
    /**
     * allocatedTime is the start of the latest allocation in milliseconds; usedTime sums the
     * lengths of every finished allocation.
     */
    protected long allocatedTime = 0;
    protected long usedTime = 0;
    protected GeeTaskService geeTaskService;

    public GeeSourceUnit(GeeSource geeSource, GeeLet geeLet) {
        this.geeSource = geeSource;
        this.geeLet = geeLet;
    }

    public String getSourceId() {
        return geeSource.getSourceId();
    }

    public String getLetId() {
        return geeSource.getLetId();
    }

    public String getGsType() {
        return geeSource.getGsType();
    }

    public Map<String, Serializable> getTags() {
        return geeSource.getTags();
    }

    public GeeQuota getGeeQuota() {
        return geeLet.getGeeQuota();
    }

    public GeeLoad getGeeLoad() {
        return geeLet.getGeeLoad();
    }

    public boolean isAllocated() {
        return allocated;
    }

    /**
     * Setting the current value again does nothing, so time is neither counted twice nor
     * restarted. For example, allocated at 1000 and released at 1500 adds 500 to usedTime.
     */
    public void setAllocated(boolean allocated) {
        if (this.allocated == allocated) {
            return;
        }
        if (!allocated) {
            usedTime += (System.currentTimeMillis() - allocatedTime);
        } else {
            allocatedTime = System.currentTimeMillis();
        }
        this.allocated = allocated;
    }

    public long getAllocatedTime() {
        return allocatedTime;
    }

    public long getUsedTime() {
        return usedTime;
    }

    public GeeTaskService getGeeTaskService() {
        return geeTaskService;
    }

    public void setGeeTaskService(GeeTaskService geeTaskService) {
        this.geeTaskService = geeTaskService;
    }
}
