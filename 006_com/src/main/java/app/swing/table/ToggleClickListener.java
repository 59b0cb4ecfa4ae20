/*
 * Expands or collapses a parent row when the mouse is pressed over the first column of a
 * TreeTable2. Presses on other columns or on non-parent rows change nothing.
 */
package app.swing.table;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ListSelectionModel;
import javax.swing.table.TableColumn;

final class ToggleClickListener extends MouseAdapter {

    private final TreeTable2 table;
    final EditableTableModel model;
    final ListSelectionModel selection;
    final TableColumn firstColumn;


    public ToggleClickListener(TreeTable2 table)  {
        this.table = table;
        firstColumn = table.getColumnModel().getColumn(0);
        model = (EditableTableModel)table.getModel();
        selection = table.getSelectionModel();
    }


    public void mousePressed(MouseEvent e) {
        int column = table.columnAtPoint(e.getPoint());
        if (0 == column) {
            int row = table.rowAtPoint(e.getPoint());
            Object node = model.getValueAt(row, 0);
            TreeNode2 parent = (TreeNode2)node;
            if (parent.isParent()) {
                ParentNode n = (ParentNode)parent;
                n.setExpanded(!n.isExpanded());
                // Afterwards the clicked row index is selected again. The toggled node keeps that
                // index, because expanding or collapsing it only moves the rows below it.
                model.fireTableStructureChanged();
                selection.setSelectionInterval(row, row);
            }
        }
    }


}
