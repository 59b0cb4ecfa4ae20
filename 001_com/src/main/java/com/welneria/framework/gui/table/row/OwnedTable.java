package com.welneria.framework.gui.table.row;

import com.welneria.framework.AppContext;
import com.welneria.framework.gui.table.columns.ColumnInfo;
import com.welneria.framework.gui.table.columns.ValidationContext;
import com.jidesoft.grid.CellEditorManager;
import com.jidesoft.validation.ValidationResult;

import javax.swing.CellEditor;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

/**
 * The table of a row table panel; cell editors reach the panel through getOwner(). Each column
 * is edited by the editor registered for its type and editor context, and an edited value is
 * stored only if its row accepts it.
 */
public class OwnedTable extends JTable {
    private final JComponent owner;

    public OwnedTable(JComponent owner, RowTableModel<?> model) {
        super(model);
        this.owner = owner;
        setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        setSurrendersFocusOnKeystroke(true);
        putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        for (int i = 0; i < model.getColumnCount(); i++) {
            TableColumn column = getColumnModel().getColumn(i);
            column.setPreferredWidth(model.getColumnInfo(i).getWidth());
            if (model.getColumnInfo(i).isFixedWidth()) {
                column.setMinWidth(model.getColumnInfo(i).getWidth());
                column.setMaxWidth(model.getColumnInfo(i).getWidth());
            }
        }
    }

    public JComponent getOwner() {
        return owner;
    }

    @Override
    public TableCellEditor getCellEditor(int row, int column) {
        ColumnInfo info = ((RowTableModel<?>)getModel()).getColumnInfo(convertColumnIndexToModel(column));
        if (info.getEditor() != null) {
            CellEditor editor = CellEditorManager.getEditor(info.getType(), info.getEditor());
            if (editor instanceof TableCellEditor) {
                return (TableCellEditor)editor;
            }
        }
        return super.getCellEditor(row, column);
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        RowTableModel<?> model = (RowTableModel<?>)getModel();
        int modelRow = convertRowIndexToModel(row);
        int modelColumn = convertColumnIndexToModel(column);
        ValidationResult result = model.getRow(modelRow).validate(value, modelColumn,
                new ValidationContext(this, modelRow, modelColumn));
        if (!result.isValid()) {
            if (result.getMessage() != null) {
                AppContext.getInstance().showAlert(this, getColumnName(column), result.getMessage(), JOptionPane.ERROR_MESSAGE);
            }
            return;
        }
        super.setValueAt(value, row, column);
    }
}
