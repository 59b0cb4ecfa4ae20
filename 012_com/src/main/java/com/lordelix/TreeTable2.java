/*
 * Shows a ColumnTreeModel as a table whose rows are the currently visible tree nodes, passing
 * row-to-path mapping and expansion to a TreeTableModel2 and drawing the tree column through a
 * shared TreeCellRenderer2. For the column with model index 0, right and left arrows, a press on
 * the node handle, or a double-click elsewhere in the cell expand or collapse the node in that
 * row. The rootVisible and showsHandles flags live here and are read by the renderer when it
 * paints.
 */
package com.lordelix;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.table.TableColumn;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import com.gallemex.GridTable;

public class TreeTable2 extends GridTable {
    /**
     * Registered for every column whose class is ColumnTreeModel.class; the mouse handler also
     * uses it for handle hit tests.
     */
    private TreeCellRenderer2 renderer;
    private boolean rootVisible;
    private boolean showsHandles;

    public TreeTable2(ColumnTreeModel treeModel) {
        // Must exist before setTreeModel, which registers it as a default renderer.
        renderer = new TreeCellRenderer2();
        // Must be set before setTreeModel, which hands it to the new table model.
        rootVisible = false;
        showsHandles = true;
        setTreeModel(treeModel);
        setShowGrid(true);
        addKeyListener(new KeyHandler());
        addMouseListener(new MouseHandler());
    }

    public void setTreeModel(ColumnTreeModel treeModel) {
        // Each call builds a new table model with its own layout cache, so the expansion state
        // starts over.
        TreeTableModel2 tableModel = createTableModel(treeModel);
        setModel(tableModel);
        tableModel.setRootVisible(rootVisible);
        // Columns whose model reports ColumnTreeModel.class as their class get the tree renderer;
        // other columns use the table's usual renderers.
        setDefaultRenderer(ColumnTreeModel.class, renderer);
    }

    protected TreeTableModel2 createTableModel(ColumnTreeModel treeModel) {
        return new TreeTableModel2(treeModel);
    }

    public ColumnTreeModel getTreeModel() {
        return getTreeTableModel().getTreeModel();
    }

    public TreePath getPathForRow(int rowIndex) {
        return getTreeTableModel().getPathForRow(rowIndex);
    }

    public int getRowForPath(TreePath treePath) {
        return getTreeTableModel().getRowForPath(treePath);
    }

    public void expandPath(TreePath treePath) {
        getTreeTableModel().expandPath(treePath);
    }

    public void collapsePath(TreePath treePath) {
        getTreeTableModel().collapsePath(treePath);
    }

    public boolean isRowExpanded(int rowIndex) {
        return getTreeTableModel().isRowExpanded(rowIndex);
    }

    public boolean isLeafRow(int rowIndex) {
        return getTreeTableModel().isLeafRow(rowIndex);
    }

    protected TreeTableModel2 getTreeTableModel() {
        // Casts the table's current model; a model that is not a TreeTableModel2 makes every tree
        // method here throw.
        return (TreeTableModel2) dataModel;
    }

    public void setRendererFactory(RendererFactory factory) {
        renderer.setFactory(factory);
    }

    public boolean isRootVisible() {
        return rootVisible;
    }

    /**
     * Stores the flag for the renderer's indent and handle math; the table model's layout cache
     * receives it only on the next setTreeModel call.
     */
    public void setRootVisible(boolean rootVisible) {
        this.rootVisible = rootVisible;
    }

    public boolean isShowsHandles() {
        return showsHandles;
    }

    public void setShowsHandles(boolean showsHandles) {
        this.showsHandles = showsHandles;
    }

    /**
     * renderer is still null if updateUI runs before this constructor's body has assigned it.
     */
    public void updateUI() {
        super.updateUI();
        if (renderer != null) {
            renderer.updateUI();
        }
    }

    private class KeyHandler implements KeyListener {

