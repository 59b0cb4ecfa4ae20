/*
 * Column that shows each node's self value as a time through a ValueRenderer with automatic time
 * scaling. As a column provider it hands table column creation to the tree and passes itself in.
 * getFrontendSelfTime gives that same renderer back typed as a ValueRenderer.
 */
package com.zendeno.frontend.j.b.c.columns;

import com.welneria.framework.gui.renderer.CellRenderer;
import com.zendeno.common.util.time.TimeScale;
import com.zendeno.core.heap2.FrameRef;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.display.base.table.ColumnProvider;
import com.zendeno.frontend.display.base.table.ColumnValueType;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;
import com.zendeno.frontend.views.calls.graph.MethodTreeView;
import com.zendeno.frontend.views.toolbar.renderers.ValueRenderer;
import com.zendeno.integrations.data.MethodNode;

import javax.swing.table.TableColumn;

public class SelfTimeColumn extends MethodTreeColumn implements ColumnProvider {
    public SelfTimeColumn(MethodTreeView tree) {
        super(FrontendMessages.getMessage("self.time.column"), tree);
    }

    @Override
    public Object getCellValue(MethodNode<FrameRef> node) {
        return node.getSelfValue();
    }

    @Override
    protected ColumnValueType getValueType() {
        return ColumnValueType.CUSTOM;
    }

    @Override
    public TableColumn createTableColumn() {
        // The tree builds the table column, so the column's setup is decided by the tree's
        // createSelfTimeColumn and not here.
        return getTree().createSelfTimeColumn(this);
    }

    @Override
    protected CellRenderer createRenderer() {
        // Unlike the total time renderer, this one is given the column as well as the unit.
        ValueRenderer renderer = new ValueRenderer(this, StatisticsUnit.TIME);
        renderer.setTimeScale(TimeScale.AUTOMATIC);
        return renderer;
    }

    public ValueRenderer getFrontendSelfTime() {
        // The cast holds as long as the renderer came from createRenderer above, which always
        // returns a ValueRenderer.
        return (ValueRenderer) super.getRenderer();
    }

    @Override
    protected int getPreferredWidth() {
        return 200;
    }

    @Override
    protected int getWeight() {
        return -1;
    }
}
