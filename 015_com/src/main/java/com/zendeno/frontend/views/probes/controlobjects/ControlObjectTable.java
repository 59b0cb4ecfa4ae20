/*
 * Shows one control object as a two-column property table. It wraps a ControlObjectRows model in a
 * transposed model, so each column of the rows model becomes a row, and the first column is pinned
 * to a width of 200. Cells in the value column are drawn with the renderer of the column that the
 * row stands for.
 */
package com.zendeno.frontend.views.probes.controlobjects;

import com.welneria.framework.gui.table.BasicTable;
import com.jidesoft.grid.TransposeTableModel;
import com.zendeno.core.model.ClassControlObject;
import com.zendeno.frontend.data.view.table.ColumnBase;

import javax.swing.ListSelectionModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

public class ControlObjectTable extends BasicTable
{
    private static final int SORT_NONE = 0;
    /**
     * Index of the value column in the transposed table; column 0 is kept at the fixed width.
     */
    public static final int PROPERTY_COLUMN = 1;
    private ControlObjectRows rows;

    public ControlObjectTable(ClassControlObject rowObject, ControlObjectView view)
    {
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        getTableHeader().setReorderingAllowed(false);

        // Builds the rows model from the owning view's probe info.
        rows = new ControlObjectRows(view, view.getContext().getProbeInfo(), rowObject);
        setModel(new TransposedModel(rows));

        fixColumnWidth();
    }

    private void fixColumnWidth()
    {
        TableColumn column = getColumnModel().getColumn(0);
        column.setPreferredWidth(200);
        column.setWidth(200);
        // Setting the maximum width as well keeps the user from widening the first column past
        // 200.
        column.setMaxWidth(200);
    }

    @Override
    public TableCellRenderer getCellRenderer(int row, int column)
    {
        // In the transposed table, row n shows column n of the rows model, so the renderer comes
        // from rows.getColumns().get(row).
        if (column == PROPERTY_COLUMN) {
            return ((ColumnBase) rows.getColumns().get(row)).getRenderer();
        }
        return super.getCellRenderer(row, column);
    }

    private static class TransposedModel extends TransposeTableModel
    {
        private TransposedModel(TableModel rows)
        {
            super(rows);
            // Names the column that holds the property labels "Property".
            setTransposedColumnName("Property");
            setTransposed(true);
        }
    }
}
