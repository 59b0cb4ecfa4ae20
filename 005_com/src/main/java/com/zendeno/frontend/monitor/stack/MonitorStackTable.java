/*
 * Table model behind a monitor stack view: its columns depend on whether the session is JFR-based
 * and whether owning-thread details are shown, and its rows are filtered by the states selected in
 * the view's state combo box. Column creation reads both fields, so initialisation is deferred
 * until the constructor has assigned them. When rows are filtered, each event's kind is tested
 * against the selected monitor states before the base column filter is applied. Changing the
 * details flag asks the total row label to rebuild the structure.
 */
package com.zendeno.frontend.monitor.stack;

import com.zendeno.core.model.EventKind;
import com.zendeno.core.model.ProfileEvent;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.monitors.MonitorMessages;
import com.zendeno.frontend.views.monitors.history.columns.AddressColumn;
import com.zendeno.frontend.views.monitors.history.columns.DurationColumn;
import com.zendeno.frontend.views.monitors.history.columns.MonitorClassColumn;
import com.zendeno.frontend.views.monitors.history.columns.MonitorIdColumn;
import com.zendeno.frontend.views.monitors.history.columns.OwningThreadColumn;
import com.zendeno.frontend.views.monitors.history.columns.PreviousOwnerThreadColumn;
import com.zendeno.frontend.views.monitors.history.columns.TimeColumn;
import com.zendeno.frontend.views.monitors.history.columns.TypeColumn;
import com.zendeno.frontend.views.monitors.history.columns.WaitingThreadColumn;
import com.zendeno.frontend.d.display.RowTypeComboBox;
import com.zendeno.frontend.table.filter.ColumnValueFilter;

import java.util.List;

/**
 * Table model for monitor events
 */
public class MonitorStackTable extends ColumnValueFilter {

    /**
     * Decides whether the owning-thread column is added, and in that case the previous-owner
     * column is left out.
     */
    private boolean detailsVisible;
    private MonitorStackView stackView;

    /**
     * Create a new instance
     * @param stackView outer view
     * @param detailsVisible Flag, that shows, if details are visible
     */
    public MonitorStackTable(MonitorStackView stackView, boolean detailsVisible) {
        super(stackView);
        
        this.stackView = stackView;
        this.detailsVisible = detailsVisible;

        // isAutoInit returns false, and initialize runs only here, after both fields are set,
        // because createColumns dereferences stackView and reads detailsVisible.
        initialize();
    }

    /** {@inheritDoc} */
    @Override
    protected boolean isAutoInit() {
        return false;
    }

    /** {@inheritDoc} */
    @Override
    protected void createColumns(List cols) {
        super.createColumns(cols);

        FrontendContext frontend = (FrontendContext) stackView.getOwner();
        boolean jfr = stackView.getSession().isJfr();

        // The order of the adds below is the column order. A JFR session with details hidden gets
        // time, duration, type, address, class, waiting thread and previous owner after the base
        // columns. A non-JFR session with details hidden gets the same columns except that the
        // monitor id replaces the address and there is no final column.
        cols.add(new TimeColumn(frontend).setRelative(true).setCompact(true));
        cols.add(new DurationColumn(stackView));
        cols.add(new TypeColumn());
        if (jfr) {
            cols.add(new AddressColumn());
        } else {
            cols.add(new MonitorIdColumn());
        }
        cols.add(new MonitorClassColumn(frontend));
        cols.add(new WaitingThreadColumn(frontend));

        // Details take precedence: with details visible, even a JFR session shows the owning
        // thread and not the previous owner.
        if (detailsVisible) {
            cols.add(new OwningThreadColumn(frontend));
        } else if (jfr) {
            cols.add(new PreviousOwnerThreadColumn(frontend));
        }
    }

    /**
     * @param detailsVisible flag, that determines, if details are shown
     */
    public void setDetailsVisible(final boolean detailsVisible) {
        // A refresh is requested only on an actual change, so setting the same value twice does
        // nothing. The new flag changes the columns only when createColumns runs again.
        boolean structureChanged = this.detailsVisible != detailsVisible;
        this.detailsVisible = detailsVisible;
        if (structureChanged) {
            getTotalRowLabel().refreshStructure();
        }
    }

    /**
     * @param row the row to check
     * @return the filtered row, if its kind matches one of the selected states, otherwise null
     */
    protected ProfileEvent findRow(final ProfileEvent row) {
        // The cast assumes the view's filter is a MonitorStateFilter, which MonitorStackView's
        // createFilter supplies.
        MonitorStateFilter monitorViewFilter = (MonitorStateFilter) stackView.getFilter();

        EventKind kind = row.getKind();
        RowTypeComboBox<MonitorState> comboBox = monitorViewFilter.getStateCombo();

        // A missing combo box disables state filtering. An empty selection matches nothing and
        // drops every row. Rows that pass the state check still go through the base value filter,
        // and a null result means the row is hidden.
        if (comboBox == null || matchesAnyState(comboBox.getSelectedStates(), kind)) {
            return (ProfileEvent) super.filterValue(row);
        }
        return null;
    }

    /**
     * Returns on the first state whose kind matches, so overlapping states are counted only once.
     */
    private boolean matchesAnyState(List<MonitorState> selectedStates, EventKind kind) {
        for (MonitorState state : selectedStates) {
            if (state.matches(kind)) {
                return true;
            }
        }
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public void setRows(List rows) {
        // Custom columns are reset before the new rows are installed, so they are rebuilt for the
        // new data.
        resetCustomColumns();
        super.setRows(rows);
    }

    /** {@inheritDoc} */
    @Override
    public String getSortTitle() {
        return MonitorMessages.getMessage("monitor.contentions.column");
    }

    /** {@inheritDoc} */
    @Override
    protected Object filterValue(Object row) {
        // Routes the base filter hook through the state check in findRow.
        return findRow((ProfileEvent) row);
    }
}
