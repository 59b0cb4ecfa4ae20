/*
 * Keeps one static, ordered list of every floating view and runs the window-wide operations on it.
 * These are registering and removing views, cycling between windows, tiling, stacking, docking and
 * closing consoles. After each add or remove it recomputes which Window menu actions apply and
 * pushes that state into every registered view's WindowMenu. Each WindowMenu calls back into these
 * static methods from its actions. Tiling, stacking and docking act only on DockableView entries,
 * and console closing acts only on ConsoleView entries.
 */
package com.zendeno.frontend.windows;

import com.welneria.framework.gui.BaseFrame;
import com.zendeno.frontend.console.ConsoleView;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Class to manage all windows
 */
public class WindowManager {
    private static final Dimension defaultSize = new Dimension(800, 600);
    /**
     * Insertion order is window order for cycling, tiling and the Window menu list.
     */
    private static LinkedList<FloatingView> windows = new LinkedList<>();
    /**
     * Read-only view of the same list, handed out by getWindows, so callers see updates but cannot
     * change the list.
     */
    private static List<FloatingView> windowsView = Collections.unmodifiableList(windows);
    // set while dockAll removes the views itself, so that removeWindow leaves the list alone
    private static boolean suspended;

    private WindowManager() {
    }


    /**
     * Return the list of windows.
     */
    public static List<FloatingView> getWindows() {
        return windowsView;
    }


    public static void refreshActions() {
        // Views count only DockableView entries, while multiWindow counts every registered window,
        // consoles included.
        int viewCount = countViews();
        boolean multiWindow = windows.size() > 1;
        boolean multiView = viewCount > 1;
        boolean views = viewCount > 0;
        boolean console = hasActiveConsole();

        for (FloatingView windowImpl : windows)
            windowImpl.getWindowMenu().setWindowActionsEnabled(multiWindow, multiView, views, console);
    }


    public static void addWindow(FloatingView windowImpl) {
        // Adding a window twice is ignored, so the list holds each window at most once.
        if (windows.contains(windowImpl))
            return;

        windows.addLast(windowImpl);
        refreshActions();
    }


    public static void removeWindow(FloatingView windowImpl) {
        // While dockAll runs, removal is left to dockAll's own iterator.
        if (suspended)
            return;

        // Enabled states are recomputed only after the removal, so the menus reflect the smaller
        // list.
        windows.remove(windowImpl);
        refreshActions();

        for (FloatingView window : windows) {
            if (window.getClass() == windowImpl.getClass()) {
                return;
            }
        }
    }


    public static void switchWindow(boolean forward, FloatingView from) {
        // Advances the iterator just past from. If from is not in the list, the iterator ends up
        // at the end of the list.
        ListIterator<FloatingView> iterator = windows.listIterator();
        while (iterator.hasNext()) {
            FloatingView next = iterator.next();
            if (next == from)
                break;
        }

        FloatingView windowImpl;
        // For [A, B, C] with from = B: forward gives C and backward gives A. From A, backward has
        // nothing before A and wraps to C; from C, forward wraps to A.
        if (forward) {
            if (iterator.hasNext())
                windowImpl = iterator.next();
            else
                windowImpl = windows.getFirst();
        } else {
            // step back over the current window before taking the previous one
            if (iterator.hasPrevious() && iterator.previous() != null && iterator.hasPrevious())
                windowImpl = iterator.previous();
            else
                windowImpl = windows.getLast();
        }
        bringToFront(windowImpl.getFrame());
    }


