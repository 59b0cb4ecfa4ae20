/*
 * Turns a JTree into a list of interactive check rows by keeping a cell edit open wherever the
 * mouse hovers, so the checkbox under the cursor is a live component. One TreeItemRenderer paints
 * all rows and a second instance acts as the editor. The space key, checkbox clicks and
 * removeSelectionRow each flip a node's checked state through TreeItemNode.setChecked. The
 * startingEdit flag, raised only for the span of startEditingAtPath, lets the scroll overrides
 * ignore scroll requests caused by opening an edit. Presses and double-clicks on a row's label are
 * hit-tested against the renderer laid out for that row.
 */
package com.welneria.framework.gui.tree;

import com.welneria.framework.gui.quicksearch.ExtendedJTree;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.ToolTipManager;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Tree which supports editing etc.
 */
public class BaseTree extends ExtendedJTree {
    
    /**
     * Paints every row and is reused by getCellPoint for hit-testing and tooltips.
     */
    private TreeItemRenderer renderer;
    /**
     * A separate instance, so painting other rows never changes the live editing component.
     */
    private TreeItemRenderer editor;
    /**
     * True only while startEditingAtPath runs; read by the scroll overrides.
     */
    private boolean startingEdit = false;
    /**
     * Passed to setChecked for removeSelectionRow and checkbox clicks, but not for the space key.
     */
    private boolean recursiveToggle = false;
    private boolean spaceToggles = true;

