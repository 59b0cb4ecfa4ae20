/*
 * Defines the call tree column for each node's total value. A duration chart in time units draws
 * it as a right-aligned number only, with no bar and no percentage. The column keeps the base
 * default width because it does not override getDefaultWidth.
 */
package com.zendeno.frontend.cpu.view.callgraph.column;

import com.welneria.framework.gui.renderer.CellRenderer;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.frontend.cpu.common.chart.DurationChart;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.frontend.cpu.view.callgraph.MethodTreeView;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.integrations.data.MethodNode;

import javax.swing.SwingConstants;

public class TotalTimeColumn extends AbstractTreeColumn
{
    public TotalTimeColumn(MethodTreeView view)
    {
        super(CpuMessages.getString("total.time.column"), view);
    }

    @Override
    public Object getValue(MethodNode<MethodDescriptor2> row)
    {
        return row.getValue();
    }

    @Override
    public ColumnType getType()
    {
        return ColumnType.CUSTOM;
    }

    @Override
    protected CellRenderer createRenderer()
    {
        DurationChart chart = new DurationChart(StatisticsUnit.TIME);
        // Turning off the bar and the percentage leaves only the number, unlike the self time
        // column, which keeps its chart defaults.
        chart.setBarVisible(false);
        chart.setPercentageVisible(false);
        chart.setHorizontalAlignment(SwingConstants.RIGHT);
        return chart;
    }

    @Override
    protected int getRowFactor()
    {
        return 2;
    }
}
