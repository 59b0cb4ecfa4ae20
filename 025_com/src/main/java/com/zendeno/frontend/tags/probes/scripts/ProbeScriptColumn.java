package com.zendeno.frontend.tags.probes.scripts;

import com.welneria.framework.gui.table.list.Column;
import com.welneria.framework.gui.table.list.ColumnDefinition;
import com.zendeno.frontend.FrontendMessages;

/**
 * Columns of the split script table: script text, and a fixed-width edit button.
 */
public enum ProbeScriptColumn implements Column {

    SCRIPT(new ColumnDefinition()
            .title(FrontendMessages.getMessage("script.list.script.column"))
            .preferredWidth(300)
            .valueClass(String.class)
            .renderer(ProbeScriptCellRenderer.class)),
    /**
     * Editable so clicks reach the button, which acts as its own renderer and editor.
     */
    EDIT(new ColumnDefinition()
            .title(" ")
            .fixedWidth(EditScriptAction.EDIT_BUTTON_WIDTH)
            .renderer(EditScriptAction.class)
            .editor(EditScriptAction.class)
            .editable(true));

    private final ColumnDefinition definition;

    ProbeScriptColumn(ColumnDefinition definition) {
        this.definition = definition;
    }

    @Override
    public ColumnDefinition getDefinition() {
        return definition;
    }

    @Override
    public String toString() {
        return definition.getTitle();
    }
}
