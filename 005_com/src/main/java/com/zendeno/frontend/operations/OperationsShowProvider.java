/*
 * Filter menu for the operations table that reports its icon name, its localized label and the
 * settings key "showOperations". The filtering itself comes from ColumnFilterMenu.
 */
package com.zendeno.frontend.operations;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.display.RowType;
import com.zendeno.frontend.table.filter.ColumnFilterMenu;

import javax.management.MBeanOperationInfo;

public class OperationsShowProvider extends ColumnFilterMenu<RowType, MBeanOperationInfo> {
    public OperationsShowProvider(OperationsView view) {
        super(view);
    }

    @Override
    public String getIconName() {
        return "mbean_operations";
    }

    @Override
    public String getLabel() {
        return FrontendMessages.getMessage("operations.show.label");
    }

    @Override
    public String getSettingsKey() {
        return "showOperations";
    }
}
