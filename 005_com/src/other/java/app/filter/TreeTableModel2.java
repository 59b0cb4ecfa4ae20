/*
 * Flattens a NodeRoot's children into table rows. Each top-level node is one row; a node whose
 * isReadable() is true is treated as a StateEditor group, and its LeafNode children follow it as
 * rows only while the group is visible. getRowCount, getValueAt and the listener's findRowIndex
 * all walk this same order and must stay in step. A property-change listener on the root maps the
 * changed node back to its row, marks the root dirty and fires a row update.
 */
package app.filter;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;

import javax.swing.table.AbstractTableModel;

/**
 * Table model to be used with different types of views.
 */
final class TreeTableModel2 extends AbstractTableModel {

    /**
     * A single listener instance moves from the old root to the new one in setRoot, so only the
     * current root reports changes.
     */
    private final PropertyChangeListener listener = this.new NodeChangeListener();

    private NodeRoot root;

    /**
     * Constructor.
     * @param root root node to which this model is associated.
     */
    public TreeTableModel2(final NodeRoot root) {
        super();
        // A null root is rejected here and in setRoot, so the root field is never null.
        if (root == null) {
            throw new IllegalArgumentException("Invalid root: " + root);
        }
        this.root = root;
        this.root.addListener(this.listener);
    }

    /**
     * Root change and complete data change fire.
     *
     * @param root the new root node.
     */
    public void setRoot(final NodeRoot root) {
        if (root == null) {
            throw new IllegalArgumentException("Invalid root: " + root);
        }
        // The listener is removed from the old root before the switch, so changes from the old
        // root no longer reach this model.
        this.root.removeListener(this.listener);
        this.root = root;
        this.root.addListener(this.listener);

        // A data-changed event is enough here because the three columns never change.
        this.fireTableDataChanged();
    }

    public int getColumnCount() {
        return 3;
    }

    /**
     * Walks all top-level children on every call. For example, a visible group with 2 leaves, then
     * a leaf, then a hidden group with 5 leaves gives 1 + 2 + 1 + 1 = 5 rows.
     */
    public int getRowCount() {
        int rowCount = 0;

        final Iterator children = this.root.children();
        while (children.hasNext()) {
            final EditorContract node = (EditorContract) children.next();

            // Count group nodes, too
            rowCount++;

            if (!node.isReadable()) {
                continue;
            }

            final StateEditor group = (StateEditor) node;
            if (!group.isVisible()) {
                continue;
            }

            rowCount += group.childCount();
        }

        return rowCount;
    }

    /**
     * Ignores columnIndex and returns the row's node. In the example above, row 0 is the first
     * group, rows 1–2 are its leaves, row 3 is the single leaf, and row 4 is the hidden group. Row
     * 5 or any negative row gives null.
     */
    public Object getValueAt(final int rowIndex, final int columnIndex) {
        int currentIndex = 0;

        final Iterator parents = this.root.children();
        while (parents.hasNext()) {
            final EditorContract node = (EditorContract) parents.next();

            // First test on parent
            if (currentIndex == rowIndex) {
                return node;
            }

            // Step past the parent row
            currentIndex++;

            if (node.isReadable()) {
                final StateEditor group = (StateEditor) node;
                if (group.isVisible()) {
                    // Then test on children
                    int subIndex = 0;
                    final Iterator children = group.children();
                    while (children.hasNext()) {
                        final LeafNode leaf = (LeafNode) children.next();
                        if (currentIndex + subIndex == rowIndex) {
                            return leaf;
                        }
                        subIndex++;
                    }

                    // Increment range index
                    currentIndex += group.childCount();
                }
            }
        }

        return null;
    }

    /**
     * Column 0 expects a Boolean and a group row; an unchanged value returns without firing an
     * event. Column 1 is ignored. Column 2 hands the value to the leaf's setValue.
     */
    public void setValueAt(final Object aValue, final int rowIndex,
        final int columnIndex) {
        // Get node
        final EditorContract node = (EditorContract) this.getValueAt(rowIndex,
            columnIndex);

        // Set data
        switch (columnIndex) {
        case 0:
            final StateEditor group = (StateEditor) node;
            if (group.isVisible() == (Boolean) aValue) {
                return;
            }
            group.setVisible((Boolean) aValue);
            this.fireTableDataChanged();
            return;
        case 1:
            return;
        case 2:
            final LeafNode leaf = (LeafNode) node;
            leaf.setValue(aValue);
            return;
        default:
            return;
        }
    }

    /**
     * Only the value column is editable, only on non-group rows, and only as far as the node's
     * isEditableByUser allows.
     */
    public boolean isCellEditable(final int rowIndex, final int columnIndex) {
        switch (columnIndex) {

        /* Toggle column */
        case 0:
            return false;

        /* Names column */
        case 1:
            return false;

        /* Value column */
        case 2:
            final EditorContract node = (EditorContract) this.getValueAt(rowIndex,
                0);
            if (node.isReadable()) {
                return false;
            }

            return node.isEditableByUser();

        default:
            return false;
        }
    }

    /**
     * Every column has the same class, so one renderer and one editor per class serve all three
     * columns.
     */
    public Class getColumnClass(final int columnIndex) {
        // Every column holds the row's node
        return EditorContract.class;
    }

    /**
     * rowIndex must be within 0 to getRowCount() - 1; otherwise getValueAt returns null and the
     * call fails.
     */
    boolean isGroupRow(final int rowIndex) {
        final EditorContract node = (EditorContract) this.getValueAt(rowIndex,
            0);
        return node.isReadable();
    }

    NodeRoot getRoot() {
        return this.root;
    }

    static NodeRoot rootOf(final TreeTableModel2 model) {
        return model.root;
    }

    private final class NodeChangeListener implements PropertyChangeListener {

        private final TreeTableModel2 owner;

        private NodeChangeListener() {
            super();
            this.owner = TreeTableModel2.this;
        }

        /**
         * Nodes that are not currently shown, such as leaves of a hidden group, produce no dirty
         * mark and no event.
         */
        public void propertyChange(final PropertyChangeEvent event) {
            final Object source = event.getSource();
            if (source instanceof EditorContract) {
                final int rowIndex = this.findRowIndex(source);
                if (rowIndex > -1) {
                    TreeTableModel2.rootOf(this.owner).markDirty();
                    this.owner.fireTableRowsUpdated(rowIndex, rowIndex);
                }
            }
        }

        /**
         * Uses the same traversal as getValueAt but compares nodes by identity, returning -1 when
         * the node is not shown.
         */
        private int findRowIndex(final Object node) {
            int rowIndex = 0;

            final Iterator parents = TreeTableModel2.rootOf(this.owner).children();
            while (parents.hasNext()) {
                final EditorContract parent = (EditorContract) parents.next();

                if (parent == node) {
                    return rowIndex;
                }

                rowIndex++;

                if (!parent.isReadable()) {
                    continue;
                }

                final StateEditor group = (StateEditor) parent;
                if (!group.isVisible()) {
                    continue;
                }

                int subIndex = 0;
                final Iterator children = group.children();
                while (children.hasNext()) {
                    final LeafNode child = (LeafNode) children.next();
                    if (child == node) {
                        return rowIndex + subIndex;
                    }
                    subIndex++;
                }

                rowIndex += group.childCount();
            }
            return -1;
        }
    }
}
