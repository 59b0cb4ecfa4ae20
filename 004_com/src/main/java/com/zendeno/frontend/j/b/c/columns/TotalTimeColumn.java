/*
 * Column that shows each node's total value as a time through a right-aligned ValueRenderer that
 * can be neither selected nor edited. Unlike the self time column, it does not build its own table
 * column and sets no time scale.
 */
package com.zendeno.frontend.j.b.c.columns;

import com.welneria.framework.gui.renderer.CellRenderer;
import com.zendeno.core.heap2.FrameRef;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.display.base.table.ColumnValueType;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;
import com.zendeno.frontend.views.calls.graph.MethodTreeView;
import com.zendeno.frontend.views.toolbar.renderers.ValueRenderer;
import com.zendeno.integrations.data.MethodNode;

import javax.swing.SwingConstants;

public class TotalTimeColumn extends MethodTreeColumn {
    public TotalTimeColumn(MethodTreeView tree) {
        super(FrontendMessages.getMessage("total.time.column"), tree);
    }

    @Override
    public Object getCellValue(MethodNode<FrameRef> node) {
        return node.getValue();
    }

    @Override
    protected ColumnValueType getValueType() {
        return ColumnValueType.CUSTOM;
    }

    @Override
    protected CellRenderer createRenderer() {
        // This renderer is built from the unit alone, with no reference to the column.
        ValueRenderer renderer = new ValueRenderer(StatisticsUnit.TIME);
        renderer.setSelectable(false);
        renderer.setEditable(false);
        renderer.setHorizontalAlignment(SwingConstants.RIGHT);
        return renderer;
    }

    @Override
    protected int getPreferredWidth() {
        return 100;
    }

    @Override
    protected int getWeight() {
        // The weight of 2 matches the invocation column, while the name and self time columns use
        // -1.
        return 2;
    }
}
