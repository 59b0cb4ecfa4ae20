/*
 * Shows a hover panel at a host-relative rectangle as a lightweight panel in the window's popup
 * layer, as a separate JWindow, or as both. show converts the point to screen coordinates and asks
 * computeVisibleBounds which part falls outside the top-level root pane, then stores the resulting
 * placement. hide and repaintPopup read that placement to touch only the pieces show added.
 * JWindows are cached per owner window in a static map and reused, and disposeWindowPopups drops
 * the entries for a closed window.
 */
package com.A.A.hover;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JApplet;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JWindow;
import javax.swing.RepaintManager;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

/**
 * An easy way to do hover popups in Swing.  Uses a lightweight panel by default and then switches
 * to higher Window layer for a hover panel that exceeds a visible ancestor bounds.
 */
public class HoverPopup {

    protected final static int INLINE_ONLY = 1;
    protected final static int WINDOW_ONLY = 2;
    protected final static int INLINE_AND_WINDOW = 3;

    /**
     * Set by show and read by hide and repaintPopup, so hiding removes exactly the pieces the last
     * show added.
     */
    protected int placement;
    protected HoverHost host;

    /**
     * Passed unchanged to both panels' applyLayout on each show, so setInsets must come before
     * show for new values to take effect.
     */
    protected int insetLeft;
    protected int insetRight;
    protected int insetTop;
    protected int insetBottom;

    protected HoverPanel inlinePanel;
    protected HoverPanel windowPanel;

    protected JWindow window;

    private boolean showing = false;

    /** There is one reusable popup per window */
    private static WeakHashMap<Window, JWindow> windowPopups = new WeakHashMap<Window, JWindow>();

    public HoverPopup(HoverHost source) {
        host = source;

        inlinePanel = createPanel(false);
        inlinePanel.setOpaque(false);

        windowPanel = createPanel(true);

        // Mouse forwarding is attached only to the windowed panel.
        addMouseForwarding(new MouseForwarder(source), windowPanel);
    }

    /** Override to create your own HoverPanel object. */
    protected HoverPanel createPanel(boolean windowed) {
        // The windowed flag is ignored here, so both panels are built alike; overrides can use it
        // to tell them apart.
        return new HoverPanel(host);
    }

    public void setInsets(int top, int left, int bottom, int right) {
        insetTop = top;
        insetLeft = left;
        insetBottom = bottom;
        insetRight = right;
    }

    /** Repaint the currently showing popup */
    public void repaintPopup() {
        if (placement != WINDOW_ONLY) {
            inlinePanel.repaint();
        }

        if (placement != INLINE_ONLY) {
            window.repaint();
        }
    }

    public boolean isShowing() {
        return showing;
    }

    /**
     * Hide both the inline and window components.
     */
    public void hide() {
        // Returning early keeps a repeated hide from touching panels that show did not add.
        if (!isShowing()) {
            return;
        }

        if (placement != WINDOW_ONLY) {
            Container parent = inlinePanel.getParent();
            // The bounds are read before removal and marked dirty on the parent, since removing a
            // component does not by itself repaint the area it covered.
            Rectangle r = inlinePanel.getBounds();
            if (parent != null) {
                parent.remove(inlinePanel);

                if (parent instanceof JComponent) {
                    RepaintManager.currentManager(parent).addDirtyRegion((JComponent) parent, r.x, r.y, r.width, r.height);
                } else {
                    parent.repaint();
                }
            }
        }

        if (placement != INLINE_ONLY) {
            if (window != null) {
                window.setVisible(false);
                // The panel is detached so the next show can add it to whichever cached window it
                // gets, and the field is cleared so a later hide skips this block.
                windowPanel.getParent().remove(windowPanel);
                window.dispose();
                window = null;
            }
        }
        showing = false;
    }

