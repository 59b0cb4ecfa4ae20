// Stand-in for the IDE's table column description, which only the IntelliJ IDEA host supplies.
package com.intellij.util.ui;

import java.util.Comparator;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public abstract class ColumnInfo<Item, Aspect> {
    private String name;

    public ColumnInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public abstract Aspect valueOf(Item item);

    public Comparator<Item> getComparator() {
        return null;
    }

    public boolean isSortable() {
        return getComparator() != null;
    }

    public Class<?> getColumnClass() {
        return String.class;
    }

    public TableCellRenderer getRenderer(Item item) {
        return null;
    }

    public int getWidth(JTable table) {
        return -1;
    }
}
