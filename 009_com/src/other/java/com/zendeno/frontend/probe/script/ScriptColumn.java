/*
 * Describes the two columns of the script table. One shows the script through ScriptCellRenderer;
 * the other is a fixed-width edit column whose button is both its renderer and its editor.
 */
package com.zendeno.frontend.probe.script;

import com.welneria.framework.gui.table.columns.ColumnDescriptor;
import com.welneria.framework.gui.table.columns.ColumnInfo;
import com.zendeno.frontend.FrontendMessages;

public enum ScriptColumn implements ColumnDescriptor {
    SCRIPT(new ColumnInfo()
        .name(FrontendMessages.getMessage("script.list.script.column"))
        .width(300).type(String.class).renderer(ScriptCellRenderer.class)),
    /**
     * Marked editable so that the table sends clicks in this column to the EditScriptAction
     * editor.
     */
    EDIT(new ColumnInfo()
        .name(" ")
        .fixedWidth(EditScriptAction.BUTTON_WIDTH)
        .renderer(EditScriptAction.class)
        .editor(EditScriptAction.class)
        .editable(true));
    
    private final ColumnInfo column;
    
    ScriptColumn(ColumnInfo column) {
        this.column = column;
    }

    @Override
    public ColumnInfo getColumnInfo() {
        return column;
    }

    @Override
    public String toString() {
        return column.getName();
    }
}
