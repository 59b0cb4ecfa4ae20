package com.zendeno.frontend.splitting.script;

import com.welneria.framework.gui.list.table.ColumnDefinition;
import com.welneria.framework.gui.list.table.TableColumnDescriptor;

/**
 * The columns of the script table.
 */
public enum ScriptColumn implements TableColumnDescriptor {

    /**
     * Constant order is the column order, because the panel returns values() as its columns.
     */
    SCRIPT(new ColumnDefinition()
                    .setName("Script")
                    .setWidth(300)
                    .setColumnClass(String.class)
                    .setRendererClass(ScriptCellRenderer.class)),

    /**
     * The blank name leaves the header empty. The column is editable so that clicks reach the
     * button editor; a renderer only paints.
     */
    EDIT(new ColumnDefinition()
                 .setName(" ")
                 .setFixedWidth(EditScriptButton.preferredWidth)
                 .setRendererClass(EditScriptButton.class)
                 .setEditorClass(EditScriptButton.class)
                 .setEditable(true));

    private ColumnDefinition definition;

    /**
     * Constructor for the script column.
     *
     * @param definition the column  definition
     */
    private ScriptColumn(ColumnDefinition definition) {
        this.definition = definition;
    }

    /**
     * @return the column definition
     */
    @Override
    public ColumnDefinition getDefinition() {
        return definition;
    }

    /**
     * @return The name of the column.
     */
    @Override
    public String toString() {
        return definition.getName();
    }
}
