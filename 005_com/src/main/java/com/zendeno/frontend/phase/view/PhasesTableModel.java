/*
 * Sortable table model that lists one garbage collection's phase pauses as rows, with level,
 * duration and name columns. The constructor loads the collection's pauses through setRows. Before
 * storing any rows, setRows sums the pause durations divided by 1000 and finds their maximum, then
 * passes both to the duration column's bar renderer. Default sort direction and re-sorting after a
 * column rebuild both depend on the selected row reported by the GcView controller, which is
 * reached through the PhasesView.
 */
package com.zendeno.frontend.phase.view;

import com.zendeno.agent.gc.records.PhasePause;
import com.zendeno.core.heap2.GarbageCollection;
import com.zendeno.frontend.d.b.grid.ColumnBase;
import com.zendeno.frontend.d.b.grid.NestedTableHost;
import com.zendeno.frontend.d.b.grid.SortableTableModel2;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.phase.column.PhaseDurationColumn;
import com.zendeno.frontend.phase.column.PhaseLevelColumn;
import com.zendeno.frontend.phase.column.PhaseNameColumn;
import com.zendeno.frontend.table.bar.BarCellRenderer;

import java.util.List;

public class PhasesTableModel extends SortableTableModel2<PhasePause>
{

    public PhasesTableModel(PhasesView view, GarbageCollection model)
    {
        super(view);
        // setRows looks up the duration column, so that column must already be registered by the
        // time this call runs.
        setRows(model.getPhasePauses());
    }

    public PhasesView getPhasesView()
    {
        return (PhasesView) super.getView();
    }

    @Override
    protected void createColumns(List<ColumnBase<PhasePause>> columns)
    {
        super.createColumns(columns);
        // Level is required and duration is visible by default; name keeps the base defaults.
        columns.add(new PhaseLevelColumn().setRequired(true));
        columns.add(new PhaseDurationColumn(this).setDefaultVisible(true));
        columns.add(new PhaseNameColumn());
    }

    @Override
    public void rebuildColumns()
    {
        super.rebuildColumns();

        int index = getSelectedIndex();
        // A negative value from the controller means no selection, so no sort is reapplied.
        // Otherwise the sort at that index is reapplied after the rebuild.
        if (index >= 0) {
            applySort(index, false);
        }
    }

    @Override
    protected boolean isAscendingByDefault(int column)
    {
        boolean ascending;
        // Only at the index equal to the controller's selected row does compact mode decide the
        // direction; every other index uses the base default.
        if (column == getSelectedIndex()) {
            ascending = getPhasesView().getController().isCompact();
        } else {
            ascending = super.isAscendingByDefault(column);
        }

        return ascending;
    }

    private int getSelectedIndex()
    {
        return getPhasesView().getController().getSelectedRow();
    }

    @Override
    public void setRows(List<? extends PhasePause> rows)
    {
        // Worked example: durations 3000 and 1500 become 3 and 1, giving total 4 and max 3. An
        // empty list leaves both values at 0.
        long total = 0;
        long max = 0;
        for (PhasePause phase : rows) {
            long microSeconds = phase.getDuration() / 1000;
            total += microSeconds;
            max = Math.max(max, microSeconds);
        }
        // The cast assumes getColumnOfType returns the PhaseDurationColumn added in createColumns.
        BarCellRenderer renderer =
            ((PhaseDurationColumn) getColumnOfType(PhaseDurationColumn.class)).getRenderer();
        renderer.setTotal(total);
        renderer.setScale(max, 0);
        super.setRows(rows);
    }

    @Override
    public String getSortTitle()
    {
        return ProbeMessages.getString("phases.label");
    }

    @Override
    public NestedTableHost getView()
    {
        return getPhasesView();
    }
}
