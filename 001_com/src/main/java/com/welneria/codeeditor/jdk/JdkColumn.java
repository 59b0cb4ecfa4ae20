/*
 * Defines the four columns of the JDK table, each with its title and width. The three text columns
 * also carry a value type, an editor context and an editable flag, which JdkTableModel and the
 * table's cell editors rely on.
 */
package com.welneria.codeeditor.jdk;

import com.welneria.codeeditor.EditorMessages;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.table.columns.ColumnDefinition;
import com.welneria.framework.gui.table.columns.ColumnInfo;

public enum JdkColumn implements ColumnDefinition {
    NAME(new ColumnInfo().
                title(Messages.getString("name.column")).
                width(60).
                type(String.class).
                editor(JdkTable.plainStringContext).
                editable(true)),
    JAVA_HOME(new ColumnInfo().
                title(EditorMessages.getString("jdk.java.home.column")).
                width(200).
                type(String.class).
                editor(JdkHomeEditor.EDITOR_CONTEXT).
                editable(true)),
    JAVADOC_DIRECTORY(new ColumnInfo().
                title(EditorMessages.getString("jdk.javadoc.directory.column")).
                width(200).
                type(String.class).
                editor(JavadocEditor.javadocDirectoryContext).
                editable(true)),
    /**
     * JAVA_VERSION gets no editor and is not marked editable here, and JdkTableModel.setValue
     * rejects it with an exception.
     */
    JAVA_VERSION(new ColumnInfo().
                title(EditorMessages.getString("jdk.java.version.column")).
                width(80));
    
    private final ColumnInfo columnInfo;
    JdkColumn(ColumnInfo columnInfo) {
        this.columnInfo = columnInfo;
    }
    @Override
    public ColumnInfo getColumnInfo() {
        return columnInfo;
    }

    @Override
    public String toString() {
        // Returns the localized column title, so an enum constant shown as text reads as its
        // header.
        return columnInfo.getTitle();
    }
}
