/*
 * Defines the column model for the operations table. It uses a column controller keyed
 * "mbean_operations", is labelled "operations", and offers no filter states.
 */
package com.zendeno.frontend.mbean.operation;

import com.welneria.framework.gui.ColumnController;
import com.zendeno.frontend.ui.FilterItem;
import com.zendeno.frontend.table.ColumnFilterButton;

import javax.management.MBeanOperationInfo;

public class OperationsColumnModel extends ColumnFilterButton<FilterItem, MBeanOperationInfo> {
    public OperationsColumnModel(MBeanOperationsView view) {
        super(view);
    }

    @Override
    protected ColumnController createController() {
        return ColumnController.forKey("mbean_operations");
    }

    @Override
    public String getLabel() {
        return "operations";
    }

    @Override
    protected FilterItem[] getStates() {
        // The empty array means the filter offers no states to pick from.
        return new FilterItem[0];
    }
}
