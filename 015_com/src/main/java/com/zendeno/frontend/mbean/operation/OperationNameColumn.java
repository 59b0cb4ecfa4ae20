/*
 * Defines the unsortable, always-visible "Operation" string column. Each cell shows the
 * operation's signature as formatted by OperationInfoUtil, with the owning OperationsTable passed
 * along to it.
 */
package com.zendeno.frontend.mbean.operation;

import com.zendeno.frontend.ui.view.table.ColumnBase;
import com.zendeno.frontend.ui.view.table.ColumnType;
import com.zendeno.openmbean.OperationInfoUtil;

import javax.management.MBeanOperationInfo;

public class OperationNameColumn extends ColumnBase<MBeanOperationInfo> {

    private OperationsTable table;

    public OperationNameColumn(OperationsTable table)
    {
        super("Operation");
        this.table = table;
        initColumn();
    }

    @Override
    protected boolean isSortable()
    {
        return false;
    }

    @Override
    public Object getValue(MBeanOperationInfo operationInfo)
    {
        // The table is passed as the SignatureStyle, so its callbacks decide how tags, grey text,
        // arrows and escaped text are written.
        return OperationInfoUtil.formatSignature(operationInfo, table);
    }

    @Override
    protected ColumnType getType()
    {
        return ColumnType.STRING;
    }

    @Override
    protected int getMaximumWidth()
    {
        return -1;
    }

    @Override
    protected boolean isVisible()
    {
        return true;
    }

}
