/*
 * Static registry of managed windows, kept in registration order, behind the window menu commands.
 * Adding or removing a window recomputes the menu enable flags for every window. Cycling, tiling,
 * stacking, docking and console cleanup all walk the same list, and tiling, stacking and docking
 * call FloatingViewWindow.resetSharedState first.
 */
package com.zendeno.frontend.window;

import com.welneria.framework.gui.AppFrame;
import com.zendeno.frontend.selection.TerminalFrame;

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

import javax.swing.JComponent;

/**
 * All managed windows are registered here.
 * The registered windows are used for the window menu.
 */
public class WindowManager
{
    /**
     * Preferred size each floating view gets before restoreWindows packs its window.
     */
    private static final Dimension defaultSize = new Dimension(800, 600);

    private static LinkedList windows = new LinkedList();
    /**
     * Read-only view over windows, so callers see additions and removals but cannot change the
     * list.
     */
    private static List windowList = Collections.unmodifiableList(windows);
    private static boolean suppressUpdates;

    private WindowManager() {
    }

    /**
     * @return an unmodifiable list of the registered ManagedWindow instances
     */
    public static List getWindows() {
        return windowList;
    }

    /**
     * Computes four flags once from the whole list and pushes the same values to every window's
     * menu manager: more than one window, more than one floating view, any floating view, and any
     * native console.
     */
    public static void updateAllStates() {
        int views      = countViews();
        boolean multiuple = windows.size() > 1;
        boolean multipleViews = views > 1;
        boolean hasViews  = views > 0;
        boolean consoles  = hasUnusedConsole();
        for (Iterator iterator = windows.iterator(); iterator.hasNext();)
            ((ManagedWindow) iterator.next()).getMenuManager().setActionsEnabled(multiuple, multipleViews, hasViews, consoles);
    }

    public static void addWindow(ManagedWindow window) {
        // Registering a window already in the list is ignored, so each window appears at most
        // once.
        if (windows.contains(window))
            return;
        windows.addLast(window);
        updateAllStates();
    }

    public static void removeWindow(ManagedWindow window) {
        // While dockAllWindows runs, removal requests are dropped, so the list changes only
        // through that loop's own iterator.
        if (suppressUpdates)
            return;
        windows.remove(window);
        updateAllStates();
        for (Iterator iterator = windows.iterator(); iterator.hasNext();) {
            ManagedWindow w = (ManagedWindow) iterator.next();
            if (w.getClass() == window.getClass())
                return;
        }
    }

    // Window Menu Actions
    public static void cycleWindow(boolean forward, ManagedWindow window) {
        // Leaves the cursor just past the given window; going forward then takes the next element,
        // wrapping to the first.
        ListIterator listIterator = windows.listIterator();
        while (listIterator.hasNext()) {
            if (listIterator.next() == window)
                break;
        }
        ManagedWindow toActivate;
        if (forward) {
            if (listIterator.hasNext())
                toActivate = (ManagedWindow) listIterator.next();
            else
                toActivate = (ManagedWindow) windows.getFirst();
        } else {
            // The first previous() steps back over the given window itself and a second reaches
            // its predecessor. With no predecessor the last window is chosen, so cycling back from
            // the first wraps to the end.
            if (listIterator.hasPrevious() && listIterator.previous() != null && listIterator.hasPrevious())
                toActivate = (ManagedWindow) listIterator.previous();
            else
                toActivate = (ManagedWindow) windows.getLast();
        }
        bringToFront(toActivate.getWindowHandle());
    }

