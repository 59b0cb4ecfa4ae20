/*
 * Column definitions for the JVM table. Each constant wraps a ColumnSpec with a header name,
 * width, value class and editable flag, and toString returns that header name; JvmRowModel maps
 * each constant to a JreInstall field.
 */
package com.zendeno.frontend.jvmsearch;

import com.welneria.framework.gui.grid.editing.ColumnSpec;
import com.welneria.framework.gui.grid.editing.ColumnSpecSource;
import com.zendeno.jvm.ModeDefinition;

public enum JvmColumn implements ColumnSpecSource {
    NAME(new ColumnSpec().
            setName("Name").
            setWidth(110).
            setValueClass(String.class).
            setEditable(true)),
    /**
     * The editor context ties this column to JvmHomeEditor, which gives the home cell its browse
     * button.
     */
    JVM_HOME(new ColumnSpec().
            setName("Java Home Directory").
            setWidth(230).
            setValueClass(String.class).
            setEditorContext(JvmHomeEditor.editorContext).
            setEditable(true)),
    /**
     * Edited as a ModeDefinition chosen from the JVM's modes.
     */
    JVM_MODE(new ColumnSpec().
            setName("JVM Mode").
            setWidth(110).
            setValueClass(ModeDefinition.class).
            setEditable(true));

    private ColumnSpec definition;

    JvmColumn(ColumnSpec definition) {
        this.definition = definition;
    }

    public ColumnSpec getColumnSpec() {
        return definition;
    }

    public String toString() {
        return definition.getName();
    }
}
