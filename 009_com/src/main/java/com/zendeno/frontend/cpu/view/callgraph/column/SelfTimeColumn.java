/*
 * Defines the call tree column for each node's self value. The value is drawn as a custom cell by
 * a duration chart in time units with automatic scaling. The table column is built by the view
 * rather than by the base class. The renderer is exposed as a DurationChart so callers can adjust
 * the chart directly.
 */
package com.zendeno.frontend.cpu.view.callgraph.column;

import com.welneria.framework.gui.renderer.CellRenderer;
import com.zendeno.display.units.TimeScale;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.cpu.common.chart.DurationChart;
import com.zendeno.frontend.cpu.view.callgraph.MethodTreeView;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;
import com.zendeno.frontend.result.table.ColumnRendererProvider;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.integrations.data.MethodNode;

import javax.swing.table.TableColumn;

public class SelfTimeColumn extends AbstractTreeColumn implements ColumnRendererProvider
{
    public SelfTimeColumn(MethodTreeView view)
    {
        super(FrontendMessages.getMessage("self.time.column"), view);
    }

    @Override
    public Object getValue(MethodNode<MethodDescriptor2> row)
    {
        return row.getSelfValue();
    }

    @Override
    public ColumnType getType()
    {
        return ColumnType.CUSTOM;
    }

    @Override
    public TableColumn getTableColumn()
    {
        // Hands this column to the view, so the view decides how its table column is built.
        return getView().createTableColumn(this);
    }

    @Override
    protected CellRenderer createRenderer()
    {
        // Unlike the total time chart, this chart is given the column itself as well as the unit.
        DurationChart chart = new DurationChart(this, StatisticsUnit.TIME);
        chart.setTimeScale(TimeScale.AUTOMATIC);
        return chart;
    }

    public DurationChart getTimeRenderer()
    {
        // The cast assumes the renderer is the DurationChart made in createRenderer. Any other
        // renderer type throws ClassCastException here.
        return (DurationChart) super.getRenderer();
    }

    @Override
    protected int getDefaultWidth()
    {
        return 200;
    }

    @Override
    protected int getRowFactor()
    {
        return -1;
    }
}
