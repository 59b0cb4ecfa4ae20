/*
 * Statistics table view with a global filter panel at the bottom, which restores the selection by
 * name across model reloads. setSelectedItems keeps the last item list and hands it to
 * SelectionRestorer. SelectionRestorer calls loadSettings to record the selected row's name and
 * the visible rectangle, replaces the rows, then calls chooseOutputFile to reselect that name and
 * scroll back. A filter change submits the kept list again the same way.
 */
package com.zendeno.frontend.i.a.table;

import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.d.b.panels.CalculableView;
import com.zendeno.frontend.gui.base.panels.ValueMetric;
import com.zendeno.frontend.d.b.panels.actions.CalculateAction;
import com.zendeno.frontend.gui.base.FilterChangeListener;
import com.zendeno.frontend.ui.GlobalFilterPanel;
import com.zendeno.frontend.views.BaseView;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.util.ArrayList;

public abstract class TableViewBase extends BaseStatsView implements FilterChangeListener {

    private ValueMetric leftMetric;
    private ValueMetric rightMetric;

    // fields for UI updates
    private boolean stacked;
    private String selectedKey;
    private Rectangle viewRect;

    private GlobalFilterPanel filterPanel;
    private ArrayList pendingItems;

    /**
     *  select and show table data from live model
     */
    public TableViewBase(CalculableView calc, CalculateAction stats, ValueMetric left, ValueMetric right, boolean stacked) {
        super(calc, stats);

        this.leftMetric = left;
        this.rightMetric = right;
        this.stacked = stacked;

        initLayoutState();
    }

    /**
     * @param base
     */
    public TableViewBase(BaseView base, ValueMetric left, ValueMetric right) {
        super(base);

        this.leftMetric = left;
        this.rightMetric = right;

        initLayoutState();
    }

    @Override
    public void onFilterChanged() {
        // Nothing happens until items have been set at least once.
        if (pendingItems != null) {
            setSelectedItems(pendingItems);
        }
    }

    @Override
    public void setSelectedItems(ArrayList items) {
        // The list is kept before delegating so a later filter change can load the same reference
        // again.
        pendingItems = items;
        super.setSelectedItems(items);
    }

    public void setFilterVisible(boolean selected) {
        filterPanel.setGlobalFiltersVisible(selected);
    }

    @Override
    protected void createFilterPanel() {
        super.createFilterPanel();

        // getFrame must return a FrontendFrame. stacked is the flag given to the calculating
        // constructor and stays false for the live one.
        filterPanel = new GlobalFilterPanel((FrontendFrame) getFrame(), getContentPanel(), stacked);
    }

    @Override
    protected void addFilterPanel() {
        // The filter panel goes in the south region, so createFilterPanel must have built it
        // before this runs.
        super.addFilterPanel();
        // add filter panel to bottom
        getContentPanel().add(filterPanel, BorderLayout.SOUTH);
    }

    @Override
    protected void loadSettings() {
        // remember name of the selected row
        int selectedRow = getTable().getSelectedRow();
        // A name is stored rather than an index because the same item can land on a different row
        // once the new rows are set.
        if (selectedRow > -1) {
            selectedKey = ((RowModelBase) getDataModel()).getItemName(selectedRow);
        } else {
            selectedKey = null;
        }

        // remember visible area of the table
        viewRect = getScrollPane().getViewport().getViewRect();
    }

    @Override
    protected void chooseOutputFile() {
        // select the remembered row again after model has been refreshed
        int row = ((RowModelBase) getDataModel()).indexOfName(selectedKey);
        // If nothing was selected or the name no longer exists, the selection stays cleared and
        // the viewport is not restored.
        if (row > -1) {
            getTable().getSelectionModel().setSelectionInterval(row, row);
            // restore ViewPort
            getScrollPane().scrollRectToVisible(viewRect);
        }
    }

    protected ValueMetric getLeftModel() {
        return leftMetric;
    }

    protected ValueMetric getRightModel() {
        return rightMetric;
    }

}
