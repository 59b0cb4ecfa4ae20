package com.zendeno.frontend.controlobject;

import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.agent.probe.structures.MetricStructure;
import com.zendeno.frontend.calltree.payload.AbstractPayloadNode;
import com.zendeno.frontend.base.views.payload.PayloadNode;
import com.zendeno.frontend.base.views.table.nested.filter.Filter;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.views.probe.hotspot.ProbeModel;

import java.util.Collections;
import java.util.List;

import javax.swing.tree.TreePath;

/**
 * A CallStackFilter accepts probe events where the selected call tree node or any of its descendants
 * was part of the call stack.
 */

public class CallStackFilter extends SelectionFilter {

    /**
     * Type identifier returned by getTypeName.
     */
    public static final String TYPE_NAME = "callStack";

    /**
     * Placeholder with no paths and no view; it passes the base check without paths and takes no
     * thread filter, since the metric is null.
     */
    public static final CallStackFilter EMPTY = new CallStackFilter(Collections.emptyList(), null, false, null, null);

    private boolean multiple;

    /**
     * Constructs a call stack filter.
     *
     * @param    tp         the tree path specifying the selected call tree node.
     * @param    probeView  the corresponding probe view.
     */

    public CallStackFilter(TreePath tp, boolean multiple, ProbeModel probeView, MetricStructure metric,
            Runnable activationHandler) {
        this(Collections.singletonList(tp), probeView, multiple, metric, activationHandler);
    }

    public CallStackFilter(List<TreePath> selectionPaths, ProbeModel probeView, boolean multiple,
            MetricStructure metric, Runnable activationHandler) {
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
        // Paths are not compared: any call stack filter with the same multiple flag counts as the
        // same.
        return f instanceof CallStackFilter cf && cf.multiple == multiple;
    }

    /**
     * Returns a user-understandable name for the type of filter.
     *
     * @return    a user-understandable name for the filter.
     */
    
    @Override
    public String getDisplayName() {
        List<List<PayloadNode>> pathGroups = getPathGroups();
        boolean multiplePaths = pathGroups.size() > 1;
        // The payload labels are chosen when any selected path ends in a payload node.
        if (pathGroups.stream().anyMatch(pathList -> pathList.getLast() instanceof AbstractPayloadNode)) {
            if (multiple) {
                return multiplePaths ? ProbeMessages.getString("call.tree.selections.with.payload.label") :
                        ProbeMessages.getString("call.tree.selection.with.payload.label");
            }
            else {
                return multiplePaths ? ProbeMessages.getString("selected.call.stacks.with.payload.label") :
                        ProbeMessages.getString("selected.call.stack.with.payload.label");
            }
        }
        else {
            if (multiple) {
                return multiplePaths ? ProbeMessages.getString("call.tree.selections.label") :
                        ProbeMessages.getString("call.tree.selection.label");
            }
            else {
                return multiplePaths ? ProbeMessages.getString("selected.call.stacks.label") :
                        ProbeMessages.getString("selected.call.stack.label");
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

    /**
     * Call stack paths are matched from the outermost frame, and an empty tracked stack is not
     * rejected up front.
     */
    @Override
    protected boolean requiresBacktrace() {
        return false;
    }

}
