package com.welneria.framework.gui.table.columns;

import com.jidesoft.grid.EditorContext;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Title, width, value type, editor and editability of a table column, set in builder style.
 */
public class ColumnInfo {
    private String title = "";
    private int width = 100;
    private Class<?> type = Object.class;
    private EditorContext editor;
    private boolean editable;
    private boolean fixedWidth;
    private Class<? extends TableCellRenderer> rendererClass;
    private Class<? extends TableCellEditor> editorClass;

    public ColumnInfo title(String title) {
        this.title = title;
        return this;
    }

    public ColumnInfo width(int width) {
        this.width = width;
        return this;
    }

    /**
     * A column the user cannot resize: its width stays at the given width.
     */
    public ColumnInfo fixedWidth(int width) {
        this.width = width;
        this.fixedWidth = true;
        return this;
    }

    /**
     * The renderer class of the column; the table panel makes one instance for the column.
     */
    public ColumnInfo renderer(Class<? extends TableCellRenderer> rendererClass) {
        this.rendererClass = rendererClass;
        return this;
    }

    /**
     * The editor class of the column; the table panel makes one instance for the column.
     */
    public ColumnInfo editor(Class<? extends TableCellEditor> editorClass) {
        this.editorClass = editorClass;
        return this;
    }

    public ColumnInfo type(Class<?> type) {
        this.type = type;
        return this;
    }

    public ColumnInfo editor(EditorContext editor) {
        this.editor = editor;
        return this;
    }

    public ColumnInfo editable(boolean editable) {
        this.editable = editable;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public int getWidth() {
        return width;
    }

    public Class<?> getType() {
        return type;
    }

    public EditorContext getEditor() {
        return editor;
    }

    public boolean isEditable() {
        return editable;
    }

    public boolean isFixedWidth() {
        return fixedWidth;
    }

    public Class<? extends TableCellRenderer> getRendererClass() {
        return rendererClass;
    }

    public Class<? extends TableCellEditor> getEditorClass() {
        return editorClass;
    }
}