        public void keyPressed(KeyEvent event) {
            int column = treeTable.getSelectedColumn();
            // The selected column is -1 when no cell is selected.
            if (column < 0) {
                return;
            }
            TableColumn tableColumn = treeTable.getColumnModel().getColumn(column);
            // Only the column whose model index is 0 reacts, wherever it has been moved in the
            // view.
            if (tableColumn.getModelIndex() == 0) {
                int row = treeTable.getSelectedRow();
                TreePath value = treeTable.getPathForRow(row);
                TreeModel treeModel = treeTable.getTreeModel();
                // Nodes without children are left alone, so arrow keys keep their usual table
                // behavior on them.
                if (treeModel.getChildCount(value.getLastPathComponent()) > 0) {
                    int keycode = event.getKeyCode();
                    if (keycode == KeyEvent.VK_RIGHT) {
                        if (!treeTable.getTreeTableModel().isRowExpanded(row)) {
                            treeTable.expandPath(value);
                            // Consuming stops the table's own arrow handling from also moving the
                            // selection; when the node's state does not change the event is left
                            // unconsumed.
                            event.consume();
                        }
                    } else if (keycode == KeyEvent.VK_LEFT) {
                        if (treeTable.getTreeTableModel().isRowExpanded(row)) {
                            treeTable.getTreeTableModel().collapsePath(value);
                            event.consume();
                        }
                    }
                }
            }
        }

        public void keyReleased(KeyEvent event) {
        }

        public void keyTyped(KeyEvent event) {
        }

        final TreeTable2 treeTable;

        private KeyHandler() {
            super();
            this.treeTable = TreeTable2.this;
        }
    }

    private class MouseHandler extends MouseAdapter {

        public void mouseClicked(MouseEvent event) {
            // A double-click toggles the node anywhere in the tree cell except on the handle.
            if (event.getClickCount() == 2) {
                int column = treeTable.getColumnModel().getColumnIndexAtX(event.getX());
                TableColumn tableColumn = treeTable.getColumnModel().getColumn(column);
                if (tableColumn.getModelIndex() == 0) {
                    int row = treeTable.rowAtPoint(event.getPoint());
                    TreePath value = treeTable.getPathForRow(row);
                    TreeModel treeModel = treeTable.getTreeModel();
                    if (treeModel.getChildCount(value.getLastPathComponent()) > 0) {
                        Rectangle cellRect = treeTable.getCellRect(row, column, true);
                        // Converts to cell-relative coordinates, which isHandleHit expects.
                        Point hit = new Point(event.getX() - cellRect.x, event.getY() - cellRect.y);
                        // Do not expand/collapse when hit in node handle!
                        if (TreeTable2.getRenderer(treeTable).isHandleHit(hit, treeTable, row, column)) {
                            // Each press of the double-click has already toggled the node through
                            // mousePressed, so toggling here would add a third change.
                            return;
                        }
                        if (treeTable.getTreeTableModel().isRowExpanded(row)) {
                            treeTable.getTreeTableModel().collapsePath(value);
                        } else {
                            treeTable.expandPath(value);
                        }
                        treeTable.repaint();
                    }
                }
            }
        }

        /**
         * A single press on the handle toggles the node at once, without waiting for a click.
         */
        public void mousePressed(MouseEvent event) {
            int column = treeTable.getColumnModel().getColumnIndexAtX(event.getX());
            TableColumn tableColumn = treeTable.getColumnModel().getColumn(column);
            if (tableColumn.getModelIndex() == 0) {
                int row = treeTable.rowAtPoint(event.getPoint());
                TreePath value = treeTable.getPathForRow(row);
                TreeModel treeModel = treeTable.getTreeModel();
                if (treeModel.getChildCount(value.getLastPathComponent()) > 0) {
                    Rectangle cellRect = treeTable.getCellRect(row, column, true);
                    Point hit = new Point(event.getX() - cellRect.x, event.getY() - cellRect.y);
                    if (TreeTable2.getRenderer(treeTable).isHandleHit(hit, treeTable, row, column)) {
                        if (treeTable.getTreeTableModel().isRowExpanded(row)) {
                            treeTable.getTreeTableModel().collapsePath(value);
                        } else {
                            treeTable.expandPath(value);
                        }
                        treeTable.repaint();
                    }
                }
            }
        }

        final TreeTable2 treeTable;

        private MouseHandler() {
            super();
            this.treeTable = TreeTable2.this;
        }
    }

    /**
     * Package-level accessor for the renderer, used by the mouse handler for hit tests.
     */
    static TreeCellRenderer2 getRenderer(TreeTable2 treeTable) {
        return treeTable.renderer;
    }

}
