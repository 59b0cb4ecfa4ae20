// Stand-in for the commercial JIDE class of this name (com.jidesoft.grid), written only with the members this project calls.
package com.jidesoft.grid;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * A table that sorts its rows when a header cell is clicked, if its model is a
 * {@link SortableTableModel}; {@link #getActualRowAt(int)} maps a view row to the wrapped model.
 */
public class SortableTable extends CategorizedTable {
    private boolean sortable = true;

    public SortableTable() {
        super();
        installSorting();
    }

    public SortableTable(TableModel model, TableColumnModel columnModel) {
        super(model, columnModel);
        installSorting();
    }

    public SortableTable(TableModel model, TableColumnModel columnModel, ListSelectionModel selectionModel) {
        super(model, columnModel, selectionModel);
        installSorting();
    }

    public SortableTable(int numRows, int numColumns) {
        super(numRows, numColumns);
        installSorting();
    }

    public SortableTable(Object[][] rowData, Object[] columnNames) {
        super(rowData, columnNames);
        installSorting();
    }

    public SortableTable(java.util.Vector<? extends java.util.Vector> rowData, java.util.Vector<?> columnNames) {
        super(rowData, columnNames);
        installSorting();
    }

    public SortableTable(TableModel model) {
        super(model);
        installSorting();
    }

    private void installSorting() {
        JTableHeader header = getTableHeader();
        if (header != null) {
            header.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    JTableHeader hdr = (JTableHeader) e.getSource();
                    if (columnAutoResizable && e.getClickCount() == 2 && hdr.getCursor().getType() == java.awt.Cursor.E_RESIZE_CURSOR) {
                        int c = hdr.columnAtPoint(new java.awt.Point(e.getX() - 3, e.getY()));
                        if (c >= 0) {
                            fitColumn(c);
                        }
                        return;
                    }
                    if (!sortable || !SwingUtilities.isLeftMouseButton(e) || e.getClickCount() != 1) {
                        return;
                    }
                    JTableHeader h = (JTableHeader) e.getSource();
                    if (h.getResizingColumn() != null) {
                        return;
                    }
                    int column = h.columnAtPoint(e.getPoint());
                    if (column >= 0) {
                        toggleSortOrder(convertColumnIndexToModel(column));
                    }
                }
            });
        }
    }

    @Override
    protected JTableHeader createDefaultTableHeader() {
        return new SortableTableHeader(columnModel);
    }

    @Override
    public void setModel(TableModel model) {
        super.setModel(model);
        if (model instanceof SortableTableModel) {
            ((SortableTableModel) model).addSortListener(e -> {
                if (getModel() == e.getSource()) {
                    sortChanged(e);
                }
            });
        }
    }

    public boolean isSortable() {
        return sortable;
    }

    public void setSortable(boolean sortable) {
        this.sortable = sortable;
    }

    /** The sortable model the table shows, or null. */
    public SortableTableModel getSortableTableModel() {
        TableModel m = getModel();
        return m instanceof SortableTableModel ? (SortableTableModel) m : null;
    }

    /** Sorts by the model column, or reverses its order if it is already the sort column. */
    public void toggleSortOrder(int modelColumn) {
        SortableTableModel m = getSortableTableModel();
        if (m != null && sortable) {
            m.toggleSortOrder(modelColumn);
        }
    }

    @Override
    public int getActualRowAt(int row) {
        SortableTableModel m = getSortableTableModel();
        return m == null ? row : m.getActualRowAt(row);
    }

    /** The view row that shows the given row of the wrapped model, or -1. */
    public int getSortedRowAt(int actualRow) {
        SortableTableModel m = getSortableTableModel();
        return m == null ? actualRow : m.getSortedRowAt(actualRow);
    }

    /** Sorts ascending by the model column. */
    public void sortColumn(int modelColumn) {
        SortableTableModel m = getSortableTableModel();
        if (m != null) {
            m.sortColumn(modelColumn, true, true);
        }
    }

    private boolean multiColumnSortable;
    private boolean columnAutoResizable;

    public boolean isMultiColumnSortable() {
        return multiColumnSortable;
    }

    /** Whether more than one column may take part in the sort (this table sorts by one column). */
    public void setMultiColumnSortable(boolean multiColumnSortable) {
        this.multiColumnSortable = multiColumnSortable;
    }

    public boolean isColumnAutoResizable() {
        return columnAutoResizable;
    }

    /** Whether a double click on a header border fits the column to its content. */
    public void setColumnAutoResizable(boolean columnAutoResizable) {
        this.columnAutoResizable = columnAutoResizable;
    }

    /** Makes the column as wide as its widest cell (and header). */
    private void fitColumn(int column) {
        int width = 20;
        javax.swing.table.TableColumn tc = getColumnModel().getColumn(column);
        javax.swing.table.TableCellRenderer hr = tc.getHeaderRenderer() != null ? tc.getHeaderRenderer()
                : getTableHeader().getDefaultRenderer();
        width = Math.max(width, hr.getTableCellRendererComponent(this, tc.getHeaderValue(), false, false, -1, column)
                .getPreferredSize().width);
        for (int row = 0; row < getRowCount(); row++) {
            width = Math.max(width, prepareRenderer(getCellRenderer(row, column), row, column).getPreferredSize().width
                    + getIntercellSpacing().width + 4);
        }
        tc.setPreferredWidth(width);
    }

    /** Called after the rows were sorted; repaints the header. */
    public void sortChanged(SortEvent event) {
        if (getTableHeader() != null) {
            getTableHeader().repaint();
        }
        repaint();
    }
}
