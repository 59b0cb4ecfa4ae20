/*
 * Table model for PhasesTable whose rows are the PauseRecords of a PhaseList, shown in level,
 * duration and name columns after any inherited ones. Before storing rows, setRows totals the
 * scaled phase durations, finds their maximum and passes both to the duration column's
 * DurationChart renderer. The owner's PhaseTabContext supplies the remembered sort column, which
 * decides that column's default direction.
 */
package com.zendeno.frontend.phases;

import com.zendeno.agent.model.jvm.PauseRecord;
import com.zendeno.core.heap.PhaseList;
import com.zendeno.frontend.result.table.Column;
import com.zendeno.frontend.result.table.ResultTableModel;
import com.zendeno.frontend.result.table.ResultView;
import com.zendeno.frontend.toplevel.common.chart.DurationChart;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.phases.columns.PhaseDurationColumn;
import com.zendeno.frontend.phases.columns.PhaseLevelColumn;
import com.zendeno.frontend.phases.columns.PhaseNameColumn;

import java.util.List;

public class PhasesTableModel extends ResultTableModel<PauseRecord> {

    public PhasesTableModel(PhasesTable owner, PhaseList items) {
        super(owner);
        setRows(items.getPhases());
    }

    public PhasesTable getRowCountLabel() {
        return (PhasesTable) super.getOwner();
    }

    /**
     * This is the sort column index kept by the tab context; reloadColumns treats a negative value
     * as no column.
     */
    private int getCutoffRowCountLabel() {
        return getRowCountLabel().getPhaseContext().getSortColumn();
    }

    @Override
    protected boolean isAscendingByDefault(int colIndex) {
        // Only the remembered column takes its direction from the context; every other column
        // keeps the inherited default.
        if (colIndex == getCutoffRowCountLabel()) {
            return getRowCountLabel().getPhaseContext().isSortAscending();
        }
        return super.isAscendingByDefault(colIndex);
    }

    @Override
    public void reloadColumns() {
        super.reloadColumns();
        int cutoffColumn = getCutoffRowCountLabel();
        if (cutoffColumn >= 0) {
            isOptionSelected(cutoffColumn, false);
        }
    }

    @Override
    protected void buildColumns(List<Column<PauseRecord>> cs) {
        super.buildColumns(cs);
        // Only the level column is made filterable, and only the duration column is marked
        // sortable here.
        cs.add(new PhaseLevelColumn().setFilterable(true));
        cs.add(new PhaseDurationColumn(this).setSortable(true));
        cs.add(new PhaseNameColumn());
    }

    @Override
    public void setRows(List<? extends PauseRecord> items) {
        // Durations are divided by 1000 as in PhaseDurationColumn. For durations 1500, 3000 and
        // 999 the total is 1+3+0=4 and the maximum is 3; with no rows both stay 0.
        long total = 0;
        long max = 0;
        for (PauseRecord phase : items) {
            long duration = phase.getDuration() / 1000;
            total += duration;
            max = Math.max(max, duration);
        }
        // The cast assumes findColumn returns the PhaseDurationColumn that buildColumns added.
        DurationChart renderer = ((PhaseDurationColumn) findColumn(PhaseDurationColumn.class)).getRenderer6();
        renderer.setTotal(total);
        renderer.setRange(max, 0);
        super.setRows(items);
    }

    @Override
    public String getTitle() {
        return ProbeMessages.getString("phases.label");
    }

    @Override
    public ResultView getOwner() {
        return getRowCountLabel();
    }

}
