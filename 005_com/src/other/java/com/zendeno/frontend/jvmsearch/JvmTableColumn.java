/*
 * Column definitions for the JRE table: a name column and a JVM home column, both String valued
 * and auto sized, each wrapping a ColumnConfig that getConfig hands to the table code.
 */
package com.zendeno.frontend.jvmsearch;

import com.welneria.framework.gui.Messages2;
import com.welneria.framework.gui.grid.table.ColumnConfig;
import com.welneria.framework.gui.grid.table.ColumnDef;
import com.zendeno.frontend.FrontendMessages;

public enum JvmTableColumn implements ColumnDef {

    NAME(new ColumnConfig()
            .setTitle(Messages2.getString("name.column"))
            .setPreferredWidth(110)
            .setValueType(String.class)
            .setAutoSize(true)),

    JVM_HOME(new ColumnConfig()
            .setTitle(FrontendMessages.getMessage("jvm.home.column"))
            .setPreferredWidth(230)
            .setValueType(String.class)
            .setEditorContext(JvmHomeEditor.JVM_HOME_CONTEXT)
            .setAutoSize(true)
    );

    private final ColumnConfig column;

    JvmTableColumn(ColumnConfig column) {
        this.column = column;
    }

    @Override
    public ColumnConfig getConfig() {
        return column;
    }

    @Override
    public String toString() {
        // Returning the title lets a constant serve as display text, as the help text in
        // JreSelectionDialog does with JVM_HOME.
        return column.getTitle();
    }
}
