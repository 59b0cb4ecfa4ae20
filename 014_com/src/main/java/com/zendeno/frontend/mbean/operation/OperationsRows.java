/*
 * Supplies the row model of the operations table. It treats each list element as an
 * MBeanOperationInfo and adds the filtered Operation column after the base columns.
 */
package com.zendeno.frontend.mbean.operation;

import com.zendeno.frontend.ui.widgets.table.FilterableRowModel;

import java.util.List;

import javax.management.MBeanOperationInfo;

public class OperationsRows extends FilterableRowModel {
    public OperationsRows(MBeanOperationsView table) {
        super(table);
    }

    protected MBeanOperationInfo toOperationInfo(Object value) {
        return (MBeanOperationInfo) value;
    }

    @Override
    protected void defineColumns(List columnDefinitions) {
        super.defineColumns(columnDefinitions);

        // Base columns are defined first, and then the OperationRow, wrapped by addFilter, is
        // appended to the list.
        columnDefinitions.add(addFilter(new OperationRow((MBeanOperationsView) getTreeTable())));
    }

    @Override
    protected Object toRowValue(Object listElem) {
        return toOperationInfo(listElem);
    }
}
