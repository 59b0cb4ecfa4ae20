/*
 * Shows each node's total value in time units. The TimeCellRenderer used here shows only the
 * number, with percent and unit hidden, right-aligned. No default width is overridden, so the base
 * column's default applies.
 */
package com.zendeno.frontend.calltree.columns;

import com.welneria.framework.gui.search.QuickSearchCellRenderer;
import com.zendeno.core.model.TreeTarget;
import com.zendeno.frontend.statistics.view.StatisticsUnit;
import com.zendeno.frontend.table.rows.ColumnType;
import com.zendeno.frontend.views.common.renderers.TimeCellRenderer;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.frontend.views.cpu.callgraph.CallTreeTable;
import com.zendeno.integrations.data.MethodNode;

import javax.swing.SwingConstants;

public class TotalTimeColumn extends MethodTableColumn {
    public TotalTimeColumn(CallTreeTable callTree) {
        super(CpuMessages.getString("total.time.column"), callTree);
    }

    @Override
    public Object extractValue(MethodNode<TreeTarget> node) {
        return node.getValue();
    }

    @Override
    public ColumnType getType() {
        return ColumnType.CUSTOM;
    }

    @Override
    protected QuickSearchCellRenderer createRenderer() {
        // Built with the unit only, unlike SelfTimeColumn, which also hands itself to the
        // renderer. Percent and unit are switched off so that the cell shows the bare time value.
        TimeCellRenderer renderer = new TimeCellRenderer(StatisticsUnit.TIME);
        renderer.setShowPercent(false);
        renderer.setShowUnit(false);
        renderer.setHorizontalAlignment(SwingConstants.RIGHT);
        return renderer;
    }

    @Override
    protected int getRowCount() {
        return 2;
    }
}
