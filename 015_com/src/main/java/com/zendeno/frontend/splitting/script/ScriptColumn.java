/*
 * Defines the two columns of the split script table, each backed by a ColumnConfig that sets its
 * name, width, renderer and editor. SCRIPT shows the script through ScriptCellRenderer. EDIT is a
 * fixed-width editable column whose renderer and editor are both EditScriptButton, and it is sized
 * by that button's preferredWidth.
 */
package com.zendeno.frontend.splitting.script;

import com.welneria.framework.gui.lists.table.ColumnConfig;
import com.welneria.framework.gui.lists.table.ColumnDefinition;

public enum ScriptColumn implements ColumnDefinition {

    // -----------------------------------------------------------------------
    // Enum constants
    // -----------------------------------------------------------------------

    SCRIPT(new ColumnConfig()
        .name("Script").width(300).columnClass(String.class).renderer(ScriptCellRenderer.class)),
    /**
     * The name is a single space, so this column's header and toString show no visible text.
     */
    EDIT(new ColumnConfig()
        .name(" ").fixedWidth(EditScriptButton.preferredWidth).renderer(EditScriptButton.class).editor(EditScriptButton.class).editable(true));


    // -----------------------------------------------------------------------
    // Private members
    // -----------------------------------------------------------------------

    private ColumnConfig config;


    // -----------------------------------------------------------------------
    // Constructor
    // -----------------------------------------------------------------------

    /**
     * Constructor.
     */
    private ScriptColumn(ColumnConfig config) {
        this.config = config;
    }


    // -----------------------------------------------------------------------
    // Implementation of the ColumnDefinition interface
    // -----------------------------------------------------------------------

    @Override
    public ColumnConfig getConfig() {
        return config;
    }


    // -----------------------------------------------------------------------
    // Other public methods
    // -----------------------------------------------------------------------

    @Override
    public String toString() {
        // Column names come only from the config, so renaming a column needs only its ColumnConfig
        // changed.
        return config.getName();
    }

}
