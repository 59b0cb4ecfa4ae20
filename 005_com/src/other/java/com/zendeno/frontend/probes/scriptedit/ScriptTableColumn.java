/*
 * Column set for the script grid. SCRIPT shows the code through ScriptCellRenderer at a preferred
 * width of 300. EDIT is a fixed-width, editable column whose renderer and editor are both
 * EditScriptButton, with a blank title. toString returns each column's title.
 */
package com.zendeno.frontend.probes.scriptedit;

import com.welneria.framework.gui.grid.table.ColumnConfig;
import com.welneria.framework.gui.grid.table.ColumnDef;
import com.zendeno.frontend.FrontendMessages;

public enum ScriptTableColumn implements ColumnDef {
    SCRIPT(new ColumnConfig().setTitle(FrontendMessages.getMessage("script.list.script.column"))
        .setPreferredWidth(300).setValueType(String.class).setRenderer(ScriptCellRenderer.class)),

    EDIT(new ColumnConfig().setTitle(" ").setAllWidths(EditScriptButton.BUTTON_WIDTH)
        .setRenderer(EditScriptButton.class).setEditor(EditScriptButton.class).setEditable(true));

    private final ColumnConfig column;

    private ScriptTableColumn(ColumnConfig column) {
        this.column = column;
    }

    public ColumnConfig getConfig() {
        return column;
    }

    @Override
    public String toString() {
        return column.getTitle();
    }
}
