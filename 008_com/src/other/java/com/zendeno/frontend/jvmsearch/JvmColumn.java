/*
 * Defines the three columns of the JVM table, each carrying its header name, width, value class
 * and editability in a ColumnDefinition.
 */
package com.zendeno.frontend.jvmsearch;

import com.zendeno.model.jvm.JvmMode;
import com.sylanex.base.widgets.table.ColumnDefinition;
import com.sylanex.base.widgets.table.TableColumn;

public enum JvmColumn implements TableColumn {
    NAME(new ColumnDefinition().name("Name").width(110).valueClass(String.class).editable(true)),
    /**
     * The editor context routes this String column to JvmHomeCellEditor, which JvmListPanel
     * registers for that context, while Name keeps the default String editor.
     */
    JVM_HOME(new ColumnDefinition().name("Java Home Directory").width(230).valueClass(String.class).editorContext(JvmHomeCellEditor.editorContext).editable(true)),
    JVM_MODE(new ColumnDefinition().name("JVM Mode").width(110).valueClass(JvmMode.class).editable(true));

    private ColumnDefinition columnDefinition;

    private JvmColumn(ColumnDefinition columnDefinition) {
        this.columnDefinition = columnDefinition;
    }

    public ColumnDefinition getColumnDefinition() {
        return columnDefinition;
    }

    @Override
    public String toString() {
        return columnDefinition.getName();
    }
}
