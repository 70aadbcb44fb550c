package org.gardavan.wangee.core;

import java.util.Comparator;

/**
 * Orders unready jobs by their start range time, earliest first.
 */
public class DispatchableJobStartTimeComparator implements Comparator<DispatchableJob> {

    @Override
    public int compare(DispatchableJob o1, DispatchableJob o2) {
        // o1's start range time must be non-null, because compareTo is called on it.
        return o1.getGeeJob().getStartRangeTime()
                .compareTo(o2.getGeeJob().getStartRangeTime());
    }
}
