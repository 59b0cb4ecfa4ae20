package com.welneria.framework.gui.rollover;

import java.awt.Cursor;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JComponent;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/**
 * A rollover popup: a borderless window shown over a cell of its host whose content does not
 * fit, painting the cell in full. Keeps the popups of each window, so they are disposed of when
 * the window closes (unregister).
 */
public class WindowRegistry {

    private static final Map<Window, List<WindowRegistry>> popupsByWindow = new WeakHashMap<>();

    protected final RolloverHost host;
    private JWindow window;
    private RolloverPainter painter;
    private Insets overflowInsets = new Insets(0, 0, 0, 0);
    private Cursor cursor;

    public WindowRegistry(RolloverHost host) {
        this.host = host;
    }

    /**
     * Disposes of the rollover popups shown over components of the window.
     */
    public static synchronized void unregister(Window owner) {
        List<WindowRegistry> popups = popupsByWindow.remove(owner);
        if (popups != null) {
            for (WindowRegistry popup : popups) {
                popup.dispose();
            }
        }
    }

    protected RolloverPainter createPainter(boolean popupFocused) {
        return new RolloverPainter(host);
    }

    public boolean isPopupVisible() {
        return window != null && window.isVisible();
    }

    /**
     * Brings a showing popup to the front and repaints it.
     */
    public void activate() {
        if (isPopupVisible()) {
            window.toFront();
            window.repaint();
        }
    }

    public void hide() {
        if (window != null) {
            window.setVisible(false);
        }
    }

    public void setPopupCursor(Cursor cursor) {
        this.cursor = cursor;
        if (window != null) {
            window.getContentPane().setCursor(cursor);
        }
    }

    /**
     * How far the popup reaches beyond the cell on each side; the cell is painted that far in
     * from the popup's top left corner.
     */
    public void setOverflowInsets(int top, int left, int bottom, int right) {
        overflowInsets = new Insets(top, left, bottom, right);
    }

    /**
     * Shows the popup with the given bounds, in the coordinates of the host component.
     */
    public void showAt(int x, int y, int width, int height) {
        JComponent hostComponent = host.getHostComponent();
        Window owner = SwingUtilities.getWindowAncestor(hostComponent);
        if (window == null || window.getOwner() != owner) {
            dispose();
            createWindow(owner);
        }
        painter.offsetX = overflowInsets.left;
        painter.offsetY = overflowInsets.top;
        painter.setCellSize(new java.awt.Dimension(width - overflowInsets.left - overflowInsets.right,
                height - overflowInsets.top - overflowInsets.bottom));
        Point location = new Point(x, y);
        SwingUtilities.convertPointToScreen(location, hostComponent);
        window.setBounds(location.x, location.y, width, height);
        window.validate();
        window.setVisible(true);
        window.repaint();
    }

    private void createWindow(Window owner) {
        window = new JWindow(owner);
        window.setFocusableWindowState(false);
        painter = createPainter(false);
        JComponent content = host.getPopupComponent();
        window.getContentPane().add(content != null ? content : painter);
        if (content != null) {
            content.add(painter);
        }
        if (cursor != null) {
            window.getContentPane().setCursor(cursor);
        }
        synchronized (WindowRegistry.class) {
            popupsByWindow.computeIfAbsent(owner, key -> new ArrayList<>()).add(this);
        }
    }

    private void dispose() {
        if (window != null) {
            window.setVisible(false);
            window.dispose();
            window = null;
        }
    }
}
