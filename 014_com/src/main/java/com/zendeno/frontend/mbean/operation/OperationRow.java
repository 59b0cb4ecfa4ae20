/*
 * Defines the single "Operation" column of the operations table. Each cell is the operation's
 * description, written as styled markup through the view, and cells are sorted as strings.
 */
package com.zendeno.frontend.mbean.operation;

import com.zendeno.mbean.OperationsUtil;
import com.zendeno.frontend.table.ColumnDefinition;
import com.zendeno.frontend.table.ColumnSortType;

import javax.management.MBeanOperationInfo;

public class OperationRow extends ColumnDefinition<MBeanOperationInfo> {
    private MBeanOperationsView view;

    public OperationRow(MBeanOperationsView view) {
        super("Operation");

        this.view = view;

        // initialize() runs only after view is assigned, because getCellValue reads view.
        initialize();
    }

    @Override
    protected boolean shouldInit() {
        return false;
    }

    @Override
    public Object getCellValue(MBeanOperationInfo info) {
        // OperationsUtil.describe writes the description through the view's StyledText methods, so
        // the text holds styled markup; isStyled returns true for this column.
        return OperationsUtil.describe(info, view);
    }

    @Override
    protected ColumnSortType getType() {
        return ColumnSortType.STRING;
    }

    @Override
    protected int getRowHeightFactor() {
        return -1;
    }

    @Override
    protected boolean isStyled() {
        return true;
    }
}
