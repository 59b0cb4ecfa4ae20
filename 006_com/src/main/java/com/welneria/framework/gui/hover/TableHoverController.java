/*
 * Shows a popup over a JTable cell whose rendered content does not fit the visible cell. The mouse
 * listeners share the package-private fields and keep the pointer, the hovered row and the hovered
 * column current, calling updateHover after each move. updateHover finds the cell under the
 * pointer, sizes the renderer's preferred content and restarts a one-shot timer only when that
 * content overflows in the chosen direction. showPopup places the popup over the cell, padded by
 * the overflow. dispatchMouseEvent turns events from other components into table coordinates and
 * sends them to the table.
 */
package com.welneria.framework.gui.hover;

import com.jidesoft.grid.HierarchicalTable;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

public class TableHoverController implements Hoverable {
    JTable table;
    /**
     * This is the mode handed to hasOverflow and exposed as the threshold. Its default of 3 falls
     * into the any-side branch.
     */
    private int direction;
    /**
     * These flags let the popup grow to the renderer's preferred width or height instead of the
     * cell's size. By default only the width may grow.
     */
    private boolean fitWidth;
    private boolean fitHeight;
    /**
     * The hovered cell, where -1 means none; row and column are always set together.
     */
    int row;
    int column;
    /**
     * The cell pressed while its popup was shown. updateHover will not rearm the timer for it, and
     * both values return to -1 once another cell is entered.
     */
    int pressedRow;
    int pressedColumn;
    Popup popup;
    Timer hoverTimer;
    boolean enabled;
    /**
     * Set by computePopupSize before the timer is armed, and read by showPopup.
     */
    Dimension popupSize;
    /**
     * How far the popup reaches past the visible part of the cell on each side. The same Insets
     * object is rewritten on each hover.
     */
    private Insets overflow;
    /**
     * The last pointer position in screen coordinates, or null once the pointer has really left
     * the table.
     */
    Point mousePoint;

    public TableHoverController(JTable table) {
        this.direction = 3;
        this.fitWidth = true;
        this.fitHeight = false;
        this.enabled = true;
        this.overflow = new Insets(0, 0, 0, 0);
        this.table = table;
        this.installListeners();
    }

    public int getRow() {
        return this.row;
    }

    /**
     * Builds the popup around a TableHoverTarget and creates a non-repeating timer with zero delay
     * until setDelay changes it. It starts with no cell and then registers the listeners that
     * drive updateHover.
     */
    private void installListeners() {
        this.table.setGridColor(UIManager.getColor("control"));
        TableHoverTarget target = new TableHoverTarget(this);
        this.popup = new TableHoverPainterFactory(target);
        this.hoverTimer = new Timer(0, new ControllerActionListener(this));
        this.hoverTimer.setRepeats(false);
        this.clearHover();
        this.table.addMouseListener(new HoverMouseListener(this));
        this.table.addMouseMotionListener(new HoverMotionListener(this));
        this.table.addMouseWheelListener(new HoverWheelListener(this));
        this.table.addHierarchyListener(new ControllerHierarchyListener(this));
        this.table.addComponentListener(new ControllerComponentListener(this));
        this.table.addPropertyChangeListener(new ControllerPropertyListener(this));
        this.table.addKeyListener(new ControllerKeyListener(this));
    }

