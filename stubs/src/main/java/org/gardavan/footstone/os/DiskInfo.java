/*
 * Stand-in for the outside library org.gardavan.footstone, which is not available here.
 */
package org.gardavan.footstone.os;

/**
 * Disk totals over the machine's file stores.
 */
public class DiskInfo {
    protected long total;

    protected long usable;

    public DiskInfo(long total, long usable) {
        this.total = total;
        this.usable = usable;
    }

    /**
     * Total size in bytes.
     */
    public long getTotal() {
        return total;
    }

    public long getUsable() {
        return usable;
    }
}