    public BaseTree(TreeModel model) {
        super(null);
        renderer = createRenderer();
        editor = createRenderer();
        // Only the editor reports cancellation, which returns focus to the tree.
        editor.addCellEditorListener(new EditorListener());

        setCellRenderer(renderer);
        setCellEditor(editor);
        // With this set, anything that interrupts editing, such as a selection or model change,
        // commits through stopCellEditing instead of cancelling.
        setInvokesStopCellEditing(true);
        setEditable(true);
        getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        setShowsRootHandles(showRootHandles());
        setRootVisible(showRoot());
        
        addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                TreePath path = getPathForLocation(e.getX(), e.getY());
                if (path != null) {
                    // only start editing when the hovered path changes
                    TreePath editingPath = getEditingPath();
                    if (editingPath == null || !editingPath.equals(path)) {
                        // Opening an edit on hover lets that row's checkbox receive the next click
                        // directly.
                        startEditingAtPath(path);
                    }
                }
            }
        });
        
        addMouseListener(new MouseHandler());
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                BaseTree.this.onKeyPressed(e);
            }
        });
        
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                refreshEditors();
            }
        });
        
        // Registration is what makes Swing consult getToolTipText below.
        ToolTipManager.sharedInstance().registerComponent(this);
        setModel(model);
    }
    
    protected void onKeyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_SPACE && spaceToggles) {
            stopEditing();
            TreePath selectionPath = getSelectionPath();
            // A path count of one is the root itself, which is never toggled.
            if (selectionPath != null && selectionPath.getPathCount() > 1) {
                TreeItemNode node = (TreeItemNode)selectionPath.getLastPathComponent();
                if (node.isToggleable()) {
                    // Flips only this node, whatever recursiveToggle says.
                    node.setChecked(!node.isChecked(), false);
                }
            }
            // Reopens the editor on the row so it shows the new checked state.
            startEditingAtPath(selectionPath);
        }
    }
    
    protected void refreshEditors() {
        // Starts and stops an edit on each visible row in turn, from row 0 up, so no row is left
        // in edit afterwards; the cost grows with the visible row count.
        stopEditing();
        int rowCount = getRowCount();
        for (int i=0;i<rowCount;i++) {
            startEditingAtPath(getPathForRow(i));
            stopEditing();
        }
    }
    
    protected boolean showRoot() {
        return true;
    }

    protected boolean showRootHandles() {
        return true;
    }

    protected TreeItemRenderer createRenderer() {
        return new TreeItemRenderer(this);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The edit is stopped only on a real change, so the live editor does not keep the previous
        // enabled look.
        if (enabled != isEnabled()) {
            stopEditing();
        }
        
        super.setEnabled(enabled);
    }

    public boolean isRecursiveToggle() {
        return recursiveToggle;
    }

    public void setRecursiveToggle(boolean recursiveToggle) {
        this.recursiveToggle = recursiveToggle;
    }
    
    public void setSpaceToggles(boolean spaceToggles) {
        this.spaceToggles = spaceToggles;
        // Sets both instances, so painted rows and the edited row match.
        renderer.setShowCheckBox(spaceToggles);
        editor.setShowCheckBox(spaceToggles);
    }
    
    @Override
    public void startEditingAtPath(TreePath path) {
        startingEdit = true;
        try {
            super.startEditingAtPath(path);
        } finally {
            startingEdit = false;
        }
    }
    
    @Override
    public void scrollRectToVisible(Rectangle aRect) {
        // Blocks scrolling both while an edit opens and while any edit is active, so hovering
        // never moves the view.
        if (!startingEdit && getEditingPath() == null) {
            super.scrollRectToVisible(aRect);
        }
    }
    
    @Override
    public void scrollPathToVisible(TreePath path) {
        if (!startingEdit) {
            super.scrollPathToVisible(path);
        }
    }

    @Override
    public void removeSelectionRow(int row) {
        // Instead of deselecting, flips the checked state of the row's node, recursively when
        // recursiveToggle is set; with spaceToggles off the call does nothing.
        if (!spaceToggles) {
            return;
        }
        Object lastPathComponent = getPathForRow(row).getLastPathComponent();
        if (lastPathComponent instanceof TreeItemNode) {
            TreeItemNode node = (TreeItemNode)lastPathComponent;
            node.setChecked(!node.isChecked(), recursiveToggle);
        }
    }

    @Override
    public String getToolTipText(MouseEvent event) {
        if (event != null) {
            Point p = getCellPoint(event);
            if (p != null) {
                return renderer.getTooltipAt(p);
            }
        }
        return null;
    }

    /**
     * Returns the event point relative to its row, or null off any row; a row at (20, 40) and a
     * click at (35, 50) give (15, 10). The shared renderer is then filled for that node and laid
     * out at its preferred size, so isOverLabel and getTooltipAt test against this row's label
     * bounds.
     */
    private Point getCellPoint(MouseEvent event) {
        TreePath path = getPathForLocation(event.getX(), event.getY());
        if (path == null) {
            return null;
        }
        
        Rectangle bounds = getRowBounds(getRowForLocation(event.getX(), event.getY()));
        Point p = event.getPoint();
        p.translate(-bounds.x, -bounds.y);

        renderer.getTreeCellRendererComponent(this, path.getLastPathComponent(), false, false, true, 0, false);
        renderer.setSize(renderer.getPreferredSize());
        renderer.doLayout();
        
        return p;
    }
    
    private class MouseHandler extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent e) {
            // Only a double-click that lands on the label toggles expansion; other points in the
            // row are ignored here.
            if (e.getClickCount() == 2) {
                TreePath path = getPathForLocation(e.getX(), e.getY());
                Point p = getCellPoint(e);
                if (p == null) {
                    return;
                }
                if (renderer.isOverLabel(p)) {
                    if (isExpanded(path)) {
                        collapsePath(path);
                    } else {
                        expandPath(path);
                    }
                }
            }
        }

        @Override
        public void mousePressed(MouseEvent e) {
            if (!isEnabled()) {
                return;
            }
            TreePath path = getPathForLocation(e.getX(), e.getY());
            Point p = getCellPoint(e);
            if (p == null) {
                return;
            }
            // Pressing the label closes the hover edit first and then selects the row, since the
            // editor itself never changes the selection.
            if (renderer.isOverLabel(p)) {
                stopEditing();
                setSelectionPath(path);
            }
        }
    }
    
    public class EditorListener implements CellEditorListener {
        @Override
        public void editingCanceled(ChangeEvent e) {
            // Cancelling an edit hands keyboard focus back to the tree.
            requestFocus();
        }

        @Override
        public void editingStopped(ChangeEvent e) {
        }
    }
}
