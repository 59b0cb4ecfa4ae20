/*
 * Allocation data source whose delegate is an AllocationListView created with the current
 * aggregation level and this provider.
 */
package com.zendeno.frontend.allocation2;

import com.zendeno.frontend.views2.MemoryView;

public class AllocationListProvider extends AllocationView {
    public AllocationListProvider(MemoryView host) {
        super(host);
    }

    @Override
    protected AllocationView2 createDelegate() {
        return new AllocationListView(getAggregationLevel(), this);
    }
}
