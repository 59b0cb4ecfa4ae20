/*
 * An InvocationTreeAction that already holds its call tree instead of loading one, so loadTree
 * just returns the stored node. copyWith builds a new instance from the superclass getters plus
 * the stored node and label. copy and createCopy both delegate to copyWith, so every copy carries
 * the same tree and label.
 */
package com.zendeno.frontend.graph;

import com.welneria.framework.gui.history.HistorySource;
import com.zendeno.agent.probe.descriptors.ProbeDescriptor2;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.comm.request.MergeConfig;
import com.zendeno.core.comm.request.SamplingParameter;
import com.zendeno.core.comm.message.ThreadStatus2;
import com.zendeno.core.heap2.CallTreeNode2;
import com.zendeno.core.heap2.FrameLocation;
import com.zendeno.frontend.ProfilingSession;
import com.zendeno.frontend.display.base.KeyedValue;
import com.zendeno.frontend.actions3.ActionSettings;
import com.zendeno.frontend.actions3.AnalysisView;
import com.zendeno.frontend.actions3.InvocationTreeAction;
import com.zendeno.frontend.actions3.TimeBasedNode;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.frontend.views.toolbar.freeze.CommonNameAction;

import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.tree.DefaultMutableTreeNode;

public class CallGraphNodeView extends InvocationTreeAction {

    /**
     * Tree returned by loadTree; it is final, and copyWith passes it on unchanged.
     */
    private final CallTreeNode2 descriptor;
    /**
     * Text that getLabel returns in place of the superclass label.
     */
    private final String label;

    public CallGraphNodeView(DefaultMutableTreeNode copy, ActionSettings settings, List<FrameLocation> filter, AggregationLevel dataType,
                             Set<Long> ids, ThreadStatus2 status, Object key, HistorySource dataModel, MergeConfig state,
                             CallTreeContext view, ProbeDescriptor2 probe, String title, KeyedValue source, CallTreeNode2 descriptor,
                             String label, CommonNameAction commonNameAction) {
        // This constructor has no parameters for three of the superclass arguments, so it passes
        // null, null and 0L for them.
        super(copy, settings, filter, dataType, ids, status, key, dataModel, state, view, probe, title, source, null, null, 0L, commonNameAction);
        this.descriptor = descriptor;
        this.label = label;
    }

    @Override
    public CallTreeNode2 loadTree(ProfilingSession session, Consumer<SamplingParameter<?>> onCreated) {
        // The session and the onCreated callback are ignored, so no sampling parameter is ever
        // reported to the callback.
        return descriptor;
    }

    @Override
    public InvocationTreeAction copyWith(DefaultMutableTreeNode copy, List<FrameLocation> filter, final HistorySource dataModel, ActionSettings settings) {
        // The caller's dataModel goes into the constructor's dataModel slot, and getDataModel()
        // fills the view slot.
        return new CallGraphNodeView(copy, settings, filter, getAggregation(), getIds(), getStatus(), getKey(), dataModel, getState(),
                getDataModel(), getProbe(), getTitle(), getSource(), descriptor, label, getCommonNameAction());
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public TimeBasedNode copy(DefaultMutableTreeNode copy, List filter, HistorySource dataModel, ActionSettings settings) {
        return copyWith(copy, filter, dataModel, settings);
    }

    @Override
    public AnalysisView createCopy(DefaultMutableTreeNode copy, List filter, HistorySource dataModel, ActionSettings settings) {
        return copyWith(copy, filter, dataModel, settings);
    }
}
