/*
 * Count column of the call graph. Its title switches between invocations and events depending on
 * the thread status selection. It shows a node's count only when the recording type is
 * instrumentation.
 */
package com.zendeno.frontend.callgraph.columns;

import com.zendeno.core.calltree.request.MethodCallRecordingType;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.frontend.cpu.advanced.callgraph.CallGraphStates;
import com.zendeno.frontend.cpu.advanced.callgraph.GraphModel;
import com.zendeno.integrations.data.MethodNode;

public class ThreadAwareCountColumn extends AbstractGraphColumn {

    private CallGraphStates.StateModel listener;

    public ThreadAwareCountColumn(CallGraphStates.StateModel listener, GraphModel graphModel) {
        // Starts with an empty title, which updateHeaders replaces right after construction.
        super("", graphModel);
        // Must be assigned before updateHeaders runs, because updateHeaders reads it.
        this.listener = listener;
        updateHeaders();
    }

    @Override
    public Object getValue(MethodNode<MethodDescriptor2> node) {
        // The recording type is read on every call. Under any other type the value is null, for
        // example with sampling.
        if (((FrontendContext) getGraphModel().getView().getContext()).getOptions().getRecordingType() != MethodCallRecordingType.INSTRUMENTATION) {
            return null;
        } else {
            return node.getCount();
        }
    }

    @Override
    public ColumnType getType() {
        return ColumnType.INTEGER_NUMBER;
    }

    @Override
    public int getPreferredWidth() {
        return 70;
    }

    @Override
    protected int getResizeMode() {
        return 2;
    }

    @Override
    protected String getNotAvailableText() {
        return "n/a";
    }

    public void updateHeaders() {
        // Titles are set only here, so after the selection changes they stay stale until this
        // method is called again.
        if (listener.getThreadStatusSelection().isInvocations()) {
            setShortTitle(CpuMessages.getString("invocations.short.column"));
            setTitle(FrontendMessages.getMessage("invocations.column"));
        } else {
            setShortTitle(CpuMessages.getString("events.short.column"));
            setTitle(FrontendMessages.getMessage("events.column"));
        }
    }

}
