package org.gardavan.wangee.core;

import java.util.Comparator;

/**
 * Orders queued tasks so that the highest priority is polled first; JobPriority is declared from
 * lowest to highest.
 */
public class TrackableGeeTaskPriorityComparator implements Comparator<TrackableGeeTask> {

    @Override
    public int compare(TrackableGeeTask o1, TrackableGeeTask o2) {
        // o2 is compared to o1, which reverses the enum order and gives descending priority.
        return o2.getGeeTask().getPriority()
                .compareTo(o1.getGeeTask().getPriority());
    }
}
