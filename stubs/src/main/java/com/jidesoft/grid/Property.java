// Stand-in for the commercial JIDE class of this name (com.jidesoft.grid), written only with the members this project calls.
package com.jidesoft.grid;

import com.jidesoft.converter.ConverterContext;

/**
 * One row of a {@link PropertyTable}: a named value of some type, possibly in a category; a
 * category row groups the properties below it. Column 0 shows the display name, column 1 the value.
 */
public abstract class Property extends AbstractExpandableRow implements Comparable<Property> {
    private String name;
    private String displayName;
    private String description;
    private Class<?> type;
    private String category;
    private boolean categoryRow;
    private boolean editable = true;
    private EditorContext editorContext;
    private ConverterContext converterContext;

    protected Property() {
        this("");
    }

    protected Property(String name) {
        this(name, "", String.class, null);
    }

    protected Property(String name, String description) {
        this(name, description, String.class, null);
    }

    protected Property(String name, String description, Class<?> type) {
        this(name, description, type, null);
    }

    protected Property(String name, String description, Class<?> type, String category) {
        this.name = name;
        this.description = description;
        this.type = type;
        this.category = category;
    }

    public abstract Object getValue();

    public abstract void setValue(Object value);

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName != null ? displayName : name;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /** The name shown while the row has the focus. */
    public String getFocusDisplayName() {
        return getDisplayName();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Class<?> getType() {
        return type;
    }

    public void setType(Class<?> type) {
        this.type = type;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public boolean isCategoryRow() {
        return categoryRow;
    }

    public void setCategoryRow(boolean categoryRow) {
        this.categoryRow = categoryRow;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public EditorContext getEditorContext() {
        return editorContext;
    }

    public void setEditorContext(EditorContext editorContext) {
        this.editorContext = editorContext;
    }

    public ConverterContext getConverterContext() {
        return converterContext;
    }

    public void setConverterContext(ConverterContext converterContext) {
        this.converterContext = converterContext;
    }

    @Override
    public Object getValueAt(int columnIndex) {
        return columnIndex == 0 ? this : getValue();
    }

    @Override
    public void setValueAt(Object value, int columnIndex) {
        if (columnIndex == 1) {
            setValue(value);
        }
    }

    @Override
    public boolean isCellEditable(int columnIndex) {
        return columnIndex == 1 && isEditable() && !isCategoryRow();
    }

    @Override
    public Class<?> getCellClassAt(int columnIndex) {
        return columnIndex == 1 ? getType() : String.class;
    }

    @Override
    public EditorContext getEditorContextAt(int columnIndex) {
        return columnIndex == 1 ? getEditorContext() : null;
    }

    @Override
    public ConverterContext getConverterContextAt(int columnIndex) {
        return columnIndex == 1 ? getConverterContext() : null;
    }

    /** Orders properties by display name. */
    @Override
    public int compareTo(Property other) {
        String a = getDisplayName() == null ? "" : getDisplayName();
        String b = other == null || other.getDisplayName() == null ? "" : other.getDisplayName();
        return a.compareToIgnoreCase(b);
    }

    @Override
    public String toString() {
        return getDisplayName();
    }
}
