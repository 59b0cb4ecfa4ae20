/*
 * Statistics table view for class rows. createModel supplies a ClassRowModel built from the left
 * and right metrics that TableViewBase stores.
 */
package com.zendeno.frontend.i.a.table;

import com.zendeno.frontend.d.b.panels.CalculableView;
import com.zendeno.frontend.gui.base.panels.ValueMetric;
import com.zendeno.frontend.d.b.panels.actions.CalculateAction;
import com.zendeno.frontend.history.table.MonitorTableModel;
import com.zendeno.frontend.views.BaseView;

/**
 *  UI to present a statistics in <tt>ClassRowModel</tt>
 */
public class ClassesTableView extends TableViewBase {

    /**
     *  select and show table data from live model
     */
    public ClassesTableView(CalculableView calc, CalculateAction stats, ValueMetric left, ValueMetric right) {
        // Class tables pass false as the stacked flag, which TableViewBase later gives to the
        // global filter panel.
        super(calc, stats, left, right, false);
    }

    /**
     * @param base
     */
    public ClassesTableView(BaseView base, ValueMetric left, ValueMetric right) {
        super(base, left, right);
    }


    /**
     * The return type is narrowed so callers get a ClassRowModel. Both metrics are read through
     * getLeftModel and getRightModel.
     */
    protected ClassRowModel createRowModel() {
        return new ClassRowModel(this, getLeftModel(), getRightModel());
    }

    @Override
    protected String getSortLabel() {
        return "Classes";
    }

    @Override
    protected MonitorTableModel createModel() {
        return createRowModel();
    }

}
