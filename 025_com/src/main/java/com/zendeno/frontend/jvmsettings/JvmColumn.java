package com.zendeno.frontend.jvmsettings;

import com.welneria.framework.gui.table.columns.ColumnDefinition;
import com.welneria.framework.gui.table.columns.ColumnInfo;

/**
 * Columns of the JVM table. Only the name is edited in the table, with JvmNameCellEditor; the home
 * directory is chosen when a JVM is added and the version is read from it.
 */
public enum JvmColumn implements ColumnDefinition
{
    NAME(new ColumnInfo().title("Name").width(150).type(String.class).editor(JvmNameCellEditor.EDITOR_CONTEXT).editable(true)),
    JVM_HOME(new ColumnInfo().title("Java Home Directory").width(280).type(String.class)),
    VERSION(new ColumnInfo().title("Version").width(90).type(String.class));

    private final ColumnInfo columnInfo;

    JvmColumn(ColumnInfo columnInfo)
    {
        this.columnInfo = columnInfo;
    }

    @Override
    public ColumnInfo getColumnInfo()
    {
        return columnInfo;
    }

    @Override
    public String toString()
    {
        return columnInfo.getTitle();
    }
}
