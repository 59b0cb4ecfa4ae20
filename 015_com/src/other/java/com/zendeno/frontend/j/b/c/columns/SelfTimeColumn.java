/*
 * Custom column that shows a method node's self time through a TimeColumnRenderer choosing its
 * unit automatically. As a CustomColumn it looks up its TableColumn through the owning view.
 * getRenderer exposes the cached renderer as that renderer type.
 */
package com.zendeno.frontend.j.b.c.columns;

import com.welneria.framework.gui.renderer.CellRenderer;
import com.zendeno.core.model.MethodDesc;
import com.zendeno.frontend.shared.view.support.TreeScope;
import com.zendeno.frontend.shared.view.table.ColumnType;
import com.zendeno.frontend.shared.view.table.CustomColumn;
import com.zendeno.frontend.views.common.renderers.TimeColumnRenderer;
import com.zendeno.frontend.callgraph.TreeView;
import com.zendeno.integrations.data.MethodNode;
import com.zendeno.settings.option.TimeDisplayUnit;

import javax.swing.table.TableColumn;

public class SelfTimeColumn extends AbstractColumn implements CustomColumn {
    public SelfTimeColumn(TreeView view) {
        super("Self Time", view);
    }

    @Override
    public Object getCellValue(MethodNode<MethodDesc> node) {
        // The self value, whereas TotalTimeColumn shows the node's full value.
        return node.getSelfValue();
    }

    @Override
    protected ColumnType getDataType() {
        return ColumnType.CUSTOM;
    }

    @Override
    public TableColumn getTableColumn() {
        // Resolved through the view on every call rather than stored in the column.
        return getView().tableColumnFor(this);
    }

    @Override
    protected CellRenderer createRenderer() {
        // Unlike the total time renderer, this one is given the column itself along with the TIME
        // scope.
        TimeColumnRenderer renderer = new TimeColumnRenderer(this, TreeScope.TIME);
        renderer.setUnit(TimeDisplayUnit.AUTOMATIC);
        return renderer;
    }

    public TimeColumnRenderer getRenderer() {
        // The cast depends on the cached renderer coming from createRenderer above.
        return (TimeColumnRenderer) super.getCachedRenderer();
    }

    @Override
    protected int getPreferredWidth() {
        return 200;
    }

    @Override
    protected int getAlignment() {
        return -1;
    }
}
