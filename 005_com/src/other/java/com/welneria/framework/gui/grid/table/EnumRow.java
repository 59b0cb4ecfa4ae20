/*
 * Base row whose columns are the constants of an enum. Each column-indexed call maps the index to
 * the constant with that ordinal and dispatches to a typed hook that subclasses override. By
 * default the row is visible, enabled, sortable and filterable, has no editable cells, display
 * text or own style, and passes validation. Value class and editor context fall back to the
 * constant's ColumnConfig. A row counts as expandable only when it has children.
 */
package com.welneria.framework.gui.grid.table;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.DefaultExpandableRow;
import com.jidesoft.grid.EditorContext;
import com.jidesoft.validation.ValidationResult;

import java.util.Objects;

public abstract class EnumRow<T extends Enum<T> & ColumnDef>
    extends DefaultExpandableRow
{
    public boolean isRowVisible()
    {
        return true;
    }

    public boolean isRowEnabled()
    {
        return true;
    }

    public boolean isSortable()
    {
        return true;
    }

    public boolean isFilterable()
    {
        return true;
    }

    protected boolean isEditableFor(T type)
    {
        return false;
    }

    public final boolean isCellEditable(int column)
    {
        Enum type = getEnumAt(column);
        // Editability is decided per column by isEditableFor, which is false unless overridden.
        return isEditableFor((T)type);
    }

    @Override
    public final Object getValueAt(int column)
    {
        Enum type = getEnumAt(column);

        Object retVal = getCellValue((T)type);
        return retVal;
    }

    protected abstract Object getCellValue(T paramT);

    public final void setValueAt(Object value, int column)
    {
        Enum type = getEnumAt(column);
        setCellValue(value, (T)type);
    }

    /**
     * By default, writes are ignored.
     */
    protected void setCellValue(Object value, T type) {}

    public final String getDisplayText(int column)
    {
        Enum type = getEnumAt(column);

        return formatDisplay((T)type);
    }

    protected String formatDisplay(T type)
    {
        // A null result makes ConfigTreeTable show its default tooltip.
        return null;
    }

    // Resolves the column index to the enum constant with that ordinal
    protected T getEnumAt(int column)
    {
        Class<T> type = getEnumType();
        for (T t : type.getEnumConstants()) {
            if (t.ordinal() == column) {
                return t;
            }
        }
        throw new RuntimeException(String.valueOf(column));
    }

    protected abstract Class<T> getEnumType();

    public final Class getCellClassAt(int column)
    {
        Enum type = getEnumAt(column);
        return getColumnType((T)type);
    }

    protected Class getColumnType(T type)
    {
        // The cast holds because T is bounded by ColumnDef.
        ColumnDef col = (ColumnDef)type;
        ColumnConfig column = col.getConfig();
        return column.getValueType();
    }

    public final ValidationResult validateCell(Object oldValue, Object newValue, int column, AbstractGridPanel panel)
    {
        Enum type = getEnumAt(column);

        ValidationResult result = validateValue(oldValue, newValue, (T)type, panel);
        return result;
    }

    protected ValidationResult validateValue(Object oldValue, Object newValue, T type, AbstractGridPanel panel)
    {
        return ValidationResult.OK;
    }

    public final EditorContext getEditorContextAt(int column)
    {
        Enum type = getEnumAt(column);

        EditorContext context = getEditorContext((T)type);
        // A row-specific context wins; otherwise the column's configured context is used, which
        // may also be null.
        if (context == null)
        {
            ColumnDef col = (ColumnDef)type;
            ColumnConfig column2 = col.getConfig();
            context = column2.getEditorContext();
        }
        return context;
    }

    protected EditorContext getEditorContext(T type)
    {
        return null;
    }

    public final CellStyle getCellStyleAt(int column)
    {
        Enum type = getEnumAt(column);

        return getCellStyle((T)type);
    }

    protected CellStyle getCellStyle(T type)
    {
        // ConfigTableModel returns this value in place of the column style whenever the row
        // exists.
        return null;
    }

    public boolean isExpandable()
    {
        return hasChildren();
    }

    protected ValidationResult errorResult(String errorMsg)
    {
        // Builds a failure of the same form NamedRow uses for its messages.
        return new ValidationResult(0, false, 1, errorMsg);
    }

    public boolean isSameRow(EnumRow row)
    {
        // Relies on equals, and a null argument gives false.
        return Objects.equals(row, this);
    }
}
