/*
 * Table model for MBean operations that keeps the base columns and appends the signature column.
 */
package com.zendeno.frontend.operations;

import com.zendeno.frontend.sections.mbean.views.MBeanTableView;
import com.zendeno.frontend.d.b.grid.ColumnBase;

import java.util.List;

import javax.management.MBeanOperationInfo;

public class OperationsTable extends MBeanTableView<MBeanOperationInfo> {
    public OperationsTable(OperationsView view) {
        super(view);
    }

    @Override
    protected void addColumns(List<ColumnBase<MBeanOperationInfo>> columns) {
        super.addColumns(columns);

        // The cast requires getOwnerView to return an OperationsView, such as the one given to the
        // constructor.
        columns.add(new OperationColumn((OperationsView) getOwnerView()));
    }
}
