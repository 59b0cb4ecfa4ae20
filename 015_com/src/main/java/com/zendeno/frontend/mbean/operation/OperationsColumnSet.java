/*
 * Column set for the operations table: it stores its settings under the "mbean_operations" key,
 * reports the operations tab id, and defines no custom columns.
 */
package com.zendeno.frontend.mbean.operation;

import com.welneria.framework.gui.SettingsKey;
import com.zendeno.frontend.ui.view.CustomColumn;
import com.zendeno.frontend.ui.view.table.ColumnSet;

import javax.management.MBeanOperationInfo;

public class OperationsColumnSet extends ColumnSet<CustomColumn, MBeanOperationInfo> {

    public OperationsColumnSet(OperationsTable table)
    {
        super(table);
    }

    @Override
    protected SettingsKey getSettings()
    {
        return SettingsKey.forId("mbean_operations");
    }

    @Override
    public String getId()
    {
        return OperationsTab.TAB_ID;
    }

    @Override
    protected CustomColumn[] getColumns()
    {
        return new CustomColumn[] {
            // no custom columns
        };
    }

}
