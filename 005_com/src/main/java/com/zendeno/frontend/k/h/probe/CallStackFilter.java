/*
 * Call tree variant of the path filter: events are matched from the front of the reversed frame
 * list, cost items are compared with the event descriptor, and the column title shows whether the
 * selected path ends at a payload node.
 */
package com.zendeno.frontend.k.h.probe;

import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.connectionleaks.view.ProbeEventsView;
import com.zendeno.frontend.filter.Filter;
import com.zendeno.frontend.calltree.legend.CostItem;
import com.zendeno.frontend.calltree.legend.ProfileRecord;

import java.util.List;

import javax.swing.tree.TreePath;

public class CallStackFilter extends AbstractTreePathFilter {
    public static final String TYPE_NAME = "callStack";

    public CallStackFilter(TreePath treePath, ProbeEventsView view) {
        super(treePath, view);
    }

    @Override
    public boolean isEquivalent(Filter<ProbeEvent> filter) {
        // Any two call stack filters count as equivalent, whatever paths they hold.
        return filter instanceof CallStackFilter;
    }

    @Override
    public String columnTitle() {
        List<ProfileRecord> nodes = getNodes();
        // The payload label is chosen when the last node of the path is a CostItem.
        if (nodes.get(nodes.size() - 1) instanceof CostItem) {
            return ProbeMessages.getString("selected.call.stack.with.payload.label");
        } else {
            return ProbeMessages.getString("selected.call.stack.label");
        }
    }

    @Override
    public String expressionText() {
        return TYPE_NAME;
    }

    @Override
    protected boolean isHotSpot() {
        return false;
    }
}
