/*
 * Shows each node's self value through a TimeCellRenderer in time units. It also acts as a
 * ColumnProvider that hands back its own Swing TableColumn, which the call tree looks up for this
 * definition. createRenderer builds the renderer with automatic width, and getTimeRenderer reads
 * it back with its concrete type.
 */
package com.zendeno.frontend.calltree.columns;

import com.welneria.framework.gui.search.QuickSearchCellRenderer;
import com.zendeno.common.gui.table.ColumnWidthMode;
import com.zendeno.core.model.TreeTarget;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.statistics.view.StatisticsUnit;
import com.zendeno.frontend.table.rows.ColumnProvider;
import com.zendeno.frontend.table.rows.ColumnType;
import com.zendeno.frontend.views.common.renderers.TimeCellRenderer;
import com.zendeno.frontend.views.cpu.callgraph.CallTreeTable;
import com.zendeno.integrations.data.MethodNode;

import javax.swing.table.TableColumn;

public class SelfTimeColumn extends MethodTableColumn implements ColumnProvider {
    public SelfTimeColumn(CallTreeTable callTree) {
        super(FrontendMessages.get("self.time.column"), callTree);
    }

    @Override
    public Object extractValue(MethodNode<TreeTarget> node) {
        return node.getSelfValue();
    }

    @Override
    public ColumnType getType() {
        return ColumnType.CUSTOM;
    }

    @Override
    public TableColumn getColumn() {
        // Delegates to the call tree, which maps this column definition to the TableColumn it
        // holds for it.
        return getCallTree().getTableColumn(this);
    }

    @Override
    protected QuickSearchCellRenderer createRenderer() {
        // Unlike TotalTimeColumn, this passes the column itself, as a ColumnProvider, to the
        // renderer. Percent and unit display are not switched off here.
        TimeCellRenderer renderer = new TimeCellRenderer(this, StatisticsUnit.TIME);
        renderer.setWidthMode(ColumnWidthMode.AUTOMATIC);
        return renderer;
    }

    public TimeCellRenderer getTimeRenderer() {
        // The cast holds only while createRenderer returns a TimeCellRenderer. An override that
        // returns another renderer type would make this throw ClassCastException.
        return (TimeCellRenderer) super.getRenderer();
    }

    @Override
    protected int getDefaultWidth() {
        return 200;
    }

    @Override
    protected int getRowCount() {
        return -1;
    }
}
