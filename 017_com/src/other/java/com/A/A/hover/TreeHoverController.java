/*
 * Tracks which row of a JTree the mouse is over and, when that row's renderer would reach past the
 * tree's visible rectangle in the chosen direction, starts a one-shot timer that shows a
 * HoverPopup with the renderer at the row's bounds. Listeners on the tree feed mouse moves,
 * resizes, moves and hierarchy changes into hoverRow, screenPoint and the timer, while a drag, a
 * key press or loss of showing hides the popup. computePopupInsets must run for the current row
 * before showPopup, since it sets popupSize and popupInsets. HoverSource lets the popup fetch the
 * renderer and hand mouse events back through redispatchMouse, which maps them into tree
 * coordinates.
 */
package com.A.A.hover;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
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
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class TreeHoverController implements HoverSupport {
    private JTree tree;

    private boolean hoverEnabled = true;
    /**
     * By default a popup appears on overflow in any direction.
     */
    private int direction = HoverSupport.INLINE_AND_WINDOW;
    /**
     * Last mouse position in screen coordinates, kept so a resize or move can re-check which row
     * now lies under it; when null, a resize or move only hides.
     */
    private Point screenPoint;
    /**
     * -1 means no row is hovered.
     */
    private int hoverRow = -1;
    private Timer hoverTimer;
    private HoverPopup popup;
    /**
     * Set only by computePopupInsets, and only when a renderer is available: the renderer's
     * preferred width and the row height.
     */
    private Dimension popupSize;
    /**
     * One object reused for every row, holding how many pixels the renderer sticks out past each
     * edge of the visible rectangle.
     */
    private Insets popupInsets = new Insets(0, 0, 0, 0);

    public TreeHoverController(JTree tree) {
        this.tree = tree;
        installListeners();
    }

    private void installListeners() {
        HoverSource source = new HoverSource();
        popup = new HoverPopup(source);
        // The delay is 0 until setDelay is called, and with repeats off the timer fires once per
        // restart.
        hoverTimer = new Timer(0, new HoverTimerListener());
        hoverTimer.setRepeats(false);

        tree.addMouseListener(new MouseAdapter() {

            public void mouseExited(MouseEvent e) {
                if (hoverEnabled) {
                    hoverTimer.stop();
                    Rectangle visible = tree.getVisibleRect();
                    // An exit whose point still lies in the visible rectangle keeps the hover
                    // state; only leaving the visible area resets it.
                    if (!visible.contains(e.getPoint())) {
                        resetHover();
                    }
                }
            }

            public void mousePressed(MouseEvent e) {
                if (hoverEnabled && popup != null && popup.isShowing()) {
                    // Repaints an open popup after a press, which may change the selection state
                    // the renderer draws.
                    popup.repaintPopup();
                }
            }
        });

        tree.addMouseMotionListener(new MouseMotionAdapter() {

            public void mouseMoved(MouseEvent e) {
                if (hoverEnabled) {
                    /**
                     * Try to recompute the visible rectangle, this can reduce
                     * the number of hidePopup calls
                     */
                    Point p = new Point(e.getPoint());
                    SwingUtilities.convertPointToScreen(p, tree);
                    screenPoint = p;
                    int ex = e.getX();
                    int ey = e.getY();

                    int row = tree.getRowForLocation(ex, ey);
                    // Example: hovering row 3 and moving onto row 5 hides the popup, then takes
                    // row 5 as new and restarts the timer if it overflows; moving within row 5
                    // changes nothing; moving onto empty space hides and sets the row to -1 in the
                    // else branch.
                    if (isLeavingRow(row, ex, ey)) {
                        hidePopup();
                        hoverTimer.stop();
                    }

                    if (isOnNewRow(row, ex, ey)) {
                        setHoverRow(row, ex, ey);

                        computePopupInsets();
                        if (isOverflowing(popupInsets, hoverRow, direction)) {
                            hoverTimer.restart();
                        }
                    } else {
                        setHoverRow(row, ex, ey);
                    }
                }
            }

            public void mouseDragged(MouseEvent e) {
                if (hoverEnabled) {
                    hidePopup();
                    hoverTimer.stop();
                }
            }
        });

        tree.addHierarchyListener(new HierarchyListener() {

            public void hierarchyChanged(HierarchyEvent e) {
                if (hoverEnabled && e.getChanged() == tree && (e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
                    // When the tree stops being shown the screen point is dropped, so later resize
                    // or move events only hide.
                    if (!tree.isShowing()) {
                        hoverTimer.stop();
                        hidePopup();
                        screenPoint = null;
                    }
                }
            }
        });

        tree.addKeyListener(new KeyAdapter() {

            public void keyPressed(KeyEvent e) {
                if (hoverEnabled) {
                    // After a key press the popup returns only once the mouse reaches a different
                    // row, since the hover row is left unchanged.
                    hidePopup();
                    hoverTimer.stop();
                }
            }
        });

        tree.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                if (hoverEnabled) {
                    if (screenPoint == null) {
                        hidePopup();
                    } else {
                        Point dup = new Point(screenPoint);
                        // The stored screen point is mapped back into the tree, since after a move
                        // or resize the same pointer position can lie over another row.
                        SwingUtilities.convertPointFromScreen(dup, tree);

                        updateHoverAt(dup.x, dup.y);
                    }
                }
            }

            public void componentMoved(ComponentEvent e) {
                if (hoverEnabled) {
                    if (screenPoint == null) {
                        hidePopup();
                    } else {
                        Point dup = new Point(screenPoint);
                        SwingUtilities.convertPointFromScreen(dup, tree);

                        updateHoverAt(dup.x, dup.y);
                    }
                }
            }
        });
    }

    protected JTree getTree() {
        return tree;
    }

    /**
     * The coordinates are unused in these hooks and are passed for overrides.
     */
    protected boolean isOnNewRow(int row, int ex, int ey) {
        return row != -1 && row != hoverRow;
    }

    protected boolean isLeavingRow(int row, int ex, int ey) {
        // A row of -1 always counts as leaving, even when the hover row is already -1.
        return hoverRow != row || row == -1;
    }

    protected void setHoverRow(int row, int ex, int ey) {
        hoverRow = row;
    }

    protected void resetHover() {
        hidePopup();
        hoverRow = -1;
        screenPoint = null;
    }

    public void setHoverEnabled(boolean hoverEnabled) {
        this.hoverEnabled = hoverEnabled;
        // Disabling hides the popup but leaves hoverRow and screenPoint as they were.
        if (!hoverEnabled) {
            popup.hide();
        }
    }

    public boolean isHoverEnabled() {
        return hoverEnabled;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    /**
     * Set the delay controlling the length of time this component is required
     * to live in the hover state before a popup appears.
     *
     * Use <code>setHoverEnabled(boolean)</code> to disable hovering.
     *
     * @param delay The delay before the popup appears.
     */
    public void setDelay(int delay) {
        hoverTimer.setDelay(delay);
    }

    /** Hide the currently showing popup */
    public void hidePopup() {
        if (popup != null && popup.isShowing()) {
            popup.hide();
        }
    }

    /**
     * Return the active component used to render the hover cell.
     */
    protected Component getRendererComponent() {
        TreePath path = tree.getPathForRow(hoverRow);
        // No renderer is returned for a missing row or the row being edited, which makes
        // computePopupInsets zero all insets so no popup is started.
        if (path == null || path.equals(tree.getEditingPath())) {
            return null;
        }

        // Nodes that are not TreeNode are rendered as leaves.
        boolean leaf = true;
        Object node = path.getLastPathComponent();
        if (node instanceof TreeNode) {
            leaf = ((TreeNode) node).isLeaf();
        }

        boolean selected = tree.isPathSelected(path);
        boolean expanded = tree.isExpanded(path);
        // The row is drawn as the lead only while the tree has focus.
        boolean lead = tree.hasFocus() && hoverRow == tree.getLeadSelectionRow();

        TreeCellRenderer renderer = tree.getCellRenderer();
        return renderer.getTreeCellRendererComponent(tree, node, selected,
                expanded, leaf, hoverRow, lead);
    }

    protected boolean isHoverRowSelected() {
        TreePath path = tree.getPathForRow(hoverRow);
        return path != null && tree.isPathSelected(path);
    }

    // resends the event from the popup to the tree
    void redispatchMouse(MouseEvent e) {
        // Events whose component is already the tree are ignored, so redispatched events are not
        // sent round again.
        if (e.getComponent() == tree) {
            return;
        }

        // translate the event to the tree
        translateToTree(e);

        // entering the popup is not passed on to the tree
        if (e.getID() == MouseEvent.MOUSE_ENTERED) {
            return;
        }

        // An exit whose point, in tree coordinates, lies inside the visible rectangle is dropped,
        // because the pointer is still over the tree.
        if (e.getID() == MouseEvent.MOUSE_EXITED && tree.getVisibleRect().contains(e.getPoint())) {
            return;
        }

        // a move outside the visible area becomes an exit
        if (e.getID() == MouseEvent.MOUSE_MOVED && !tree.getVisibleRect().contains(e.getPoint())) {
            // Turning such a move into an exit lets the tree's mouseExited handler reset the
            // hover.
            e = new MouseEvent(e.getComponent(), MouseEvent.MOUSE_EXITED, e.getWhen(), e.getModifiers(), e.getX(), e.getY(), e.getClickCount(), false);
        }

        // dispatch the translated event to the tree
        if (e instanceof MouseWheelEvent) {
            tree.dispatchEvent(new RedirectedMouseWheelEvent((MouseWheelEvent) e, tree));
        } else {
            tree.dispatchEvent(new RedirectedMouseEvent(e, tree));
        }
    }

    private void translateToTree(MouseEvent e) {
        // The point is shifted by the hovered row's origin, treating popup coordinates as
        // row-relative; the event itself is changed and its source becomes the tree.
        if (hoverRow != -1) {
            // translate the event to the tree
            Rectangle r = getRowBounds();
            e.translatePoint(r.x, r.y);
        }
        e.setSource(tree);
    }

    private void updateHoverAt(int x, int y) {
        int row = tree.getRowForLocation(x, y);
        // With no row under the point the popup is hidden, the timer stopped and the hover row
        // cleared.
        if (row == -1) {
            hidePopup();
            hoverTimer.stop();
            setHoverRow(row, x, y);
            return;
        }

        setHoverRow(row, x, y);
        computePopupInsets();

        if (isOverflowing(popupInsets, hoverRow, direction)) {
            // An open popup is rebuilt at the new position at once; otherwise a timer already
            // running is left alone so its countdown is not restarted.
            if (popup.isShowing()) {
                hidePopup();
                showPopup();
            } else if (!hoverTimer.isRunning()) {
                hoverTimer.restart();
            }
        } else {
            if (popup.isShowing()) {
                hidePopup();
            }
        }
    }

    private void showPopup() {
        popup.setInsets(popupInsets.top, popupInsets.left, popupInsets.bottom, popupInsets.right);

        Insets padding = new Insets(0, 0, 0, 0);
        Rectangle r = getRowBounds();

        int x = r.x - padding.left;
        int y;

        // A popup shorter than the row is centred vertically: row y 40 height 20 and popup height
        // 16 give diff 4 and y 42.
        if (popupSize.height < r.height) {
            /** Center this guy */
            int diff = r.height - popupSize.height;
            y = diff / 2 + r.y - padding.top;
        } else {
            y = r.y - padding.top;
        }

        popup.show(x, y, popupSize.width, popupSize.height);
    }

    /**
     * Tests if a component will overflow the visible viewport in the given direction.
     */
    protected boolean isOverflowing(Insets insets, int row, int direction) {
        // With insets right 30 and top 0, INLINE_ONLY and INLINE_AND_WINDOW report overflow and
        // WINDOW_ONLY does not; INLINE_ONLY also rejects any vertical overflow.
        if (direction == HoverSupport.INLINE_ONLY) {
            return (insets.left > 0 || insets.right > 0) && insets.top == 0 && insets.bottom == 0;
        } else if (direction == HoverSupport.WINDOW_ONLY) {
            return insets.top > 0 || insets.bottom > 0;
        } else {
            return insets.left > 0 || insets.right > 0 || insets.top > 0 || insets.bottom > 0;
        }
    }

    private void computePopupInsets() {
        Rectangle visibleRect = getVisibleBounds();
        Rectangle row = getRowBounds();

        Component renderer = getRendererComponent();

        if (renderer == null) {
            popupInsets.top = popupInsets.left = popupInsets.bottom = popupInsets.right = 0;
        } else {
            // Invalidating first makes the shared renderer recompute its preferred size for the
            // node it was just configured with.
            renderer.invalidate();

            /**
             * Use the row height and the renderer's preferred width.
             */
            popupSize = new Dimension(renderer.getPreferredSize().width, row.height);
            // Example: visible x 0 width 200, row x 150 and preferred width 120 give left 0 and
            // right 150 + 120 - 200 = 70.
            popupInsets.left = Math.max(0, visibleRect.x - row.x);
            popupInsets.right = Math.max(0, +row.x + popupSize.width - (visibleRect.x + visibleRect.width));
            popupInsets.top = Math.max(0, visibleRect.y - row.y);
            popupInsets.bottom = Math.max(0, +row.y + popupSize.height - (visibleRect.y + visibleRect.height));
        }
    }

    /**
     * Get the currently visible bounds.
     */
    protected Rectangle getVisibleBounds() {
        return tree.getVisibleRect();
    }

    /**
     * Return the bounds of the hovered row.
     */
    protected Rectangle getRowBounds() {
        return tree.getPathBounds(tree.getPathForRow(hoverRow));
    }

    /**
     * Returns no overlay component by default; subclasses may override.
     */
    protected JComponent getHoverOverlay() {
        return null;
    }

    /**
     * Adapter through which HoverPopup reaches this controller: the renderer for the hovered row,
     * the tree as host, and mouse events sent back to redispatchMouse.
     */
    class HoverSource implements HoverHost {

        public HoverSource() {
        }

        public Component getHoverComponent() {
            return getRendererComponent();
        }

        public void forwardMouseEvent(MouseEvent me) {
            redispatchMouse(me);
        }

        public JComponent getHostComponent() {
            return tree;
        }

        public JComponent getOverlayComponent() {
            return getHoverOverlay();
        }
    }

    private class HoverTimerListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // Any open popup is hidden first, so each firing rebuilds it for the current hover row
            // and the popupSize last computed.
            hidePopup();
            showPopup();
        }
    }
}
