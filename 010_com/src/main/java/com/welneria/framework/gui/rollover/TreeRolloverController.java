package com.welneria.framework.gui.rollover;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * TreeRolloverController provides controller support for a JTree.
 * It provides hover notification on components and renderers being
 * displayed in the tree cells.
 */
public class TreeRolloverController extends RolloverController {
    private boolean enabled = true;
    private Point lastMousePoint;
    private int rolloverRow = -1;

    private Timer timer;
    private WindowRegistry popup;
    private int hoverDelay = 3;

    private Dimension popupSize;
    private Insets popupInsets = new Insets(0, 0, 0, 0);

    private JTree tree;

    /**
     * Creates a RolloverController for the specified JTree.
     *
     * @param tree the JTree tied to this RolloverController
     */
    public TreeRolloverController(JTree tree) {
        this.tree = tree;
        installListeners();
    }

    private void installListeners() {
        popup = createPopup();
        timer = new Timer(0, new TimerAction());
        timer.setRepeats(false);

        tree.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseExited(MouseEvent e) {
                if (enabled) {
                    timer.stop();

                    // The exit is ignored while the point is still inside the visible area. The
                    // popup raises exits while the mouse is still over the tree.
                    if (!tree.getVisibleRect().contains(e.getPoint())) {
                        clearRollover();
                    }
                }
            }


            @Override
            public void mousePressed(MouseEvent e) {
                if (enabled && popup != null && popup.isPopupVisible()) {
                    popup.activate();
                }
            }
        });

        tree.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                if (enabled) {
                    Point locationOnScreen = new Point(e.getPoint());
                    SwingUtilities.convertPointToScreen(locationOnScreen, tree);

                    lastMousePoint = locationOnScreen;
                    int cx = e.getX(), cy = e.getY();
                    int hoverRow = tree.getRowForLocation(cx, cy);

                    // Any change of row, or leaving all rows, hides the current popup before the
                    // new row is evaluated.
                    if (shouldClearRow(hoverRow, cx, cy)) {
                        hidePopup();
                        timer.stop();
                    }

                    // A new row is prepared at once, but it is only shown after the timer fires
                    // and only if the renderer overflows the visible area in the configured
                    // direction.
                    if (isValidNewRow(hoverRow, cx, cy)) {
                        setRolloverRow(hoverRow, cx, cy);
                        updatePopupBounds();
                        if (isInsetOverflowing(popupInsets, rolloverRow, hoverDelay)) {
                            timer.restart();
                        }
                    } else {
                        // The row is still recorded when it is -1 or unchanged, so the next move
                        // compares against the current state.
                        setRolloverRow(hoverRow, cx, cy);
                    }
                }
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                if (enabled) {
                    hidePopup();
                    timer.stop();
                }
            }
        });

        // When the tree stops showing, the popup is closed and the last point is dropped, so a
        // later resize or move cannot reopen it at a stale position.
        tree.addHierarchyListener(e -> {
            if (!enabled) {
                return;
            }
            if (e.getChanged() == tree) {
                if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && !tree.isShowing()) {
                    timer.stop();
                    hidePopup();
                    lastMousePoint = null;
                }
            }
        });
        tree.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (enabled) {
                    hidePopup();
                    timer.stop();
                }
            }
        });
        tree.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                if (!enabled) {
                    return;
                }
                // The last point is kept in screen coordinates, so after the tree resizes it maps
                // to the row that is now under the mouse.
                if (lastMousePoint != null && tree.isShowing()) {
                    Point p = new Point(lastMousePoint);
                    SwingUtilities.convertPointFromScreen(p, tree);
                    updateRolloverAt(p.x, p.y);
                } else {
                    hidePopup();
                }
            }

            @Override
            public void componentMoved(ComponentEvent e) {
                if (enabled) {
                    if (lastMousePoint == null) {
                        hidePopup();
                    } else {
                        Point p = new Point(lastMousePoint);
                        SwingUtilities.convertPointFromScreen(p, tree);
                        updateRolloverAt(p.x, p.y);
                    }
                }
            }
        });
    }

    /**
     * Creates the popup handler.
     *
     * @return new popup window.
     */
    protected WindowRegistry createPopup() {
        return new WindowRegistry(new PopupHost());
    }

    /**
     * Return the current row that is rolled over. If the user is not
     * hovering over a row, return -1.
     *
     * @return The current rollover row or -1 if no rollover row exists.
     */
    public int getRolloverRow() {
        return rolloverRow;
    }

    /**
     * Returns the tree that RolloverController is installed on.
     *
     * @return the tree this controller uses
     */
    protected JTree getTree() {
        return tree;
    }

    /**
     * This method returns true if a newly hovered row is now a valid rollover
     * row.  This routine can be subclassed to provide more control over the
     * rollover state.
     *
     * @param newRolloverRow The newly hovered row.
     * @param x              The x coordinate of the current mouse location
     * @param y              The y coordinate of the current mouse location
     * @return True to set the row as the rollover row.
     */
    protected boolean isValidNewRow(int newRolloverRow, int x, int y) {
        // -1 means no row. Re-entering the current row is not treated as new, so the timer is not
        // restarted while the mouse moves within a row.
        return newRolloverRow != -1 && newRolloverRow != rolloverRow;
    }

    /**
     * This method returns true if the locations is no longer the current
     * rollover row.  This routine can be subclassed to provide more control over the rollover state.
     *
     * @param newRolloverRow The newly hovered row.  Can be -1 to indicate no row is rolledover under the x,y.
     * @param x              The x coordinate of the current mouse location
     * @param y              The y coordinate of the current mouse location
     * @return True to clear the row.
     */
    protected boolean shouldClearRow(int newRolloverRow, int x, int y) {
        return rolloverRow != newRolloverRow || newRolloverRow == -1;
    }

    /**
     * Sets the rollover row. Subclasses may override this to track more state.
     *
     * @param newRolloverRow the row of the tree that is being rolled over.
     * @param x              The x coordinate of the current mouse location
     * @param y              The y coordinate of the current mouse location
     */
    protected void setRolloverRow(int newRolloverRow, int x, int y) {
        rolloverRow = newRolloverRow;
    }

    /**
     * Hides the popup and resets the rollover row and the last mouse location.
     */
    protected void clearRollover() {
        // we remove the renderer
        hidePopup();

        // the rollover row should be reset
        rolloverRow = -1;

        // the last hovered point should be reset
        lastMousePoint = null;
    }

    /**
     * Toggle rollover enabled on/off.  When rollover is turned off, close
     * the popup.
     *
     * @param enabled true to enable rollover behavior. False to turn it off.
     */
    @Override
    public void setRolloverEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!this.enabled) {
            // This hides the popup unconditionally, unlike hidePopup, which first checks whether
            // it is visible.
            popup.hide();
        }
    }

    /**
     * Return the current state of rollover behavior.
     *
     * @return True if enabled, false if disabled.
     */
    @Override
    public boolean isRolloverEnabled() {
        return enabled;
    }

    /**
     * Returns the mode that decides when the popup is shown.
     *
     * @return the current mode
     */
    @Override
    public int getHoverDelay() {
        return hoverDelay;
    }

    /**
     * Sets the mode that decides when the popup is shown: 1 shows it only when the
     * renderer overflows horizontally, 2 only when it overflows vertically, any other
     * value when it overflows in any direction.
     *
     * @param mode the mode
     */
    @Override
    public void setHoverDelay(int mode) {
        hoverDelay = mode;
    }

    /**
     * Sets the time to wait before popping up the editor.
     *
     * @param delay delay in milliseconds to wait before popping up.
     */
    @Override
    public void setPopupDelay(int delay) {
        // The delay is set on the single-shot timer. A delay of 0 shows the popup on the next
        // timer event.
        timer.setDelay(delay);
    }

    /**
     * Hide the popup, if present.
     */
    @Override
    public void hidePopup() {
        if (popup != null && popup.isPopupVisible()) {
            popup.hide();
        }
    }

    /**
     * Activates the popup if it is visible.
     */
    @Override
    public void showPopup() {
        if (popup != null && popup.isPopupVisible()) {
            popup.activate();
        }
    }

    /**
     * Sets the specified cursor for the popup.
     *
     * @param cursor cursor to be used.
     */
    @Override
    public void setCursor(Cursor cursor) {
        popup.setPopupCursor(cursor);
    }

    /**
     * Return the renderer component that needs to be shown in the rollover popup.
     * This method drives renderer creation for the rollover popups.
     *
     * @return the renderer component applied to the rollover row
     */
    protected Component createRolloverComponent() {
        TreePath path = tree.getPathForRow(rolloverRow);
        if (path == null) {
            return null;
        }
        // A row that is being edited returns null, which makes updatePopupBounds zero the insets
        // so that no popup appears.
        if (path.equals(tree.getEditingPath())) {
            // The path is being edited in place, so the renderer is not shown.
            return null;
        } else {

            Object lastPathComponent = path.getLastPathComponent();
            boolean leaf = lastPathComponent instanceof TreeNode ? ((TreeNode) lastPathComponent).isLeaf() : true;
            boolean selected = isPathSelected(path);
            boolean expanded = tree.isExpanded(path);
            // The focus state is shown only when the tree has focus and the rollover row is the
            // lead selection row.
            boolean focused = tree.hasFocus() && rolloverRow == tree.getLeadSelectionRow();

            Component comp = tree.getCellRenderer().getTreeCellRendererComponent(tree, lastPathComponent,
                    selected, expanded,
                    leaf, rolloverRow,
                    focused);
            Component comp2 = prepareRenderer(comp, tree);
            return comp2;
        }
    }

    /**
     * Tests whether or not <code>path</code> is selected.
     *
     * @param path path to check for selection
     * @return true if <code>path</code> is selected
     */
    protected boolean isPathSelected(TreePath path) {
        return tree.isPathSelected(path);
    }

    /**
     * Tests whether the rollover row is selected.
     *
     * @return true if the rollover row is selected in the tree
     */
    protected boolean isRolloverRowSelected() {
        TreePath path = tree.getPathForRow(rolloverRow);
        return path != null && tree.isPathSelected(path);
    }

    /**
     * Dispatch a mouse event to the tree, translated to apply to the
     * tree linked to this rollover controller.
     *
     * @param e MouseEvent.
     */
    void dispatchMouseEvent(MouseEvent e) {
        // Exclude events that already are from the correct tree.
        if (e.getComponent() == tree) {
            return;
        }

        // Points from the popup are relative to the row, so they are shifted by the row origin
        // before the visible-area checks below.
        translateEvent(e);
        // Enter events are not forwarded.
        if (e.getID() == MouseEvent.MOUSE_ENTERED) {
            return;
        }

        if (e.getID() == MouseEvent.MOUSE_EXITED && tree.getVisibleRect().contains(e.getPoint())) {
            return;
        }

        // A move that lands outside the visible area is turned into an exit, so the tree clears
        // its own hover state.
        if (e.getID() == MouseEvent.MOUSE_MOVED && !tree.getVisibleRect().contains(e.getPoint())) {
            e = new MouseEvent(e.getComponent(), MouseEvent.MOUSE_EXITED, e.getWhen(), e.getModifiersEx(),
                    e.getX(), e.getY(), e.getClickCount(), false);
        }

        // Wheel events get their own wrapper.
        if (e instanceof MouseWheelEvent) {
            tree.dispatchEvent(new ForwardedMouseWheelEvent((MouseWheelEvent) e, tree));
        } else {
            tree.dispatchEvent(new ForwardedMouseEvent(e, tree));
        }
    }

    private void translateEvent(MouseEvent e) {
        // With no rollover row there are no row bounds, so the point is left untranslated.
        if (rolloverRow != -1) {
            Rectangle rb = getRowBounds();
            e.translatePoint(rb.x, rb.y);
        }
        e.setSource(tree);
    }

    private class TimerAction implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            hidePopup();
            positionPopup();
        }
    }

    private void updateRolloverAt(int x, int y) {
        int newRow = tree.getRowForLocation(x, y);

        if (newRow == -1) {
            hidePopup();
            timer.stop();
            setRolloverRow(newRow, x, y);
        } else {
            setRolloverRow(newRow, x, y);
            updatePopupBounds();
            if (isInsetOverflowing(popupInsets, rolloverRow, hoverDelay)) {
                // A popup that is already showing is repositioned at once for the new row without
                // waiting for the timer.
                if (popup.isPopupVisible()) {
                    hidePopup();
                    positionPopup();
                } else if (!timer.isRunning()) {
                }
            } else {
                if (popup.isPopupVisible()) {
                    hidePopup();
                }
            }
        }
    }

    private void positionPopup() {
        popup.setOverflowInsets(popupInsets.top, popupInsets.left, popupInsets.bottom, popupInsets.right);

        Insets popupEdges = new Insets(0, 0, 0, 0);

        Rectangle rb = getRowBounds();
        int x = rb.x - popupEdges.left;
        int y;
        // A popup shorter than the row is centred vertically. For example, with a row at y=40 of
        // height 20 and a popup of height 16, y = 2 + 40 = 42.
        if (popupSize.height < rb.height) {
            y = (rb.height - popupSize.height) / 2 + rb.y - popupEdges.top;
        } else {
            y = rb.y - popupEdges.top;
        }
        popup.showAt(x, y, popupSize.width, popupSize.height);
    }

    protected boolean isInsetOverflowing(Insets popupInsets, int rolloverRow, int hoverDelay) {
        // Mode 1 reports overflow only when the renderer overflows horizontally and does not
        // overflow vertically at all.
        if (hoverDelay == 1) {
            return (popupInsets.left > 0 || popupInsets.right > 0) && (popupInsets.top == 0 && popupInsets.bottom == 0);
        } else if (hoverDelay == 2) {
            return popupInsets.top > 0 || popupInsets.bottom > 0;
        } else {
            return popupInsets.left > 0 || popupInsets.right > 0 || popupInsets.top > 0 || popupInsets.bottom > 0;
        }
    }

    private void updatePopupBounds() {
        Rectangle visible = getVisibleBounds();
        Rectangle cellBounds = getRowBounds();

        Component popupComponent = createRolloverComponent();
        if (popupComponent == null) {
            // Without a renderer, all insets are zero, so isInsetOverflowing returns false and no
            // popup is scheduled.
            popupInsets.left = popupInsets.right = popupInsets.top = popupInsets.bottom = 0;
        } else {
            popupComponent.invalidate();
            popupSize = computePopupSize(cellBounds, popupComponent);

            // Each inset is how far the cell extends past that edge of the visible rectangle,
            // clamped at 0. For example, with visible x=0 and width 100, a cell at x=30 with a
            // popup width of 90 gives right = 30 + 90 - 100 = 20.
            popupInsets.left = Math.max(0, visible.x - cellBounds.x);
            popupInsets.right = Math.max(0, cellBounds.x - visible.x + popupSize.width - visible.width);
            popupInsets.top = Math.max(0, visible.y - cellBounds.y);
            popupInsets.bottom = Math.max(0, cellBounds.y - visible.y + popupSize.height - visible.height);
        }
    }

    /**
     * Determines size of popup editor.
     *
     * @param cellBounds        cell bounds
     * @param popupComponent editor component to size
     * @return the component's preferred width, with height set to the cell's height.
     */
    protected Dimension computePopupSize(Rectangle cellBounds, Component popupComponent) {
        return new Dimension(popupComponent.getPreferredSize().width, cellBounds.height);
    }

    /**
     * Returns the tree's visible bounds.
     *
     * @return Rectangle of the tree's visible bounds.
     */
    protected Rectangle getVisibleBounds() {
        return tree.getVisibleRect();
    }

    /**
     * Returns a Rectangle representing the bounds of the path in the rollover row.
     *
     * @return the bounds of the currently rolledover row.
     */
    protected Rectangle getRowBounds() {
        return tree.getPathBounds(tree.getPathForRow(rolloverRow));
    }

    /**
     * a JComponent to be used as the host component of the popup.
     *
     * @return component to host the popup.
     */
    protected JComponent createPopupComponent() {
        return null;
    }

    /**
     * Gets the background color of the tree.
     *
     * @return the tree's background color.
     */
    protected Color getTreeBackground() {
        return tree.getBackground();
    }

    /*
     * Popup Support Internal Class.
     */
    class PopupHost implements RolloverHost {
        @Override
        public Component getRendererComponent() {
            return TreeRolloverController.this.createRolloverComponent();
        }

        @Override
        public void dispatchMouseEvent(MouseEvent e) {
            TreeRolloverController.this.dispatchMouseEvent(e);
        }

        @Override
        public JComponent getHostComponent() {
            return tree;
        }

        @Override
        public JComponent getPopupComponent() {
            return TreeRolloverController.this.createPopupComponent();
        }

        @Override
        public Color getBackgroundColor() {
            return TreeRolloverController.this.getTreeBackground();
        }
    }
}
