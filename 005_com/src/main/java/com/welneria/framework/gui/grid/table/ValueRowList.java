/*
 * Grid panel that edits a list of values with one row per value, using each row's name as its
 * text. setValues formats each value into a new row, and getValues commits any open edit and
 * parses every row's name back. Subclasses supply the row factory, the name column and the two
 * conversions.
 */
package com.welneria.framework.gui.grid.table;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

public abstract class ValueRowList<E extends NamedRow, T>
    extends AbstractGridPanel<E>
{
    public ValueRowList(Component parent)
    {
        super(parent);
    }

    protected abstract ColumnDef getType();

    @Override
    public void beforeEdit()
    {
        // Creates a row with an empty name and schedules editing of its name column, whose index
        // is the ColumnDef ordinal.
        E row = createItem("");
        ColumnDef type = getType();
        editCellLater(row, type.ordinal());
    }

    protected abstract E createItem(String paramString);

    public boolean containsValue(String text)
    {
        List<E> rows = getRows();
        for (E row : rows) {
            // The match is exact and case-sensitive and stops at the first hit.
            if (row.getName().equals(text)) {
                return true;
            }
        }
        return false;
    }

    protected abstract T parseValue(String paramString);

    protected abstract String formatValue(T paramT);

    public void setValues(List<T> values)
    {
        List<E> items = new ArrayList<>();
        // A null list produces an empty grid rather than an error.
        if (values != null) {
            for (T value : values) {
                E item = createItem(formatValue(value));
                items.add(item);
            }
        }
        setRows(items);
    }

    public List<T> getValues()
    {
        // Committing first makes text still held in an open editor part of the result.
        commitCellEdit();

        List<E> rows = getRows();
        List<T> list = new ArrayList<>(rows.size());
        for (E row : rows) {
            T value = parseValue(row.getName());
            list.add(value);
        }
        return list;
    }
}
