/*
 * Keeps a pool of source units of one type, indexed by id in geeSourceMap, with the unallocated
 * units queued in availableSources. Units enter through regist and leave through unregist, which
 * only removes a unit that is not allocated, or through unregistByLetId, which removes it either
 * way. alloc takes a unit off the queue and release puts it back at the tail. When rmService is
 * non-null, allocation and scaleOut may ask it for one more unit on a background thread, and that
 * unit is expected to arrive later through regist. Public mutators lock the pool, while the worker
 * thread writes the volatile scale-out fields without the lock.
 */
package org.gardavan.wangee.gs;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.Validate;
import org.gardavan.wangee.exception.WangeeException;
import org.gardavan.wangee.job.GeeTask;
import org.gardavan.wangee.rs.ResourceManagmentService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeeSourcePool {
    protected Logger logger = LoggerFactory.getLogger(getClass());
    protected String sourceType;
    protected int minPoolSize = 0;
    protected int maxPoolSize = 0;
    protected double availableRatioLimit = 0;
    protected String propsFile;
    protected int scaleOutCycleTimeLimit = 0;
    protected ResourceManagmentService rmService;
    /**
     * True while a worker thread's request to rmService is running; asyncScaleOut sends nothing
     * more until the worker clears it.
     */
    protected volatile boolean scalingOut = false;
    /**
     * Set when a request is sent and cleared by regist; if it is still set at the next attempt,
     * that attempt is skipped instead.
     */
    protected volatile boolean waitingRegistation = false;
    /**
     * Compared in milliseconds with the current time by asyncScaleOut; the worker stores a time
     * scaleOutCycleTimeLimit*1000 ms after its request returns.
     */
    protected volatile long lastScaleOutRequestTime = 0;
    /**
     * Holds every registered unit, allocated or not; availableSources holds exactly the
     * unallocated ones, and each method here keeps the two in step.
     */
    protected Map<String, GeeSourceUnit> geeSourceMap = new HashMap<String, GeeSourceUnit>();
    protected List<GeeSourceUnit> availableSources = new LinkedList<GeeSourceUnit>();
    protected GeeSourceEventLister geeSourceEventLister;

    public GeeSourcePool(String sourceType, GeeSourceEventLister geeSourceEventLister) {
        Validate.notEmpty(sourceType, "sourceType is empty!");
        Validate.notNull(geeSourceEventLister, "geeSourceEventLister is null!");
        this.sourceType = sourceType;
        this.geeSourceEventLister = geeSourceEventLister;
    }

    /**
     * A duplicate id throws IllegalArgumentException and leaves the pool unchanged. A new unit
     * joins the tail of the available queue and clears waitingRegistation, so the next scale-out
     * attempt is not skipped.
     */
    public synchronized void regist(GeeSourceUnit geeSource) {
        AllocatableGeeSource old = geeSourceMap.get(geeSource.getSourceId());
        if (old != null) {
            throw new IllegalArgumentException(String.format("The gee source of '%s' has been existed!", geeSource.getSourceId()));
        }
        this.geeSourceMap.put(geeSource.getSourceId(), geeSource);
        this.availableSources.add(geeSource);
        this.waitingRegistation = false;
        this.geeSourceEventLister.onRegist(geeSource);
    }

    public synchronized GeeSourceUnit getGeeSourceUnit(String sourceId) {
        return this.geeSourceMap.get(sourceId);
    }

    public synchronized void update(String sourceId, Map<String, Serializable> tags) {
        GeeSourceUnit geeSourceUnit = this.geeSourceMap.get(sourceId);
        if (geeSourceUnit == null) {
            return;
        }
        // Clearing first means keys missing from the new map do not linger; an unknown id is
        // ignored.
        geeSourceUnit.getTags().clear();
        geeSourceUnit.getTags().putAll(tags);
    }

    /**
     * Allocated units are left untouched. An unallocated unit leaves both the available list and
     * geeSourceMap.
     */
    public synchronized void unregist(String sourceId) {
        GeeSourceUnit geeSource = this.geeSourceMap.get(sourceId);
        if (geeSource == null) {
            return;
        }
        if (geeSource.isAllocated()) {
            return;
        }
        this.availableSources.remove(geeSource);
        this.geeSourceMap.remove(sourceId);
        this.geeSourceEventLister.onUnregist(geeSource);
    }

    /**
     * Each id goes through the single-id rule, so allocated units in the list stay registered.
     */
    public synchronized void unregist(List<String> sourceIds) {
        for (String sourceId : sourceIds) {
            unregist(sourceId);
        }
    }

    /**
     * Units of the let are dropped from the map even when allocated, and the listener hears of
     * each of them, so the tasks running on them can be ended.
     */
    public synchronized void unregistByLetId(String letId) {
        List<GeeSourceUnit> geeSources = findAndRemoveGeeSourcesByLetId(letId);
        for (GeeSourceUnit geeSource : geeSources) {
            // Allocated units were never in the available queue, so for them this removal changes
            // nothing.
            this.availableSources.remove(geeSource);
            this.geeSourceEventLister.onUnregist(geeSource);
        }
    }

    /**
     * Removes through the iterator so the map can shrink while it is walked; it takes no lock
     * itself, and its caller holds the pool lock.
     */
    protected List<GeeSourceUnit> findAndRemoveGeeSourcesByLetId(String letId) {
        List<GeeSourceUnit> geeSources = new LinkedList<GeeSourceUnit>();
        Iterator<Map.Entry<String, GeeSourceUnit>> it = this.geeSourceMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, GeeSourceUnit> entry = it.next();
            if (entry.getValue().getLetId().equals(letId)) {
                geeSources.add(entry.getValue());
                it.remove();
            }
        }
        return geeSources;
    }

    /**
     * Only tops the pool up to minPoolSize.
     */
    public synchronized void scaleOut() {
        if (rmService == null) {
            return;
        }
        // Asks for one unit per call, for example with minPoolSize 3 and two units, so reaching
        // the minimum takes repeated calls that also pass asyncScaleOut's checks.
        if (geeSourceMap.size() < minPoolSize) {
            asyncScaleOut();
        }
    }

    /**
     * A null selector takes the oldest queued unit; either path returns null when no unit is
     * handed out.
     */
    public synchronized StrippedGeeSource alloc(GeeTask geeTask, GeeSourceSelector selector) {
        if (selector == null) {
            return allocWithoutSelector();
        }
        return allocWithSelector(geeTask, selector);
    }

    protected StrippedGeeSource allocWithoutSelector() {
        if (availableSources.size() > 0) {
            GeeSourceUnit geeSource = availableSources.remove(0);
            geeSource.setAllocated(true);
            if (rmService != null) {
                // The ratio is taken after removal and counts allocated units in the total: with
                // four units and one left available it is 0.25, so a limit of 0.3 asks for more.
                if (((double) availableSources.size() / (double) geeSourceMap.size()) < availableRatioLimit) {
                    asyncScaleOut();
                }
            }
            return geeSource;
        } else {
            if (rmService != null) {
                // With the queue empty, growth stops once the pool reaches maxPoolSize; at the
                // default of 0 nothing is requested here.
                if (geeSourceMap.size() < maxPoolSize) {
                    asyncScaleOut();
                }
            }
        }
        return null;
    }

    /**
     * Takes the first unit in queue order that the selector accepts; it can return null while
     * units are free, and the ratio check still runs.
     */
    protected StrippedGeeSource allocWithSelector(GeeTask geeTask, GeeSourceSelector selector) {
        if (availableSources.size() > 0) {
            GeeSourceUnit geeSource = null;
            GeeSourceUnit selected = null;
            Iterator<GeeSourceUnit> it = availableSources.iterator();
            while (it.hasNext()) {
                geeSource = it.next();
                if (selector.select(geeTask, geeSource)) {
                    selected = geeSource;
                    geeSource.setAllocated(true);
                    it.remove();
                    break;
                }
            }
            if (rmService != null) {
                if (((double) availableSources.size() / (double) geeSourceMap.size()) < availableRatioLimit) {
                    asyncScaleOut();
                }
            }
            return selected;
        } else {
            if (rmService != null) {
                if (geeSourceMap.size() < maxPoolSize) {
                    asyncScaleOut();
                }
            }
        }
        return null;
    }

    /**
     * Runs under the pool lock of its callers, so only one caller at a time can test and set the
     * flags.
     */
    protected void asyncScaleOut() {
        if (scalingOut) {
            return;
        }
        // With limit 30 and a worker that stored finish+30000, the difference stays at most 30
        // until 30030 ms after the request returned; the initial 0 lets the first request through.
        if (System.currentTimeMillis() - lastScaleOutRequestTime <= scaleOutCycleTimeLimit) {
            return;
        }
        // the previous request has not been answered by a registration; skip one cycle
        if (waitingRegistation) {
            waitingRegistation = false;
            // Moves the window forward by the limit times 1000 ms, and the cleared flag lets the
            // attempt after that go ahead.
            lastScaleOutRequestTime += scaleOutCycleTimeLimit * 1000;
            return;
        }
        // Both flags are set before the thread starts, so later callers see them at once.
        scalingOut = true;
        waitingRegistation = true;
        new Thread(new Runnable() {

            public void run() {
                try {
                    // Runs outside the pool lock and does not add the unit; the new unit comes
                    // back through regist.
                    rmService.alloc(sourceType, propsFile);
                    // Only a successful request moves the window. After a failure
                    // waitingRegistation stays set, so the next attempt is skipped once and pushes
                    // the window.
                    lastScaleOutRequestTime = System.currentTimeMillis() + scaleOutCycleTimeLimit * 1000;
                } catch (WangeeException e) {
                    logger.error("alloc gee source failed!", e);
                } finally {
                    // A failed request ends too, so later requests are not blocked.
                    scalingOut = false;
                }
            }
        }).start();
    }

    /**
     * Hands back a unit only if it is still allocated, and changes neither its state nor its
     * timing.
     */
    public synchronized GeeSourceUnit realloc(String sourceId) {
        GeeSourceUnit geeSource = this.geeSourceMap.get(sourceId);
        if (geeSource == null) {
            return null;
        }
        if (!geeSource.isAllocated()) {
            logger.warn(String.format("Invalid allocated state of gee source '%s'", sourceId));
            return null;
        }
        return geeSource;
    }

    /**
     * Unknown ids are ignored and free ones only logged, so a second release cannot queue a unit
     * twice. setAllocated(false) adds the elapsed time to usedTime, and the unit joins the tail,
     * so units without a selector are used in turn.
     */
    public synchronized void release(String sourceId) {
        GeeSourceUnit geeSource = this.geeSourceMap.get(sourceId);
        if (geeSource == null) {
            return;
        }
        if (!geeSource.isAllocated()) {
            logger.warn(String.format("Invalid allocated state of gee source '%s'", sourceId));
            return;
        }
        geeSource.setAllocated(false);
        this.availableSources.add(geeSource);
    }

    public synchronized void release(List<String> sourceIds) {
        for (String sourceId : sourceIds) {
            release(sourceId);
        }
    }

    /**
     * Tells the listener nothing and keeps lastScaleOutRequestTime; a worker already running may
     * still reach rmService.
     */
    public synchronized void clear() {
        scalingOut = false;
        waitingRegistation = false;
        geeSourceMap.clear();
        availableSources.clear();
    }

    public String getSourceType() {
        return sourceType;
    }

    public int getMinPoolSize() {
        return minPoolSize;
    }

    public void setMinPoolSize(int minPoolSize) {
        this.minPoolSize = minPoolSize;
    }

    public int getMaxPoolSize() {
        return maxPoolSize;
    }

    public void setMaxPoolSize(int maxPoolSize) {
        this.maxPoolSize = maxPoolSize;
    }

    public double getAvailableRatioLimit() {
        return availableRatioLimit;
    }

    public void setAvailableRatioLimit(double availableRatioLimit) {
        this.availableRatioLimit = availableRatioLimit;
    }

    public String getPropsFile() {
        return propsFile;
    }

    public void setPropsFile(String propsFile) {
        this.propsFile = propsFile;
    }

    public int getScaleOutCycleTimeLimit() {
        return scaleOutCycleTimeLimit;
    }

    public void setScaleOutCycleTimeLimit(int scaleOutCycleTimeLimit) {
        this.scaleOutCycleTimeLimit = scaleOutCycleTimeLimit;
    }

    public long getLastScaleOutRequestTime() {
        return lastScaleOutRequestTime;
    }

    /**
     * Counts allocated and free units alike.
     */
    public int getPoolSize() {
        return geeSourceMap.size();
    }

    public int getAvailableGeeSourceSize() {
        return availableSources.size();
    }
}
