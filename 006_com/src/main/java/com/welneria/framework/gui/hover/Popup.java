/*
 * Shows a source's content above an anchor component, as a lightweight panel in the window's
 * layered pane, as a separate JWindow, or both. show sizes both panels, turns the requested point
 * into screen coordinates, and asks clipToTopLevel which strip lies outside the root pane; the
 * size of that strip decides the placement. When both are used, the window panel is offset so that
 * it draws only the part outside the root pane. hide undoes whatever the last show set up, and
 * isShown reports that state. JWindows are cached per owner window in a static weak map shared by
 * every instance.
 */
package com.welneria.framework.gui.hover;

import com.welneria.framework.gui.SwingUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.JApplet;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JWindow;
import javax.swing.RepaintManager;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

/**
 * Encapsulates popup window functionality.
 *
 */
public class Popup {
    /**
     * Placement values chosen by show and later read by repaint and hide.
     */
    protected static final int LIGHTWEIGHT_ONLY = 1;
    protected static final int WINDOW_ONLY = 2;
    protected static final int BOTH = 3;

    protected int placement;
    protected PopupSource source;
    protected int paddingLeft;
    protected int paddingRight;
    protected int paddingTop;
    protected int paddingBottom;
    protected PopupPanel lightweightPanel;
    protected PopupPanel windowPanel;
    protected JWindow window;
    /**
     * Set to true at the end of show and back to false by hide; repeated hide calls return early.
     */
    private boolean shown = false;

    public Popup(PopupSource source) {
        this.source = source;
        this.lightweightPanel = createPanel(false);
        // The lightweight panel lets what lies under it show through its unpainted areas.
        this.lightweightPanel.setOpaque(false);
        this.windowPanel = createPanel(true);

        // Only the window panel forwards mouse events to the source; the lightweight panel has no
        // forwarder attached here.
        installListeners(new MouseEventForwarder(source), windowPanel);
    }

    protected PopupPanel createPanel(boolean windowed) {
        return new PopupPanel(source);
    }

    public void setPadding(int top, int left, int bottom, int right) {
        this.paddingTop = top;
        this.paddingLeft = left;
        this.paddingBottom = bottom;
        this.paddingRight = right;
    }

    public void repaint() {
        // Uses the placement from the last show; the window is only repainted when the window was
        // used.
        if (placement != WINDOW_ONLY) {
            lightweightPanel.repaint();
        }
        if (placement != LIGHTWEIGHT_ONLY) {
            window.repaint();
        }
    }

    public boolean isShown() {
        return shown;
    }

    public void hide() {
        if (!isShown()) {
            return;
        }

        if (placement != WINDOW_ONLY) {
            // Removing a child does not repaint the area it covered, so its former bounds are
            // marked dirty on the parent.
            Container parent = lightweightPanel.getParent();
            Rectangle bounds = lightweightPanel.getBounds();
            if (parent != null) {
                parent.remove(lightweightPanel);
                if (parent instanceof JComponent) {
                    RepaintManager.currentManager(parent)
                            .addDirtyRegion((JComponent) parent,
                                    bounds.x, bounds.y,
                                    bounds.width, bounds.height);
                } else {
                    parent.repaint();
                }
            }
        }

        // The window is disposed but stays in the shared cache, so a later show on the same owner
        // gets it again.
        if (placement != LIGHTWEIGHT_ONLY && window != null) {
            window.setVisible(false);
            windowPanel.getParent().remove(windowPanel);
            window.dispose();
            window = null;
        }
        shown = false;
    }