    public static void tileWindows() {
        FloatingViewWindow.resetSharedState();
        final int views = countViews();
        if (views == 0)
            return;

        // Grid size: rows starts at the integer square root, then cols grows first and rows
        // second. For 5 views this gives 2 rows by 3 cols, and for 7 views 3 by 3, leaving
        // trailing cells empty.
        int rows = (int) Math.sqrt(views);
        int cols = rows;
        if (rows * cols < views ) {
            cols++;
            if (rows * cols < views)
                rows++;
        }

        Toolkit toolkit = Toolkit.getDefaultToolkit();
        Dimension screenSize = toolkit.getScreenSize();
        // Insets come from the screen of the first registered window, which exists because views
        // is above zero.
        Insets insets = toolkit.getScreenInsets(((ManagedWindow) windows.get(0)).getWindowHandle().getGraphicsConfiguration());
        int windowWidth = (screenSize.width - insets.left - insets.right)/cols;
        int windowHeight = (screenSize.height - insets.top - insets.bottom)/rows;

        int currentX = insets.left;
        int currentY = insets.top;
        Iterator iterator = windows.iterator();
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                if (i*cols + j >= views)
                    break;
                ManagedWindow window;
                // Skips windows that are not floating views; because views counts exactly those,
                // the iterator cannot run out.
                do {
                    window = (ManagedWindow) iterator.next();
                } while (!(window instanceof FloatingViewWindow));
                window.setBounds(currentX, currentY, windowWidth, windowHeight);
                ((JComponent)window.getContentPane()).revalidate();
                // A resize event with the view as its source is dispatched once the new bounds are
                // set.
                ComponentEvent event = new ComponentEvent(((FloatingViewWindow) window).getView(),
                                                          ComponentEvent.COMPONENT_RESIZED);
                window.getWindowHandle().dispatchEvent(event);
                bringToFront(window.getWindowHandle());
                currentX += windowWidth;
            }
            currentX = insets.left;
            currentY += windowHeight;
        }
    }

    public static void restoreWindows() {
        FloatingViewWindow.resetSharedState();
        for (Iterator iterator = windows.iterator(); iterator.hasNext();) {
            ManagedWindow window = (ManagedWindow) iterator.next();
            if (!(window instanceof FloatingViewWindow))
                continue;
            ((FloatingViewWindow) window).getView().setPreferredSize(defaultSize);
            window.packWindow();
            // Packing applies the preferred size first, and then the window is placed at its
            // normal bounds.
            window.setBounds(window.getNormalBounds(false));
            bringToFront(window.getWindowHandle());
        }
    }

    public static void dockAllWindows() {
        FloatingViewWindow.resetSharedState();
        suppressUpdates = true;
        for (Iterator iterator = windows.iterator(); iterator.hasNext();) {
            ManagedWindow window = (ManagedWindow) iterator.next();
            if (!(window instanceof FloatingViewWindow))
                continue;
            ((FloatingViewWindow) window).getView().dock();
            iterator.remove();
        }
        suppressUpdates = false;
    }

    public static void bringToFront(AppFrame frame) {
        // Clears the iconified state first so the frame is shown before it is raised.
        if ((frame.getExtendedState()&Frame.ICONIFIED) != 0)
            frame.setExtendedState(Frame.NORMAL);
        frame.toFront();
    }

    public static void closeUnusedConsoles() {
        for (Iterator iterator = windows.iterator(); iterator.hasNext();) {
            ManagedWindow window = (ManagedWindow) iterator.next();
            if (!(window instanceof TerminalFrame))
                continue;
            TerminalFrame console = (TerminalFrame) window;
            // Only native console windows count as unused; each is removed from the list before
            // being hidden and disposed.
            if (console.isNativeWindow()) {
                iterator.remove();
                console.setShown(false);
                console.disposeWindow();
            }
        }
    }

    private static boolean hasUnusedConsole() {
        for (Iterator iterator = windows.iterator(); iterator.hasNext();) {
            ManagedWindow window = (ManagedWindow) iterator.next();
            if (window instanceof TerminalFrame && ((TerminalFrame) window).isNativeWindow())
                return true;
        }
        return false;
    }

    private static int countViews() {
        int views = 0;
        for (Iterator iterator = windows.iterator(); iterator.hasNext();) {
            ManagedWindow window = (ManagedWindow) iterator.next();
            if (window instanceof FloatingViewWindow)
                views += 1;
        }
        return views;
    }
}
