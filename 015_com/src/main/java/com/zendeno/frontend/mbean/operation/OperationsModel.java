/*
 * Row model for the operations table, whose row objects are MBeanOperationInfo instances;
 * toRowObject only casts. addRows appends an adapted OperationNameColumn to the given list after
 * the base class has handled that list.
 */
package com.zendeno.frontend.mbean.operation;

import com.zendeno.frontend.ui.view.table.RowModel;

import java.util.List;

import javax.management.MBeanOperationInfo;

public class OperationsModel extends RowModel {

    public OperationsModel(OperationsTable table)
    {
        super(table);
    }

    protected MBeanOperationInfo toOperationInfo(Object rowObject)
    {
        // Throws ClassCastException for any other row type.
        return (MBeanOperationInfo) rowObject;
    }

    @Override
    protected void addRows(List packRowObjects)
    {
        super.addRows(packRowObjects);

        packRowObjects.add(adaptColumn(new OperationNameColumn((OperationsTable) getOwnerTable())));
    }

    @Override
    protected Object toRowObject(Object rowObject)
    {
        return toOperationInfo(rowObject);
    }
}
