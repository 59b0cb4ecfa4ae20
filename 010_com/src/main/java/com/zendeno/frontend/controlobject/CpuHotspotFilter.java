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

/**
 * Filter for CPU hot spot selections; paths are read as backtraces.
 */
public class CpuHotspotFilter extends SelectionFilter {

    public static final String TYPE_NAME = "cpuHotspot";

    /**
     * Placeholder with no paths, view or metric.
     */
    public static final CpuHotspotFilter EMPTY = new CpuHotspotFilter(Collections.emptyList(), null, null, null);

    public CpuHotspotFilter(List<TreePath> selectionPaths, ProbeModel probeView, MetricStructure metric,
            Runnable activationHandler) {
        super(selectionPaths, probeView, metric, activationHandler);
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
        // Any two CPU hot spot filters count as the same, whatever their selected paths.
        return f instanceof CpuHotspotFilter;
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
        // Picks labels by whether any selected path ends in a hot spot node that has a backtrace.
        if (pathGroups.stream().anyMatch(
                pathList -> pathList.getLast() instanceof HotspotNode hotspotNode && hotspotNode.hasBacktrace())) {
            return multipleSelections ? ProbeMessages.getString("selected.cpu.hot.spots.label") :
                    ProbeMessages.getString("selected.cpu.hot.spot.label");
        }
        else {
            return multipleSelections ? ProbeMessages.getString("selected.cpu.hot.spot.with.backtraces.label") :
                    ProbeMessages.getString("selected.cpu.hot.spot.with.backtrace.label");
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

    /**
     * Events without a tracked stack are rejected.
     */
    @Override
    protected boolean requiresBacktrace() {
        return true;
    }

}