    public void show(int x, int y, int width, int height) {
        // Full popup size is the requested content size plus the inline panel's own insets; width
        // 100 with left and right insets of 2 gives 104.
        Insets ins = inlinePanel.getInsets();
        Dimension totalSize = new Dimension(width + ins.left + ins.right, height + ins.top + ins.bottom);

        inlinePanel.applyLayout(totalSize,
                insetLeft, insetRight, insetTop, insetBottom);
        windowPanel.applyLayout(totalSize,
                insetLeft, insetRight, insetTop, insetBottom);

        Point p = new Point(x, y);

        // The point is made screen-relative because computeVisibleBounds compares it with the root
        // pane's on-screen location.
        SwingUtilities.convertPointToScreen(p, host.getHostComponent());
        Rectangle available = computeVisibleBounds(totalSize, p.x, p.y);

        /**
         * This serves two purposes: We determine if we should make this an
         * inline or window render and we also clip our window components.
         */
        if (available.width == 0) {
            // An empty clip means nothing lies outside the root pane, so only the inline panel is
            // used; a clip as wide as the popup means the whole popup goes in a JWindow; a
            // narrower clip uses the inline panel over the host plus a JWindow over the
            // overflowing strip.
            this.placement = INLINE_ONLY;
        } else if (available.width == totalSize.width) {
            this.placement = WINDOW_ONLY;
        } else {
            this.placement = INLINE_AND_WINDOW;
        }

        if (placement != WINDOW_ONLY) {
            /** Inline Component */
            Window w = SwingUtilities.getWindowAncestor(host.getHostComponent());

            // The inline panel is added only when the window ancestor has a layered pane;
            // otherwise nothing inline appears, though showing still becomes true.
            if (w instanceof RootPaneContainer) {
                JLayeredPane lp = ((RootPaneContainer) w).getLayeredPane();

                lp.add(inlinePanel, JLayeredPane.POPUP_LAYER);
                inlinePanel.setSize(totalSize);
                inlinePanel.validate();

                Point loc = new Point(x, y);
                Point locp = SwingUtilities.convertPoint(host.getHostComponent(), loc, lp);
                inlinePanel.setLocation(locp);
            }
        }

        if (placement != INLINE_ONLY) {
            /** Window Component */
            Window w = SwingUtilities.getWindowAncestor(host.getHostComponent());

            // The offset is the distance from the popup's left edge to the window's left edge: a
            // popup at screen x 500 whose overflow strip starts at 700 gives -200, and a window
            // holding the whole popup gives 0.
            windowPanel.setContentOffset(p.x - available.x, 0);
            window = getWindowPopup(w);
            window.getContentPane().add(windowPanel);
            window.setSize(available.width, available.height);
            window.validate();

            window.setLocation(available.x, available.y);
            window.setVisible(true);
        }

        showing = true;
    }

    /**
     * Return the clipping rectangle needed so we don't write on top of outside Windows / Applets.
     */
    private Rectangle computeVisibleBounds(Dimension size, int x, int y) {

        Container top = host.getHostComponent().getTopLevelAncestor();

        // An applet or a hidden top-level gives an empty rectangle, which show turns into an
        // inline-only placement.
        if (top instanceof JApplet || top.isShowing() == false) {
            return new Rectangle(0, 0, 0, 0);
        }

        if (top instanceof RootPaneContainer) {
            // For a root-pane container only the root pane's on-screen area counts as inside.
            top = ((RootPaneContainer) top).getRootPane();
        }

        Point tloc = top.getLocationOnScreen();
        Rectangle bounds = new Rectangle(tloc.x, tloc.y, top.getWidth(), top.getHeight());

        int ytop = bounds.y - y;
        int ybottom = (y + size.height) - (bounds.y + bounds.height);
        // Any vertical overflow returns the whole popup rectangle, so the full popup goes in a
        // JWindow.
        if (ytop > 0 || ybottom > 0) {
            return new Rectangle(x, y, size.width, size.height);
        }

        int xleft = bounds.x - x;
        int xright = (x + size.width) - (bounds.x + bounds.width);
        if (xleft > 0 && xright > 0) {
            return new Rectangle(x, y, size.width, size.height);
        } else if (xright > 0) {
            // xP equals the root pane's right edge: with bounds x 0 width 800 and a popup at x 700
            // width 200, xright is 100 and the strip runs from 800 to 900.
            int xP = (x + size.width) - xright;
            return new Rectangle(xP, y, xright, size.height);
        } else if (xleft > 0) {
            // Left overflow keeps the strip from the popup's left edge to the root pane's left
            // edge; bounds x 100 and a popup at x 40 give a 60-wide strip at 40.
            return new Rectangle(x, y, xleft, size.height);
        }
        return new Rectangle(0, 0, 0, 0);
    }

    /**
     * Forward mouse events from the popup in use back into the host.
     */
    protected static void addMouseForwarding(final MouseForwarder ad, Component c) {
        c.addMouseListener(ad);
        c.addMouseMotionListener(ad);
        c.addMouseWheelListener(ad);
    }

    /** Get a reusable window popup component */
    private JWindow getWindowPopup(Window w) {
        JWindow window = windowPopups.get(w);

        if (window == null) {
            // One JWindow owned by each top-level window is created on first use and then reused
            // by every HoverPopup shown over that window.
            window = new JWindow(w);
            windowPopups.put(w, window);
        }

        return window;
    }

    /** Must be invoked when Look and Feel is changed after popup use. */
    public void updateUI() {
        if (inlinePanel != null) {
            inlinePanel.updateUI();
        }
        if (windowPanel != null) {
            windowPanel.updateUI();
        }
    }

    /** Call when windows are closed to drop the cached popup windows they own */
    public static void disposeWindowPopups(Window w) {
        // Matching keys are gathered first and removed after the loop, because removing from the
        // map while iterating its entry set would break the iteration; the windows are only
        // dropped from the map, not disposed.
        List remove = new ArrayList();
        for (Map.Entry<Window, JWindow> entry : windowPopups.entrySet()) {
            Window parent = entry.getKey();
            if (parent != null && entry.getValue().getParent() == w) {
                remove.add(parent);
            }
        }

        Iterator<Window> i = remove.iterator();
        while (i.hasNext()) {
            Window rw = i.next();
            windowPopups.remove(rw);
        }
    }


}
