// Stand-in for the IDE's list-backed table view, which only the IntelliJ IDEA host supplies.
package com.intellij.ui.table;

import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.ListTableModel;

import java.util.List;
import javax.swing.table.TableCellRenderer;

public class TableView<Item> extends JBTable {
    public TableView() {
        this(new ListTableModel<>());
    }

    public TableView(ListTableModel<Item> model) {
        super(model);
    }

    @SuppressWarnings("unchecked")
    public ListTableModel<Item> getListTableModel() {
        return (ListTableModel<Item>) getModel();
    }

    public void setModelAndUpdateColumns(ListTableModel<Item> model) {
        setModel(model);
    }

    public List<Item> getItems() {
        return getListTableModel().getItems();
    }

    public void setSelection(java.util.Collection<Item> selection) {
        clearSelection();
        for (Item item : selection) {
            int row = getItems().indexOf(item);
            if (row >= 0) {
                int viewRow = convertRowIndexToView(row);
                addRowSelectionInterval(viewRow, viewRow);
            }
        }
    }

    public Item getSelectedObject() {
        int row = getSelectedRow();
        return row < 0 ? null : getListTableModel().getItem(convertRowIndexToModel(row));
    }

    @Override
    @SuppressWarnings("unchecked")
    public TableCellRenderer getCellRenderer(int row, int column) {
        ColumnInfo<Item, ?> info = getListTableModel().getColumnInfos()[convertColumnIndexToModel(column)];
        TableCellRenderer renderer = info.getRenderer(getListTableModel().getItem(convertRowIndexToModel(row)));
        return renderer != null ? renderer : super.getCellRenderer(row, column);
    }
}
