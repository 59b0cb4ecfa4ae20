/*
 * An action, bound by TreeTable2 to Left and Right, that sets the selected parent row to expanded
 * or collapsed according to expand.
 */
package app.swing.table;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class ToggleExpandAction extends AbstractAction {


    final boolean expand;


    public ToggleExpandAction(boolean expand) {
        this.expand = expand;
    }


    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source instanceof TreeTable2) {
            toggleSelectedRow((TreeTable2)source);
            return;
        }
    }


    private void toggleSelectedRow(TreeTable2 table) {
        int row = table.getSelectedRow();
        // No selection, a non-parent row or a parent already in the wanted state leaves everything
        // unchanged.
        if (row < 0) {
            return;
        }
// Column zero holds the row's node.
        TreeNode2 node = (TreeNode2)table.getValueAt(row, 0);
        if (node.isParent()) {
            ParentNode parent = (ParentNode)node;
            if (parent.isExpanded() != expand) {
                parent.setExpanded(expand);
                ((EditableTableModel)table.getModel()).fireTableStructureChanged();
                // The row is reselected after the structure change so that the same parent stays
                // selected.
                table.getSelectionModel().setSelectionInterval(row, row);
            }
        }
    }




}
