/*
 * Custom column that shows a method node's total value as a time. It uses a right-aligned
 * TimeColumnRenderer with neither unit nor marker. Unlike SelfTimeColumn it is not a CustomColumn,
 * and its renderer is not given the column.
 */
package com.zendeno.frontend.j.b.c.columns;

import com.welneria.framework.gui.renderer.CellRenderer;
import com.zendeno.core.model.MethodDesc;
import com.zendeno.frontend.shared.view.support.TreeScope;
import com.zendeno.frontend.shared.view.table.ColumnType;
import com.zendeno.frontend.views.common.renderers.TimeColumnRenderer;
import com.zendeno.frontend.callgraph.TreeView;
import com.zendeno.integrations.data.MethodNode;

import javax.swing.SwingConstants;

public class TotalTimeColumn extends AbstractColumn {
    public TotalTimeColumn(TreeView view) {
        super("Total time", view);
    }

    @Override
    public Object getCellValue(MethodNode<MethodDesc> node) {
        return node.getValue();
    }

    @Override
    protected ColumnType getDataType() {
        return ColumnType.CUSTOM;
    }

    @Override
    protected CellRenderer createRenderer() {
        TimeColumnRenderer renderer = new TimeColumnRenderer(TreeScope.TIME);
        // With unit and marker both off, the renderer shows only the time value.
        renderer.setShowUnit(false);
        renderer.setShowMarker(false);
        renderer.setHorizontalAlignment(SwingConstants.RIGHT);
        return renderer;
    }

    @Override
    protected int getPreferredWidth() {
        return 100;
    }

    @Override
    protected int getAlignment() {
        return 2;
    }
}
