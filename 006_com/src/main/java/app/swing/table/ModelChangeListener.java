/*
 * Turns property changes fired by tree nodes into single-row table updates. For a TreeNode2 source
 * it finds the node's visible row. If there is one, it refreshes the root and fires an update for
 * that row only. Changes to children hidden under a collapsed parent are dropped.
 */
package app.swing.table;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;

final class ModelChangeListener implements PropertyChangeListener {

    private final EditableTableModel model;


    private ModelChangeListener(EditableTableModel model) {
        this.model = model;
    }

    public void propertyChange(PropertyChangeEvent e) {
        Object node = e.getSource();
        if (node instanceof TreeNode2) {
            int index = indexOfNode(node);
            if (index > -1) {
                EditableTableModel.getRoot(model).refresh();
                model.fireTableRowsUpdated(index, index);
            }
        }
    }

    // A collapsed parent takes one row; an expanded one also spans its children.
    private int indexOfNode(Object node) {
        // Example: root children A, expanded with two children, then B: A is row 0, its children
        // are rows 1 and 2, and B is row 3. A child of a collapsed parent is never matched and
        // yields -1.
        int count = 0;
        for (Iterator itr = EditableTableModel.getRoot(model).getChildren();itr.hasNext();) {
            TreeNode2 current = (TreeNode2)itr.next();
            if (current == node) {
                return count;
            }
            count++;
            if (!current.isParent()) {
                continue;
            }
            ParentNode parent = (ParentNode)current;
            if (parent.isExpanded()) {
                int offset = 0;
                for (Iterator litr = parent.getChildren();litr.hasNext();) {
                    if ((ChildNode)litr.next() == node) {
                        return count + offset;
                    }
                    offset++;
                }
                count += parent.getChildCount();
            }
        }
        return -1;
    }



}
