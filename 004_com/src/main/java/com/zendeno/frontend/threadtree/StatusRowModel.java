/*
 * Key for hidden nodes that adds a thread status to ObjectRefKey's aggregation level, so two keys
 * are equal only when the superclass says so and the statuses are the same instance.
 */
package com.zendeno.frontend.threadtree;

import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.comm.message.ThreadStatus2;
import com.zendeno.frontend.tree.hidden.ObjectRefKey;

public class StatusRowModel extends ObjectRefKey {

    private ThreadStatus2 threadStatus;
    
    public StatusRowModel(AggregationLevel aggregationLevel, ThreadStatus2 threadStatus) {
        super(aggregationLevel);
        this.threadStatus = threadStatus;
    }
    
    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) return false;
        StatusRowModel other = (StatusRowModel) o;
        if (threadStatus != other.threadStatus) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Mixes the superclass hash with the status hash using the factor 31, which matches equals
        // comparing both parts.
        return 31 * super.hashCode() + threadStatus.hashCode();
    }
}
