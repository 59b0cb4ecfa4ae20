/*
 * Carries a grouping level, a node and a thread state, fixed at construction, and when run hands
 * all three to the owner's selection panel through setNodeInfo, which refreshes its labels.
 */
package com.zendeno.frontend.callgraph;

import com.zendeno.core.comm.command.GroupingType;
import com.zendeno.core.comm.command.ThreadState;

class AggregationUpdateTask implements Runnable {

    final GroupingType aggregationLevel;
    final Object node;
    final ThreadState status;
    final CallGraphView owner;

    AggregationUpdateTask(CallGraphView owner, GroupingType aggregationLevel, Object node, ThreadState status) {
        this.owner = owner;
        this.aggregationLevel = aggregationLevel;
        this.node = node;
        this.status = status;
    }

    @Override
    public void run() {
        owner.selectionPanel.setNodeInfo(aggregationLevel, node, status);
    }

}
