/*
 * Table row backed by one Filter, exposing its type and name as the two ColumnType columns. Only
 * the name of a top-level row can be edited; rows nested under a group are read-only and drawn
 * with a locked background. Edits through the row are written to the Filter while the row is
 * detached as listener, and changes the Filter reports from elsewhere are passed to the
 * FilterTreePanel through onDataChanged.
 */
package com.zendeno.frontend.filters.ui;

import com.grid.tree.EnumRow;
import com.grid.tree.ExpandableTablePane;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.validation.ValidationResult;
import com.zendeno.frontend.filters.model.Filter;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class FilterItemRow extends EnumRow<ColumnType> implements PropertyChangeListener {
    public static final int TYPE_COLUMN = 0;
    public static final int NAME_COLUMN = 1;

    private static final CellStyle editableStyle = new CellStyle();
    /**
     * Background for rows below the top level; editableStyle keeps the default look.
     */
    private static final CellStyle lockedStyle = new CellStyle();

    static {
        lockedStyle.setBackground(new Color(235, 235, 235));
    }

    private Filter item;
    private FilterTreePanel editor;

    public FilterItemRow(Filter item, FilterTreePanel editor) {
        this.item = item;
        this.editor = editor;
    }

    public Filter getItem() {
        return item;
    }

    protected Object getValue(ColumnType type) {
        switch (type) {
            case TYPE:
                return item.getType();
            case NAME:
                return item.getName();
            default:
                throw new RuntimeException(type.toString());
        }
    }

    protected void setValue(Object value, ColumnType type) {
        // Detaching first means the property change fired by this very edit does not reach
        // propertyChange; the row is registered again afterwards.
        item.removePropertyChangeListener(this);
        switch (type) {
            case TYPE:
                item.setType((FilterType)value);
                break;
            case NAME:
                item.setName((String)value);
                break;
            default:
                throw new RuntimeException(type.toString());
            }
        item.addPropertyChangeListener(this);
    }

    protected Class<ColumnType> getEnumType() {
        return ColumnType.class;
    }

    protected boolean isEditableColumn(ColumnType type) {
        // Level 0 is a row directly under the table root; child rows added by GroupRow sit at a
        // deeper level.
        return type == ColumnType.NAME && isTopLevel();
    }

    private boolean isTopLevel() {
        return getLevel() == 0;
    }

    protected ValidationResult validateName(Object oldValue, Object newValue, ColumnType index, ExpandableTablePane pane) {
        String entered = (String)newValue;
        // Whitespace-only names are rejected like empty ones, e.g. "  " trims to length 0; the
        // message uses getItemName, which GroupRow overrides.
        boolean empty = entered.trim().length() == 0;

        if(empty) {
            return new ValidationResult(0, false, 1, "Please enter a non-empty " + getItemName() + ".");
        }

        return ValidationResult.OK;
    }

    protected String getItemName() {
        return "package or class name";
    }

    protected CellStyle getCellStyle(ColumnType type) {
        return isTopLevel() ? editableStyle : lockedStyle;
    }

    public void propertyChange(PropertyChangeEvent evt) {
        if(evt.getSource() == item) {
            editor.onDataChanged();
        }
    }
}
