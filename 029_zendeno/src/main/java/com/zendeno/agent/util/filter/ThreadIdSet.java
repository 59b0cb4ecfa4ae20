package com.zendeno.agent.util.filter;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

/**
 * Accepts the ids it was built from; built without ids it accepts every id.
 */
public class ThreadIdSet implements ThreadIdPredicate {

    private final LongOpenHashSet ids;

    public ThreadIdSet() {
        this.ids = null;
    }

    public ThreadIdSet(long[] ids) {
        this.ids = new LongOpenHashSet(ids);
    }

    @Override
    public boolean test(long id) {
        return ids == null || ids.contains(id);
    }
}
