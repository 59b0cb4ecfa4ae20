/*
 * Defines the four JDK table columns, each with a header, width, value class and, for the editable
 * ones, an editor context; toString returns the header.
 */
package com.welneria.jdk.settings;

import com.welneria.framework.gui.grid.editing.ColumnSpec;
import com.welneria.framework.gui.grid.editing.ColumnSpecSource;

/**
 * Column definitions for the JDK table.
 */
public enum JdkColumn
    implements ColumnSpecSource
{
    /**
     * Uses the plain text-field editor context, unlike the next two columns, which get directory
     * editors with a browse button.
     */
    NAME(new ColumnSpec()
            .setName("Name")
            .setWidth(60)
            .setValueClass(String.class)
            .setEditorContext(JdkTableModel.PLAIN_STRING_CONTEXT)
            .setEditable(true)),
    JAVA_HOME(new ColumnSpec()
            .setName("Java Home Directory")
            .setWidth(200)
            .setValueClass(String.class)
            .setEditorContext(JdkHomeEditor.JDK_HOME_CONTEXT)
            .setEditable(true)),
    JAVADOC_DIRECTORY(new ColumnSpec()
            .setName("Javadoc Directory")
            .setWidth(200)
            .setValueClass(String.class)
            .setEditorContext(JavadocDirectoryEditor.JAVADOC_DIRECTORY_CONTEXT)
            .setEditable(true)),
    /**
     * Sets neither an editor context nor editable; the version value is filled in by home
     * detection in applyJavaHome.
     */
    JAVA_VERSION(new ColumnSpec()
            .setName("Java Version")
            .setWidth(80));

    private ColumnSpec column;

    private JdkColumn(ColumnSpec column)
    {
        this.column = column;
    }
    
    public ColumnSpec getColumnSpec()
    {
        return column;
    }

    public String toString()
    {
        return column.getName();
    }
}
