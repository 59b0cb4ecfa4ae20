package com.welneria.framework.gui.table.columns;

import com.jidesoft.grid.EditorContext;

/**
 * Title, width, value type, editor and editability of a table column, set in builder style.
 */
public class ColumnInfo {
    private String title = "";
    private int width = 100;
    private Class<?> type = Object.class;
    private EditorContext editor;
    private boolean editable;

    public ColumnInfo title(String title) {
        this.title = title;
        return this;
    }

    public ColumnInfo width(int width) {
        this.width = width;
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
}
