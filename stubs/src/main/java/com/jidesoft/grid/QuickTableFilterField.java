// Stand-in for the commercial JIDE class of this name (com.jidesoft.grid), written only with the members this project calls.
package com.jidesoft.grid;

import javax.swing.JTable;
import javax.swing.table.TableModel;

/**
 * Filter field for a table: {@link #getDisplayTableModel()} shows the rows of the given model
 * whose text in one of the given columns matches the typed text.
 */
public class QuickTableFilterField extends QuickFilterField {
    private final FilterableTableModel displayModel;
    private int[] columns;
    private JTable table;

    public QuickTableFilterField(TableModel model) {
        this(model, null);
    }

    public QuickTableFilterField(TableModel model, int[] columns) {
        super();
        this.columns = columns;
        this.displayModel = new FilterableTableModel(model);
    }

    public TableModel getDisplayTableModel() {
        return displayModel;
    }

    public TableModel getTableModel() {
        return displayModel.getActualModel();
    }

    public void setColumnIndices(int[] columns) {
        this.columns = columns;
        applyFilter(getText());
    }

    public JTable getTable() {
        return table;
    }

    /** The table that shows the filtered rows. */
    public void setTable(JTable table) {
        this.table = table;
    }

    @Override
    public void applyFilter(String filterString) {
        if (displayModel == null) {
            return;
        }
        TableModel m = displayModel.getActualModel();
        displayModel.setRowFilter(row -> {
            if (filterString == null || filterString.isEmpty()) {
                return true;
            }
            int[] cols = columns;
            if (cols == null) {
                cols = new int[m.getColumnCount()];
                for (int i = 0; i < cols.length; i++) {
                    cols[i] = i;
                }
            }
            for (int c : cols) {
                if (c >= 0 && c < m.getColumnCount() && matches(m.getValueAt(row, c), filterString)) {
                    return true;
                }
            }
            return false;
        });
    }
}