    public void show(int x, int y, int width, int height) {
        Dimension dim;
        Rectangle r;
        Point p;

        Insets i = lightweightPanel.getInsets();
        // Content size plus the lightweight panel's insets; for example, 100x20 content with
        // one-pixel insets on each side gives 102x22.
        dim = new Dimension(width + i.left + i.right, height + i.top + i.bottom);

        lightweightPanel.configure(dim, paddingLeft, paddingRight, paddingTop, paddingBottom);
        windowPanel.configure(dim, paddingLeft, paddingRight, paddingTop, paddingBottom);

        p = new Point(x, y);
        SwingUtilities.convertPointToScreen(p, source.getAnchor());
        r = clipToTopLevel(dim, p.x, p.y);
        // A zero-width strip means nothing lies outside the root pane, or the top level cannot
        // host a window; a full-width strip means the whole popup is drawn in a window.
        if (r.width == 0) {
            placement = LIGHTWEIGHT_ONLY;
        } else if (r.width == dim.width) {
            placement = WINDOW_ONLY;
        } else {
            placement = BOTH;
        }

        if (placement != WINDOW_ONLY) {
            Window w = SwingUtilities.getWindowAncestor(source.getAnchor());
            if (w instanceof RootPaneContainer) {
                JLayeredPane p2 = ((RootPaneContainer) w).getLayeredPane();
                // POPUP_LAYER keeps the panel above the window's normal content.
                p2.add(lightweightPanel, JLayeredPane.POPUP_LAYER);
                lightweightPanel.setSize(dim);
                lightweightPanel.validate();

                Point layeredLoc = new Point(x, y);
                layeredLoc = SwingUtilities.convertPoint(source.getAnchor(), layeredLoc, p2);
                lightweightPanel.setLocation(layeredLoc);
            }
        }

        if (placement != LIGHTWEIGHT_ONLY) {
            Window w = SwingUtilities.getWindowAncestor(source.getAnchor());
            // Shifts content so the window shows only the outside part; with p.x=900 and a right
            // strip starting at 1000, the offset is -100.
            windowPanel.setOffset(p.x - r.x, 0);
            Rectangle bounds = SwingUtils.getUsableBounds(w.getGraphicsConfiguration());
            // Trims the window to the usable screen width; with width 1920, r.x=1850 and
            // r.width=100, the window becomes 70 wide.
            if ((r.x) + (r.width) >= bounds.width) {
                r.width = bounds.width - r.x;
            }

            window = getOrCreateWindow(w);

            window.getContentPane().add(windowPanel);
            window.setSize(r.width, r.height);
            window.validate();
            window.setLocation(r.x, r.y);
            window.setVisible(true);
        }
        shown = true;
    }

    /**
     * Returns, in screen coordinates, the part of the popup that lies outside the root pane. Any
     * vertical spill, or a spill on both sides, returns the whole popup; with a root pane spanning
     * 0 to 800, a popup at x=700 with width 200 gives the strip (800, y, 100, h).
     */
    private Rectangle clipToTopLevel(Dimension dim, int x, int y) {
        Container cntr = source.getAnchor().getTopLevelAncestor();
        // Applets and hidden top-level containers get an empty result, which forces
        // lightweight-only placement.
        if (cntr instanceof JApplet || !cntr.isShowing()) {
            return new Rectangle(0, 0, 0, 0);
        }

        if (cntr instanceof RootPaneContainer) {
            cntr = ((RootPaneContainer) cntr).getRootPane();
        }
        Point cntrLoc = cntr.getLocationOnScreen();
        Rectangle r = new Rectangle(cntrLoc.x, cntrLoc.y, cntr.getWidth(), cntr.getHeight());

        int topOverlap = r.y - y;
        int bottomOverlap = (y + dim.height) - (r.y + r.height);
        if (topOverlap > 0 || bottomOverlap > 0) {
            return new Rectangle(x, y, dim.width, dim.height);
        }

        int leftOverlap = r.x - x;
        int rightOverlap = (x + dim.width) - (r.x + r.width);
        if (leftOverlap > 0 && rightOverlap > 0) {
            return new Rectangle(x, y, dim.width, dim.height);
        }

        if (rightOverlap > 0) {
            return new Rectangle(x + dim.width - rightOverlap, y, rightOverlap, dim.height);
        }
        if (leftOverlap > 0) {
            return new Rectangle(x, y, leftOverlap, dim.height);
        }

        return new Rectangle(0, 0, 0, 0);
    }

    protected static void installListeners(MouseEventForwarder forwarder, Component comp) {
        comp.addMouseListener(forwarder);
        comp.addMouseMotionListener(forwarder);
        comp.addMouseWheelListener(forwarder);
    }

    /**
     * Keyed by owner window; weak keys let an owner be garbage collected together with its cached
     * JWindow entry.
     */
    private static WeakHashMap windowPopups = new WeakHashMap();

    private JWindow getOrCreateWindow(Window w) {
        JWindow wind = (JWindow) windowPopups.get(w);
        if (wind == null) {
            wind = new JWindow(w);
            windowPopups.put(w, wind);
        }
        return wind;
    }

    public void updateUI() {
        if (lightweightPanel != null) {
            lightweightPanel.updateUI();
        }
        if (windowPanel != null) {
            windowPanel.updateUI();
        }
    }

    public static void disposeFor(Window w) {
        // Keys are collected first and removed afterwards, so the map is not changed while it is
        // being iterated; the windows themselves are not disposed here.
        List removals = new ArrayList();
        for (Map.Entry entry : (Set<Map.Entry>) windowPopups.entrySet()) {
            Window wind = (Window) entry.getKey();
            if (wind != null && ((JWindow) entry.getValue()).getParent() == w) {
                removals.add(wind);
            }
        }

        for (Window aRemoval : (List<Window>) removals) {
            windowPopups.remove(aRemoval);
        }
    }
}
