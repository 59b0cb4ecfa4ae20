/*
 * Total-time column of the call graph, showing each node's total value with a time-unit bar
 * renderer. The renderer is right aligned and shows no percentage.
 */
package com.zendeno.frontend.callgraph.columns;

import com.welneria.framework.gui.quicksearch.SearchCellRenderer;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.frontend.cpu.advanced.callgraph.GraphModel;
import com.zendeno.frontend.table.bar.BarCellRenderer;
import com.zendeno.integrations.data.MethodNode;

import javax.swing.SwingConstants;

public class TotalTimeColumn extends AbstractGraphColumn {

    public TotalTimeColumn(GraphModel graphModel) {
        super(CpuMessages.getString("total.time.column"), graphModel);
    }

    @Override
    public Object getValue(MethodNode<MethodDescriptor2> node) {
        // Total value, while SelfTimeColumn reads getSelfValue.
        return node.getValue();
    }

    @Override
    public ColumnType getType() {
        return ColumnType.CUSTOM;
    }

    @Override
    protected SearchCellRenderer createDefaultRenderer() {
        // Built without a column reference, unlike the self-time renderer. It turns off left
        // alignment and the percent display and aligns its text to the right.
        BarCellRenderer renderer = new BarCellRenderer(StatisticsUnit.TIME);
        renderer.setLeftAligned(false);
        renderer.setShowPercent(false);
        renderer.setHorizontalAlignment(SwingConstants.RIGHT);
        return renderer;
    }

    @Override
    protected int getResizeMode() {
        return 2;
    }

}
