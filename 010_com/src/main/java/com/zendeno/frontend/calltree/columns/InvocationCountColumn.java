/*
 * Shows each method node's count in a call-tree table. The column is titled as invocations or
 * events, depending on the metric in the shared settings. The constructor passes an empty title to
 * the base class and then calls updateTitles, which sets both the short title and the display name
 * from settings. Cells are null unless the frontend runs in instrumentation agent mode.
 */
package com.zendeno.frontend.calltree.columns;

import com.zendeno.core.config.agent.AgentMode;
import com.zendeno.core.model.TreeTarget;
import com.zendeno.frontend.Frontend;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.table.rows.ColumnType;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.frontend.views.cpu.callgraph.CallTreeTable;
import com.zendeno.frontend.views.cpu.callgraph.TreeColumnSettings.MetricSettings;
import com.zendeno.integrations.data.MethodNode;

public class InvocationCountColumn extends MethodTableColumn {
    private MetricSettings settings;

    public InvocationCountColumn(MetricSettings settings, CallTreeTable callTree) {
        super("", callTree);
        this.settings = settings;
        // Runs only after settings is assigned because it reads the metric. The empty title given
        // to super is overwritten here.
        updateTitles();
    }

    @Override
    public Object extractValue(MethodNode<TreeTarget> node) {
        Frontend frontend = (Frontend) getCallTree().getTreeModel().getFrontend();
        // counts are only recorded with instrumentation
        if (frontend.getSettings().getAgentMode() != AgentMode.INSTRUMENTATION) return null;
        // The node's count is returned as is, and getType declares the column as integer numbers.
        return node.getCount();
    }

    @Override
    public ColumnType getType() {
        return ColumnType.INTEGER_NUMBER;
    }

    @Override
    protected int getDefaultWidth() {
        return 70;
    }

    @Override
    protected int getRowCount() {
        return 2;
    }

    @Override
    protected String getEmptyText() {
        return com.zendeno.frontend.toplevel.common.CommonViewsMessages.getString("not.available");
    }

    /**
     * Public so that it can be called again when the metric changes. It reads only the metric's
     * invocation-based flag, never node data.
     */
    public void updateTitles() {
        if (settings.getMetric().isInvocationBased()) {
            setTitle(CpuMessages.getString("invocations.short.column"));
            setDisplayName(FrontendMessages.get("invocations.column"));
        } else {
            setTitle(CpuMessages.getString("events.short.column"));
            setDisplayName(FrontendMessages.get("events.column"));
        }
    }
}