    public static void tileAll() {
        DockableView.verifyAccess();

        int n = countViews();
        if (n == 0)
            return;

        // compute a grid of columns and rows that holds all views
        int numberX = (int) Math.sqrt(n);
        int numberY = numberX;
        // For n = 5, sqrt gives 2, and 2×2 < 5 grows the grid to 3 columns, which is enough (3×2 =
        // 6). For n = 7, 3×2 < 7, so it grows to 3 rows as well.
        if (numberY * numberX < n) {
            numberX++;
            if (numberY * numberX < n)
                numberY++;
        }

        Toolkit defaultToolkit = Toolkit.getDefaultToolkit();
        Dimension screenSize = defaultToolkit.getScreenSize();
        // Screen insets come from the first registered window's graphics configuration and are
        // applied to every tile.
        Insets screenInsets = defaultToolkit.getScreenInsets(windows.get(0).getFrame().getGraphicsConfiguration());
        // Each cell gets an equal share of the usable screen, with integer division; any leftover
        // pixels stay unused at the right and bottom.
        int dx = (screenSize.width - screenInsets.left - screenInsets.right) / numberX;
        int dy = (screenSize.height - screenInsets.top - screenInsets.bottom) / numberY;
        int x = screenInsets.left;
        int y = screenInsets.top;

        Iterator<FloatingView> iterator = windows.iterator();
        for (int row = 0; row < numberY; row++) {
            for (int col = 0; col < numberX; col++) {
                // Stops the last row early once every dockable view has a cell.
                if (row * numberX + col >= n)
                    break;
                // Skips windows that are not dockable. Since n counts only dockable views, the
                // iterator always finds one before it runs out.
                while (true) {
                    FloatingView window = iterator.next();

                    if (!(window instanceof DockableView))
                        continue;

                    window.setBounds(x, y, dx, dy);
                    window.getContainer().revalidate();

                    // notify the component of its new size
                    ComponentEvent event = new ComponentEvent(((DockableView) window).getComponent(), ComponentEvent.COMPONENT_RESIZED);
                    // Sends a resized event so the component reacts to its new bounds.
                    window.getFrame().dispatchEvent(event);

                    bringToFront(window.getFrame());
                    break;
                }
                x += dx;
            }
            x = screenInsets.left;
            y += dy;
        }
    }


    public static void stackAll() {
        DockableView.verifyAccess();

        for (FloatingView _windowImpl : windows) {
            if (!(_windowImpl instanceof DockableView))
                continue;
            DockableView windowImpl = (DockableView) _windowImpl;
            // Every dockable view is reset to 800×600 before its layout and bounds are recomputed,
            // so stacking discards earlier tiling sizes.
            windowImpl.getComponent().setPreferredSize(defaultSize);
            windowImpl.resetLayout();
            windowImpl.setBounds(windowImpl.getBounds(false));
            bringToFront(windowImpl.getFrame());
        }
    }


    /**
     * Dock all floating views.
     */
    public static void dockAll() {
        DockableView.verifyAccess();

        // Blocks removeWindow until the loop finishes, so the list is changed only through this
        // iterator and the iteration stays valid.
        suspended = true;

        Iterator<FloatingView> iterator = windows.iterator();
        while (iterator.hasNext()) {
            FloatingView _windowImpl = iterator.next();
            if (!(_windowImpl instanceof DockableView)) {
                continue;
            }

            DockableView windowImpl = (DockableView) _windowImpl;
            windowImpl.getComponent().dock();
            // Docked views leave the list here; refreshActions is not called during this loop.
            iterator.remove();
        }

        suspended = false;
    }


    public static void closeConsoles() {
        Iterator<FloatingView> iterator = windows.iterator();
        while (iterator.hasNext()) {
            FloatingView _windowImpl = iterator.next();
            if (!(_windowImpl instanceof ConsoleView))
                continue;
            ConsoleView consoleWindow = (ConsoleView) _windowImpl;
            if (consoleWindow.isOpen()) {
                // The console leaves the list before it closes. Keep-open is cleared first, so
                // close takes effect.
                iterator.remove();
                consoleWindow.setKeepOpen(false);
                consoleWindow.close();
            }
        }
    }


    private static boolean hasActiveConsole() {
        for (FloatingView _windowImpl : windows) {
            if ((_windowImpl instanceof ConsoleView) && ((ConsoleView) _windowImpl).isOpen())
                return true;
        }
        return false;
    }


    private static int countViews() {
        int n = 0;
        for (FloatingView _windowImpl : windows) {
            if (_windowImpl instanceof DockableView)
                n++;
        }
        return n;
    }


    public static void bringToFront(BaseFrame frame) {
        // An iconified frame is restored to normal first, since toFront alone would leave it
        // minimized.
        if ((frame.getExtendedState() & Frame.ICONIFIED) != 0)
            frame.setExtendedState(Frame.NORMAL);
        frame.toFront();
    }
}
