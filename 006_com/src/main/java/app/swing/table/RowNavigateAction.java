/*
 * Moves the single selected row of a TreeTable2 one step, optionally wrapping at either end. When
 * forward is true the selection goes to the previous row, otherwise to the next. With nothing
 * selected, a backward step lands on row 0.
 */
package app.swing.table;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class RowNavigateAction extends AbstractAction {


    final boolean forward;
    final boolean wrap;


    public RowNavigateAction(boolean forward) {
        this(forward, false);
    }


    public RowNavigateAction(boolean forward, boolean wrap) {
        this.forward = forward;
        this.wrap = wrap;
    }


    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source instanceof TreeTable2) {
            moveSelection((TreeTable2)source);
            return;
        }
    }


    private void moveSelection(TreeTable2 table) {
        EditableTableModel model = (EditableTableModel)table.getModel();
        int row = table.getSelectedRow();
        int col;
        if (forward) {
            row--;
            if (row < 0) {
                if (!wrap) {
                    return;
                }
                row = model.getRowCount() - 1;
            }
            // Parent rows select column 0 and other rows column 2, the same choice
            // TreeTable2.changeSelection makes.
            col = model.isParentRow(row) ? 0 : 2;
            table.changeSelection(row, col, false, false);
            return;
        }
        row++;
        // Example: with five rows and row 4 selected, row becomes 5, past the last index, so it
        // wraps to 0 or, without wrap, nothing moves.
        if (row > model.getRowCount() - 1) {
            if (!wrap) {
                return;
            }
            row = 0;
        }
        col = model.isParentRow(row) ? 0 : 2;
        table.changeSelection(row, col, false, false);
    }


}