    /**
     * Example: the pointer moves from cell (2,1) to (3,1). Any popup hides, the timer stops, and
     * if (3,1) is not the pressed cell and its content overflows, the timer is restarted. Another
     * move inside (2,1) returns early and changes nothing.
     */
    final void updateHover() {
        int r;
        int c;
        if (this.mousePoint != null && this.table.isShowing()) {
            // Cloned because convertPointFromScreen changes its argument, and mousePoint must stay
            // in screen space.
            Point location = (Point) this.mousePoint.clone();
            SwingUtilities.convertPointFromScreen(location, this.table);
            r = this.table.rowAtPoint(location);
            c = this.table.columnAtPoint(location);
            // The indices can match while the point lies outside the cell when getCellBounds
            // clamps a HierarchicalTable row's height. In that case the hover is dropped.
            boolean exit = this.row == r && this.column == c && !this.getCellBounds().contains(location);
            if (exit) {
                this.row = -1;
                this.column = -1;
                this.dismiss();
            } else {
                if (this.row == r && this.column == c) {
                    return;
                }
                this.dismiss();
                this.row = r;
                this.column = c;
                this.hoverTimer.stop();
                // The cell clicked while its popup was shown gets no new popup until the pointer
                // leaves it.
                if (r == this.pressedRow && c == this.pressedColumn) {
                    return;
                }
                this.pressedRow = -1;
                this.pressedColumn = -1;
                // rowAtPoint and columnAtPoint return -1 past the last row or column, and then no
                // popup is armed.
                if (r != -1 && c != -1) {
                    this.computePopupSize();
                    if (hasOverflow(this.overflow, this.direction)) {
                        // The width grows by 2 and the height by 1 before the timer is armed.
                        ++this.popupSize.width;
                        ++this.popupSize.width;
                        ++this.popupSize.height;
                        this.hoverTimer.restart();
                    }
                }
            }
        } else {
            // When the pointer is unknown or the table is off screen, the popup is hidden but row
            // and column keep their values.
            this.dismiss();
        }

    }

    final void clearHover() {
        this.row = -1;
        this.column = -1;
        this.dismiss();
    }

    @Override
    public void setEnabled2(boolean b) {
        this.enabled = b;
        if (!this.enabled) {
            this.popup.hide();
        }

    }

    @Override
    public boolean isEnabled2() {
        return this.enabled;
    }

    @Override
    public int getThreshold() {
        return this.direction;
    }

    @Override
    public void setThreshold(int direction) {
        this.direction = direction;
    }

    @Override
    public void setDelay(int millis) {
        // The wait between updateHover arming the timer and the timer firing.
        this.hoverTimer.setDelay(millis);
    }

    @Override
    public void dismiss() {
        if (this.popup != null && this.popup.isShown()) {
            this.popup.hide();
        }

    }

    /**
     * Returns null when no cell is hovered or the cell is being edited. computePopupSize then
     * zeroes the overflow, so no popup is armed.
     */
    Component getRendererComponent() {
        if (this.row != -1 && this.column != -1) {
            if (this.table.getEditingRow() == this.row && this.table.getEditingColumn() == this.column) {
                return null;
            } else {
                Object value = this.table.getValueAt(this.row, this.column);
                boolean isSelected = this.table.isCellSelected(this.row, this.column);
                // The cell counts as focused only when the table owns focus and the cell is the
                // anchor of both the row and the column selection.
                boolean hasFocus = this.table.isFocusOwner() && this.table.getSelectionModel().getAnchorSelectionIndex() == this.row && this.table.getColumnModel().getSelectionModel().getAnchorSelectionIndex() == this.column;
                TableCellRenderer renderer = this.table.getCellRenderer(this.row, this.column);
                return renderer.getTableCellRendererComponent(this.table, value, isSelected, hasFocus, this.row, this.column);
            }
        } else {
            return null;
        }
    }

    /**
     * Events whose source is the table itself are ignored. Any other event is shifted into table
     * space, and enter events are dropped. An exit inside the visible table area is also dropped,
     * and a move outside that area becomes an exit. The result is wrapped and dispatched to the
     * table.
     */
    void dispatchMouseEvent(MouseEvent e) {
        if (e.getComponent() != this.table) {
            this.translateToCell(e);
            // 504 = MOUSE_ENTERED, 505 = MOUSE_EXITED, 503 = MOUSE_MOVED
            if (e.getID() == 504) {
                return;
            }

            if (e.getID() == 505 && this.table.getVisibleRect().contains(e.getPoint())) {
                return;
            }

            if (e.getID() == 503 && !this.table.getVisibleRect().contains(e.getPoint())) {
                // The synthetic exit lets the table's exit handling run for a pointer that has
                // left the visible area.
                e = new MouseEvent(e.getComponent(), 505, e.getWhen(), e.getModifiers(), e.getX(), e.getY(), e.getClickCount(), false);
            }

            if (e instanceof MouseWheelEvent) {
                this.table.dispatchEvent(new ForwardedMouseWheelEvent((MouseWheelEvent) e, this.table));
            } else {
                this.table.dispatchEvent(new ForwardedMouseEvent(e, this.table));
            }

        }
    }

