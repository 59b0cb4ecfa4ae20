/*
 * Shows a popup copy of a JList cell when the cell's rendered size goes past the list's visible
 * area. Mouse, key, hierarchy and component listeners on the list track the hovered index; hoverAt
 * and the motion listener compute how far the cell overflows, and a one-shot timer then leads to
 * showPopup. The popup draws the cell through getRendererComponent. Mouse events that land on the
 * popup come back through forwardMouseEvent, which shifts them into list coordinates. The listener
 * classes read and write this handler's package-private fields directly, so those fields make up
 * its shared state.
 */
package com.welneria.framework.gui.hover;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.RepaintManager;
import javax.swing.Timer;

/**
 * Handles hovering for a list.
 *
 */
public class ListHoverHandler implements Hoverable {
    //containing list
    JList list;

    //which overflow shows the popup: 1 horizontal only, 2 vertical, 3 any direction
    int orientation = 3;

    //last mouse position on screen
    Point screenPoint;

    //tooltip delegate
    Popup popup;

    //timer for showing the tooltip
    Timer showTimer;

    //whether hovering is enabled or not
    boolean enabled = true;

    /**
     * Preferred size of the hovered cell's renderer, widened when needed; written by
     * updatePopupSize and read by showPopup.
     */
    private Dimension popupSize;

    /**
     * Index of the cell under the mouse, or -1 when no cell is hovered.
     */
    int hoveredIndex = -1;

    /**
     * How many pixels the hovered cell extends past each edge of the visible rectangle; reused and
     * overwritten on every size update.
     */
    Insets overflow = new Insets(0, 0, 0, 0);

    public ListHoverHandler(JList list) {
        this.list = list;
        installListeners();
    }

    private void installListeners() {
        //create the popup
        HoverSurfaceAdapter surface = new HoverSurfaceAdapter(this);
        // The popup uses this handler as its source through the adapter, so it can ask for content
        // and send mouse events back.
        popup = new Popup(surface);

        //install timer
        showTimer = new Timer(0, new PopupHideListener(this));
        // The timer fires once per restart instead of repeating; its delay stays 0 until setDelay
        // is called.
        showTimer.setRepeats(false);

        //install himself on the list
        list.addMouseListener(new ListMouseAdapter(this));
        list.addMouseMotionListener(new ListMotionAdapter(this));
        list.addMouseWheelListener(new ListWheelForwarder(this));
        list.addKeyListener(new ListKeyAdapter(this));
        list.addHierarchyListener(new PopupHierarchyListener(this));
        list.addComponentListener(new PopupBoundsListener(this));
    }

    @Override
    public void setEnabled2(boolean hoverEnabled) {
        enabled = hoverEnabled;
        if (!enabled) {
            popup.hide();
        }
    }

    @Override
    public boolean isEnabled2() {
        return enabled;
    }

    /**
     * The threshold value is used as the orientation mode read by hasOverflow (1, 2 or anything
     * else).
     */
    @Override
    public int getThreshold() {
        return orientation;
    }

    @Override
    public void setThreshold(int newThreshold) {
        this.orientation = newThreshold;
    }

    @Override
    public void setDelay(int delay) {
        showTimer.setDelay(delay);
    }

    @Override
    public void dismiss() {
        if (popup != null && popup.isShown()) {
            popup.hide();
            // The whole list is marked for repainting so the area that the popup covered is drawn
            // again.
            RepaintManager.currentManager(list).markCompletelyDirty(list);
        }
    }

    /**
     * @return the renderer component for the hovered cell, or null if no valid cell is hovered
     */
    public Component getRendererComponent() {
        // Any negative index other than -1 is not caught by this test.
        if (hoveredIndex == -1) {
            return null;
        }

        // The model can shrink while a cell is hovered; an index past the end closes the popup
        // instead of reading a missing element.
        if (hoveredIndex >= list.getModel().getSize()) {
            dismiss();
            return null;
        }

        Object value = list.getModel().getElementAt(hoveredIndex);
        boolean isSelected = list.getSelectionModel().isSelectedIndex(hoveredIndex);
        // The cell is drawn as focused only when the list owns the keyboard focus and this cell is
        // the lead selection.
        boolean hasFocus = list.isFocusOwner() && hoveredIndex == list.getLeadSelectionIndex();

        return list.getCellRenderer().getListCellRendererComponent(list, value, hoveredIndex,
                isSelected, hasFocus);
    }

