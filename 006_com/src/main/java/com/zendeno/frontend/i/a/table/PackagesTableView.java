/*
 * Statistics table view for package rows. createModel supplies a PackageRowModel built from the
 * left and right metrics that TableViewBase stores.
 */
package com.zendeno.frontend.i.a.table;

import com.zendeno.frontend.d.b.panels.CalculableView;
import com.zendeno.frontend.gui.base.panels.ValueMetric;
import com.zendeno.frontend.d.b.panels.actions.CalculateAction;
import com.zendeno.frontend.history.table.MonitorTableModel;
import com.zendeno.frontend.views.BaseView;

public class PackagesTableView extends TableViewBase {

    /**
     *  select and show table data from live model
     */
    public PackagesTableView(CalculableView calc, CalculateAction stats, ValueMetric left, ValueMetric right, boolean stacked) {
        // Unlike the class view, here the caller chooses the stacked flag that is passed on to the
        // filter panel.
        super(calc, stats, left, right, stacked);
    }

    /**
     * @param base
     */
    public PackagesTableView(BaseView base, ValueMetric left, ValueMetric right) {
        super(base, left, right);
    }


    /**
     * The return type is narrowed so callers get a PackageRowModel built from the stored metrics.
     */
    protected PackageRowModel createRowModel() {
        return new PackageRowModel(this, getLeftModel(), getRightModel());
    }

    @Override
    protected String getSortLabel() {
        return "Packages";
    }

    @Override
    protected MonitorTableModel createModel() {
        return createRowModel();
    }

}
