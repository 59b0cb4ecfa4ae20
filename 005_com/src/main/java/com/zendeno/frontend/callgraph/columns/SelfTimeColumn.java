/*
 * Self-time column of the call graph. It shows each node's self value with a bar renderer in time
 * units and an automatic time scale. It builds its table column through the graph model, passing
 * itself in.
 */
package com.zendeno.frontend.callgraph.columns;

import com.welneria.framework.gui.quicksearch.SearchCellRenderer;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.display.units.TimeScale;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.b.grid.ColumnProvider;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;
import com.zendeno.frontend.cpu.advanced.callgraph.GraphModel;
import com.zendeno.frontend.table.bar.BarCellRenderer;
import com.zendeno.integrations.data.MethodNode;

import javax.swing.table.TableColumn;

public class SelfTimeColumn extends AbstractGraphColumn implements ColumnProvider {

    public SelfTimeColumn(GraphModel graphModel) {
        super(FrontendMessages.getMessage("self.time.column"), graphModel);
    }

    @Override
    public Object getValue(MethodNode<MethodDescriptor2> node) {
        // Self time only, while TotalTimeColumn reads getValue for the same node.
        return node.getSelfValue();
    }

    @Override
    public ColumnType getType() {
        return ColumnType.CUSTOM;
    }

    @Override
    public TableColumn getColumn() {
        // Column creation is delegated to the model with this provider, so the model can set up
        // the table column for it.
        return getGraphModel().createColumn(this);
    }

    @Override
    protected SearchCellRenderer createDefaultRenderer() {
        // This column is passed into the renderer, which TotalTimeColumn's renderer does not get.
        BarCellRenderer renderer = new BarCellRenderer(this, StatisticsUnit.TIME);
        renderer.setFormatter(TimeScale.AUTOMATIC);
        return renderer;
    }

    public BarCellRenderer getBarRenderer() {
        // The cast relies on the renderer being the BarCellRenderer made in createDefaultRenderer;
        // setting any other renderer would make this throw ClassCastException.
        return (BarCellRenderer)super.getRenderer();
    }

    @Override
    public int getPreferredWidth() {
        return 200;
    }

    @Override
    protected int getResizeMode() {
        return -1;
    }

}