    /**
     * Undoes showPopup's placement one pixel up and left of the cell. Example: for a cell at
     * (100,40), the point (5,5) becomes (104,44). Nothing moves when no cell is hovered.
     */
    private void translateToCell(MouseEvent e) {
        if (this.row != -1 && this.column != -1) {
            Rectangle bounds = this.getCellBounds();
            e.translatePoint(bounds.x - 1, bounds.y - 1);
        }
    }

    /**
     * popupSize must already be set, which updateHover does before arming the timer. The popup
     * sits one pixel above and left of the cell origin.
     */
    final void showPopup() {
        if (this.enabled) {
            this.popup.setPadding(this.overflow.top, this.overflow.left, this.overflow.bottom, this.overflow.right);
            Point location = this.getCellBounds().getLocation();
            int x = location.x - 1;
            int y = location.y - 1;
            this.popup.show(x, y, this.popupSize.width, this.popupSize.height);
        }
    }

    /**
     * Example with fitWidth: cell x=100 with width 80, visible x=0 with width 150, preferred width
     * 120 and margin 1. This gives width max(121,80)=121, left 0 and right 221-min(150,180)=71, so
     * the overflow is horizontal only.
     */
    private void computePopupSize() {
        Component editor = this.getRendererComponent();
        if (editor != null) {
            // Invalidated so that getPreferredSize reflects the value just given to the shared
            // renderer.
            editor.invalidate();
            Rectangle cellBounds = this.getCellBounds();
            Rectangle visibleBounds = this.table.getVisibleRect();
            Dimension preferredSize = editor.getPreferredSize();
            int colMargin = this.table.getColumnModel().getColumnMargin();
            int rowMargin = this.table.getRowMargin();
            int width;
            if (this.fitWidth) {
                width = Math.max(preferredSize.width + colMargin, cellBounds.width);
            } else {
                width = cellBounds.width;
            }

            int height;
            if (this.fitHeight) {
                height = Math.max(preferredSize.height + rowMargin, cellBounds.height);
            } else {
                height = cellBounds.height;
            }

            this.popupSize = new Dimension(width, height);
            this.overflow.left = Math.max(0, visibleBounds.x - cellBounds.x);
            this.overflow.right = Math.max(0, cellBounds.x + this.popupSize.width - Math.min(visibleBounds.x + visibleBounds.width, cellBounds.x + cellBounds.width));
            this.overflow.top = Math.max(0, visibleBounds.y - cellBounds.y);
            this.overflow.bottom = Math.max(0, cellBounds.y + this.popupSize.height - Math.min(visibleBounds.y + visibleBounds.height, cellBounds.y + cellBounds.height));
        } else {
            this.overflow.left = 0;
            this.overflow.right = 0;
            this.overflow.top = 0;
            this.overflow.bottom = 0;
        }

    }

    /**
     * The rectangle includes the intercell spacing. For a HierarchicalTable the height is cut to
     * the standard row height, so a taller row is not treated as one big cell.
     */
    private Rectangle getCellBounds() {
        Rectangle bounds = this.table.getCellRect(this.row, this.column, true);
        if (this.table instanceof HierarchicalTable) {
            bounds.height = this.table.getRowHeight();
        }

        return bounds;
    }

    // direction 1: horizontal overflow only, 2: vertical overflow, otherwise any overflow
    private static boolean hasOverflow(Insets insets, int direction) {
        // Mode 1 also rejects any vertical overflow, while mode 2 ignores horizontal overflow.
        // Example: insets left 0, right 71, top 0, bottom 0 give true for modes 1 and 3 and false
        // for 2.
        if (direction == 1) {
            return (insets.left > 0 || insets.right > 0) && insets.top == 0 && insets.bottom == 0;
        } else if (direction == 2) {
            return insets.top > 0 || insets.bottom > 0;
        } else {
            return insets.left > 0 || insets.right > 0 || insets.top > 0 || insets.bottom > 0;
        }
    }
}
