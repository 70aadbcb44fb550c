package org.gardavan.wangee.support;

import java.util.Arrays;

import org.gardavan.wangee.gs.AllocatableGeeSource;
import org.gardavan.wangee.gs.GeeSourceSelector;
import org.gardavan.wangee.job.GeeTask;

/**
 * A caller's selector: a task tagged "source" runs only on the sources that the tag names.
 */
public class PinnedSourceSelector implements GeeSourceSelector {
    public static final String TAG = "source";

    @Override
    public boolean select(GeeTask geeTask, AllocatableGeeSource geeSource) {
        String[] pinned = geeTask.getTags().get(TAG);
        // An untagged task may run on any source; a tag whose names include none of the sources
        // matches none.
        return pinned == null || Arrays.asList(pinned).contains(geeSource.getSourceId());
    }
}
