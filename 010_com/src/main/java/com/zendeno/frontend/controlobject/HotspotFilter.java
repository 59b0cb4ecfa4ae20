/*
 * Filters probe events by the hot spot nodes the user selected, using the backtrace matching of
 * SelectionFilter. A flag tells a selection taken from a multiple-selection view apart from a
 * single selection. The flag decides whether two such filters are equivalent, and together with
 * the number of paths and their last nodes it picks the display label.
 */
package com.zendeno.frontend.controlobject;

import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.agent.probe.structures.MetricStructure;
import com.zendeno.frontend.base.views.payload.PayloadNode;
import com.zendeno.frontend.base.views.table.nested.filter.Filter;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.views.probe.hotspot.ProbeModel;
import com.zendeno.frontend.views.probe.nodes.HotspotNode;

import java.util.Collections;
import java.util.List;

import javax.swing.tree.TreePath;

public class HotspotFilter extends SelectionFilter {

    public static final String TYPE_NAME = "hotspot";

    /**
     * Has no selection paths and no metric, so it has no thread filter, and
     * SelectionFilter.accepts returns true for every event before it ever uses the null view.
     */
    public static final HotspotFilter EMPTY = new HotspotFilter(Collections.emptyList(), null, false, null, null);

    private boolean multiple;

    public HotspotFilter(List<TreePath> selectionPaths, ProbeModel probeView, boolean multiple,
            MetricStructure metric,
            Runnable activationHandler) {
        super(selectionPaths, probeView, metric, activationHandler);
        this.multiple = multiple;
    }

    /**
     * Returns whether the filter is the same as another filter.
     *
     * @param    f - the other filter.
     *
     * @return  true - if the filter is the same as another filter.
     */

    @Override
    public boolean isEquivalent(Filter<ProbeEvent> f) {
        // Only the flag is compared. Two hot spot filters with different selected paths but the
        // same flag count as equivalent.
        return f instanceof HotspotFilter cf && cf.multiple == multiple;
    }

    /**
     * Returns a user-understandable name for the type of filter.
     *
     * @return    a user-understandable name for the filter.
     */

    @Override
    public String getDisplayName() {
        List<List<PayloadNode>> pathGroups = getPathGroups();
        boolean multipleSelections = pathGroups.size() > 1;
        // The first branch applies when at least one path ends in a HotspotNode that has a
        // backtrace. Every other case, including paths ending in other node types, takes the "with
        // backtrace" labels. With two paths and multiple false, for example, the first branch
        // yields "selected.hot.spots.label".
        if (pathGroups.stream().anyMatch(
                pathList -> pathList.getLast() instanceof HotspotNode hotspotNode && hotspotNode.hasBacktrace())) {
            if (multiple) {
                return multipleSelections ? ProbeMessages.getString("hot.spot.selections.label") :
                        ProbeMessages.getString("hot.spot.selection.label");
            }
            else {
                return multipleSelections ? ProbeMessages.getString("selected.hot.spots.label") :
                        ProbeMessages.getString("selected.hot.spot.label");
            }
        }
        else {
            if (multiple) {
                return multipleSelections ? ProbeMessages.getString("hot.spot.selection.with.backtraces.label") :
                        ProbeMessages.getString("hot.spot.selection.with.backtrace.label");
            }
            else {
                return multipleSelections ? ProbeMessages.getString("selected.hot.spot.with.backtraces.label") :
                        ProbeMessages.getString("selected.hot.spot.with.backtrace.label");
            }
        }
    }

    /**
     * Returns the type of the filter.
     *
     * @return    the name of the filter type
     */

    @Override
    public String getTypeName() {
        return TYPE_NAME;
    }

    @Override
    protected boolean requiresBacktrace() {
        // Routes matching through the backtrace branch of SelectionFilter, and makes accepts
        // reject events for which the tracker finds no frames.
        return true;
    }

}
