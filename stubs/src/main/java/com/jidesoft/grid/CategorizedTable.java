// Stand-in for the commercial JIDE class of this name (com.jidesoft.grid), written only with the members this project calls.
package com.jidesoft.grid;

import java.awt.Color;
import javax.swing.UIManager;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/** A table that may show category rows; category text uses the disabled foreground. */
public class CategorizedTable extends CellSpanTable {
    private Color disabledForeground;

    public CategorizedTable() {
        super();
    }

    public CategorizedTable(TableModel model, TableColumnModel columnModel) {
        super(model, columnModel);
    }

    public CategorizedTable(TableModel model, TableColumnModel columnModel, ListSelectionModel selectionModel) {
        super(model, columnModel, selectionModel);
    }

    public CategorizedTable(int numRows, int numColumns) {
        super(numRows, numColumns);
    }

    public CategorizedTable(Object[][] rowData, Object[] columnNames) {
        super(rowData, columnNames);
    }

    public CategorizedTable(java.util.Vector<? extends java.util.Vector> rowData, java.util.Vector<?> columnNames) {
        super(rowData, columnNames);
    }

    public CategorizedTable(TableModel model) {
        super(model);
    }

    public Color getDisabledForeground() {
        if (disabledForeground != null) {
            return disabledForeground;
        }
        Color c = UIManager.getColor("Label.disabledForeground");
        return c != null ? c : Color.GRAY;
    }

    public void setDisabledForeground(Color disabledForeground) {
        this.disabledForeground = disabledForeground;
    }
}