    /**
     * Turns events that hit the popup into list events; events whose component is already the list
     * are ignored, so redispatching cannot loop.
     */
    void forwardMouseEvent(MouseEvent e) {
        if (e.getComponent() == list) {
            return;
        }

        translateEvent(e);
        // Enter events are dropped once translated, since the list has already seen the pointer
        // arrive.
        if (e.getID() == MouseEvent.MOUSE_ENTERED) {
            return;
        }
        // An exit from the popup that lands inside the list's visible area is not a real exit from
        // the list, so it is discarded.
        if (e.getID() == MouseEvent.MOUSE_EXITED && list.getVisibleRect().contains(e.getPoint())) {
            return;
        }
        // A move that ends outside the visible area is turned into an exit event, so the list
        // behaves as if the pointer left it.
        if (e.getID() == MouseEvent.MOUSE_MOVED && !list.getVisibleRect().contains(e.getPoint())) {
            e = new MouseEvent(
                    e.getComponent(), MouseEvent.MOUSE_EXITED, e.getWhen(),
                    e.getModifiers(), e.getX(), e.getY(), e.getClickCount(), false);
        }

        if (e instanceof MouseWheelEvent) {
            list.dispatchEvent(new ForwardedMouseWheelEvent((MouseWheelEvent) e, list));
        } else {
            list.dispatchEvent(new ForwardedMouseEvent(e, list));
        }
    }

    private void translateEvent(MouseEvent e) {
        if (hoveredIndex != -1) {
            // Popup coordinates are relative to the cell's origin; with the cell at (0,40), a
            // popup point (10,5) becomes list point (10,45).
            Point cellLoc = list.getCellBounds(hoveredIndex, hoveredIndex).getLocation();
            e.translatePoint(cellLoc.x, cellLoc.y);
        }
        e.setSource(list);
    }

    /**
     * Recomputes the hover for a point in list coordinates and then shows, re-shows, schedules or
     * hides the popup.
     */
    final void hoverAt(int x, int y) {
        int index = list.locationToIndex(new Point(x, y));
        if (index == -1) {
            dismiss();
            showTimer.stop();
        } else {
            ListModel model = list.getModel();
            // JList's locationToIndex returns the nearest cell, so a point below the last cell
            // would still map to it; it only counts if the last cell's bounds really contain the
            // point.
            if (model != null && index == model.getSize() - 1) {
                if (!list.getCellBounds(index, index).contains(x, y)) {
                    index = -1;
                }
            }
        }

        hoveredIndex = index;
        if (index != -1) {
            updatePopupSize();
            if (hasOverflow(overflow, orientation)) {
                // If the popup is already visible it is moved at once with no delay; otherwise the
                // timer is started, unless one is already pending.
                if (popup.isShown()) {
                    dismiss();
                    showPopup();
                } else if (!showTimer.isRunning()) {
                    showTimer.restart();
                }
            } else {
                if (popup.isShown()) {
                    dismiss();
                }
            }
        }
    }

    final void showPopup() {
        if (!enabled) {
            return;
        }

        // The popup is padded by the overflow on each side, so its border marks the parts outside
        // the visible area.
        popup.setPadding(overflow.top, overflow.left, overflow.bottom, overflow.right);

        Insets internalPadding = new Insets(0, 0, 0, 0);
        Rectangle r = list.getCellBounds(hoveredIndex, hoveredIndex);
        if (r == null) {
            return;
        }

        Point cellLoc = r.getLocation();
        int x = cellLoc.x - internalPadding.left;
        int y = cellLoc.y - internalPadding.top;

        popup.show(x, y, popupSize.width, popupSize.height);
    }

    final void updatePopupSize() {
        Rectangle r = list.getVisibleRect();
        Point cellLoc = list.getCellBounds(hoveredIndex, hoveredIndex).getLocation();

        Component cellRenderer = getRendererComponent();
        if (cellRenderer == null) {
            return;  //list sometimes wrongly reports having more cells than there are.  And this would throw a NPE.
        }
        cellRenderer.invalidate();  //the renderer may have changed in getRendererComponent().
        popupSize = cellRenderer.getPreferredSize();
        if (cellLoc.x <= r.x) {
            // A cell starting at or left of the visible edge is widened to reach the right edge;
            // with visible x=20 and width 100, cell x=0 and preferred width 80, the width becomes
            // max(80, 20-0+100) = 120.
            popupSize.width = Math.max(popupSize.width, r.x - cellLoc.x + r.width);
        }

        // Continuing that example, left = max(0, 20-0) = 20 and right = max(0, (0-20+120)-100) =
        // 0; top and bottom follow the same pattern on the vertical axis.
        overflow.left = Math.max(0, r.x - cellLoc.x);
        overflow.right = Math.max(0, (cellLoc.x - r.x + popupSize.width) - r.width);

        overflow.top = Math.max(0, r.y - cellLoc.y);
        overflow.bottom = Math.max(0, (cellLoc.y - r.y + popupSize.height) - r.height);
    }

    /**
     * Mode 1 counts only horizontal overflow, and only when there is no vertical overflow at all;
     * mode 2 counts any vertical overflow; every other value counts overflow on any side.
     */
    static boolean hasOverflow(Insets overflow, int orientation) {
        if (orientation == 1) {
            return (overflow.left > 0 || overflow.right > 0) && (overflow.top == 0 && overflow.bottom == 0);
        } else if (orientation == 2) {
            return (overflow.top > 0 || overflow.bottom > 0);
        } else {
            return (overflow.left > 0 || overflow.right > 0 || overflow.top > 0 || overflow.bottom > 0);
        }
    }
}
