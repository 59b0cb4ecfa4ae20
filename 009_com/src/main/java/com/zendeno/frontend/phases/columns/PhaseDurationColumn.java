/*
 * Duration column of the phases table. Each cell is a DurationChart value holding the phase
 * duration divided by 1000. A DurationChart renderer draws it, and PhasesTableModel sets that
 * renderer's total and range. Sorting compares the same scaled durations as longs, and the Swing
 * table column is looked up through the owning model.
 */
package com.zendeno.frontend.phases.columns;

import com.welneria.framework.gui.renderer.AbstractRenderer;
import com.google.common.primitives.Longs;
import com.zendeno.agent.model.jvm.PauseRecord;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;
import com.zendeno.frontend.result.table.ColumnRendererProvider;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.toplevel.common.chart.DurationChart;
import com.zendeno.frontend.phases.PhasesTableModel;

import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class PhaseDurationColumn extends PhaseColumn implements ColumnRendererProvider {

    private final PhasesTableModel table;

    public PhaseDurationColumn(PhasesTableModel table) {
        super(FrontendMessages.getMessage("duration.column"));
        this.table = table;
    }

    @Override
    public Object getValue(PauseRecord item) {
        DurationChart.DurationValue value = getRenderer6().createValue();
        value.setValue(durationSeconds(item));
        return value;
    }

    @Override
    public int compare(PauseRecord p1, PauseRecord p2) {
        // Sorting compares the scaled values, so durations in the same thousand tie: 1200 and 1999
        // both become 1.
        return Longs.compare(durationSeconds(p1), durationSeconds(p2));
    }

    private long durationSeconds(PauseRecord p) {
        return p.getDuration() / 1000;
    }

    @Override
    public ColumnType getType() {
        return ColumnType.CUSTOM;
    }

    protected DurationChart createDurationChart() {
        return new DurationChart(this, StatisticsUnit.TIME);
    }

    /**
     * The cast assumes the inherited renderer is the DurationChart that createRenderer2 supplies.
     */
    public DurationChart getRenderer6() {
        return (DurationChart) super.getRenderer();
    }

    @Override
    public TableColumn getTableColumn() {
        return table.getTableColumn(this);
    }

    @Override
    protected int getDefaultWidth() {
        return 250;
    }

    @Override
    protected AbstractRenderer createRenderer2() {
        return createDurationChart();
    }

    @Override
    public TableCellRenderer getRenderer() {
        // getRenderer6 calls super.getRenderer rather than this method, so this override does not
        // recurse.
        return getRenderer6();
    }

}
