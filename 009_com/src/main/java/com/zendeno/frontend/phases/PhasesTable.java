/*
 * Swing table of the pause phases in one PhaseList, tied to a PhaseTabContext that stores its sort
 * order and receives its filters. createModel keeps the PhasesTableModel in a field that the popup
 * menu, the sort listener and the filter actions all read. The two filter actions call
 * applyPhaseFilter. It turns the selected row's duration into a one-sided LongRange and adds a
 * PhaseDurationFilter for that phase to the context.
 */
package com.zendeno.frontend.phases;

import com.welneria.framework.util.RelationalOperator;
import com.zendeno.agent.model.jvm.PauseRecord;
import com.zendeno.core.heap.PhaseList;
import com.zendeno.frontend.result.table.BaseTablePanel;
import com.zendeno.frontend.result.table.DefaultCustomTable;
import com.zendeno.frontend.filter.model.LongRange;
import com.zendeno.frontend.toplevel.probe.details.tab.PhaseTabContext;

import javax.swing.table.TableModel;

public class PhasesTable extends DefaultCustomTable<PhaseList> {

    public static final String TABLE_NAME = "phasesTable";

    private PhasesTableModel model;
    /**
     * The two actions are created once per table and handed to every popup menu, so each menu
     * reuses the same action objects.
     */
    private LongerPhaseFilterAction longerFilter = new LongerPhaseFilterAction(this);
    private ShorterPhaseFilterAction shorterFilter = new ShorterPhaseFilterAction(this);

    public PhasesTable(PhaseList items, PhaseTabContext ctx) {
        super(items, ctx);
        // The supplier builds a new PhasesTotalsRow each time it is called.
        setPopupMenuSupplier(() -> new PhasesTotalsRow(this));
        setName(TABLE_NAME);
    }

    public PhasesTableModel findInteractiveTable() {
        return model;
    }

    public LongerPhaseFilterAction getLongerFilterAction() {
        return longerFilter;
    }

    public ShorterPhaseFilterAction getShorterFilterAction() {
        return shorterFilter;
    }

    protected PhaseTabContext getPhaseContext() {
        return (PhaseTabContext) super.getDataView();
    }

    @Override
    protected TableModel createModel() {
        return model = new PhasesTableModel(this, getItem());
    }

    @Override
    public void sortOrderChanged() {
        super.sortOrderChanged();
        // Storing is skipped while model is still unset, which lasts until createModel has run.
        if (model != null) {
            getPhaseContext().storeSortOrder(model);
        }
    }

    public void applyPhaseFilter(RelationalOperator filterType) {
        int row = getSelectedRow();
        if (row > -1) {
            PauseRecord phase = model.getRow(row);
            // The duration is divided by 1000, the same scaling PhaseDurationFilter applies when
            // it reads a PhaseList, so the bound and the tested values share units.
            LongRange range = createPhaseFilter(filterType, phase.getDuration() / 1000);
            getPhaseContext().addFilter(new PhaseDurationFilter(phase, range, null));
        }
    }

    private static LongRange createPhaseFilter(RelationalOperator filterType, long duration) {
        LongRange range;
        // Each supported operator puts the selected duration in one bound slot and Long.MAX_VALUE
        // in the other. For a duration of 50, at-least passes (50, MAX) and at-most passes (MAX,
        // 50).
        switch (filterType) {
            case GREATER_THAN_OR_EQUAL:
                range = new LongRange(filterType, duration, Long.MAX_VALUE);
                break;
            case LESS_THAN_OR_EQUAL:
                range = new LongRange(filterType, Long.MAX_VALUE, duration);
                break;
            // Any operator other than these two is rejected with an IllegalArgumentException
            // carrying its name.
            default:
                throw new IllegalArgumentException(filterType.name());
        }
        return range;
    }

    @Override
    protected BaseTablePanel getDataView() {
        return getPhaseContext();
    }

}
