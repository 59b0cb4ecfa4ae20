package com.zendeno.core.stats;

import com.zendeno.core.graph.AbstractRouter;

/**
 * Gate for the created series: data from version 14 on passes, older data only when the owner is
 * enabled.
 */
class RecordedObjectFilter implements AbstractRouter {

    final RecordedObjectStatistic owner;

    RecordedObjectFilter(RecordedObjectStatistic owner) {
        this.owner = owner;
    }

    @Override
    public boolean accepts(int version) {
        // if loaded from old version, filter out unless enabled
        // if loaded from current version, allow
        return version >= 14 || owner.isEnabled();
    }
}
