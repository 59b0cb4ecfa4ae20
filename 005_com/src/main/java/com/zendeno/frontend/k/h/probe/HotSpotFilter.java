/*
 * Hot spot variant of the path filter: events are matched from the back of the reversed frame
 * list, with the first two path levels checked against the probe name and the operations label.
 */
package com.zendeno.frontend.k.h.probe;

import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.connectionleaks.view.ProbeEventsView;
import com.zendeno.frontend.filter.Filter;

import javax.swing.tree.TreePath;

public class HotSpotFilter extends AbstractTreePathFilter {
    public static final String TYPE_NAME = "hotspot";

    public HotSpotFilter(TreePath treePath, ProbeEventsView view) {
        super(treePath, view);
    }

    @Override
    public boolean isEquivalent(Filter<ProbeEvent> filter) {
        // Any two hot spot filters count as equivalent, whatever paths they hold.
        return filter instanceof HotSpotFilter;
    }

    @Override
    public String columnTitle() {
        // More than one node means a back trace below the hot spot was selected.
        if (getNodes().size() > 1) {
            return ProbeMessages.getString("selected.hot.spot.with.backtrace.label");
        } else {
            return ProbeMessages.getString("selected.hot.spot.label");
        }
    }

    @Override
    public String expressionText() {
        return TYPE_NAME;
    }

    @Override
    protected boolean isHotSpot() {
        return true;
    }
}
