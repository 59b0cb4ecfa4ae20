/*
 * The two columns of the split script table: a script column 300 wide with the script renderer,
 * and an editable edit column that uses EditScriptAction as both renderer and editor.
 */
package com.zendeno.frontend.tags.probes.scripts;

import com.welneria.framework.gui.table.columns.ColumnDefinition;
import com.welneria.framework.gui.table.columns.ColumnInfo;
import com.zendeno.frontend.FrontendMessages;

public enum ProbeScriptColumn implements ColumnDefinition {

    SCRIPT(new ColumnInfo()
            .title(FrontendMessages.getMessage("script.list.script.column"))
            .width(300)
            .type(String.class)
            .renderer(ProbeScriptCellRenderer.class)),
    EDIT(new ColumnInfo()
            .title(" ")
            .fixedWidth(EditScriptAction.EDIT_BUTTON_WIDTH)
            .renderer(EditScriptAction.class)
            .editor(EditScriptAction.class)
            .editable(true));

    private final ColumnInfo definition;

    ProbeScriptColumn(ColumnInfo definition) {
        this.definition = definition;
    }

    @Override
    public ColumnInfo getColumnInfo() {
        return definition;
    }

    @Override
    public String toString() {
        // Returns the column title, so the edit column prints as a single space.
        return definition.getTitle();
    }
}
