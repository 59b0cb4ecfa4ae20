/*
 * Keeps a static, ordered registry of open SessionWindows and acts on them as a group. It cycles
 * between windows, tiles or resets the ExportFrame view windows, and closes views or the terminals
 * whose interrupt is disabled. addWindow and removeWindow each recompute four flags and push them
 * to every window's helper. While closeViewWindows removes entries through its own iterator, the
 * suspended flag turns removeWindow into a no-op.
 */
package com.zendeno.frontend;

import com.app.ui.CascadeFrame;
import com.zendeno.frontend.terminal.ProcessTerminal;
import com.zendeno.frontend.view.ExportFrame;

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

public class FrontendSupport {
    private static final Dimension DEFAULT_SIZE = new Dimension(800, 600);

    /**
     * Windows stay in insertion order, and that order is the cycling order for switchWindow.
     */
    private static LinkedList<SessionWindow> windows = new LinkedList<SessionWindow>();
    /**
     * getWindows hands out this read-only live view, which shows later changes but cannot be used
     * to change the list.
     */
    private static List<SessionWindow> windowsView = Collections.unmodifiableList(windows);

    private static boolean suspended;

    private FrontendSupport() {}

    public static List<SessionWindow> getWindows() {
        return windowsView;
    }

    /**
     * For example, two ExportFrames plus one other window make multipleWindows, multipleViews and
     * anyViews all true.
     */
    public static void updateWindowStates() {
        int viewCount = countViewWindows();
        boolean multipleWindows = windows.size() > 1;
        boolean multipleViews = viewCount > 1;
        boolean anyViews = viewCount > 0;
        boolean anyExpired = hasExpiredWindow();
        for (SessionWindow sessionWindow : windows) {
            sessionWindow.getHelper().updateWindowActions(multipleWindows, multipleViews, anyViews, anyExpired);
        }
    }

    public static void addWindow(SessionWindow window) {
        // A window already present (by equals) is ignored, so registering it twice triggers no
        // update.
        if (windows.contains(window)) {
            return;
        }
        windows.addLast(window);
        updateWindowStates();
    }

    public static void removeWindow(SessionWindow window) {
        // This returns early only while closeViewWindows runs. That keeps the LinkedList iterator
        // in that loop valid, since any other change to the list would make its next step throw
        // ConcurrentModificationException.
        if (suspended) {
            return;
        }
        windows.remove(window);
        updateWindowStates();

        // Kinds are compared by exact runtime class, so a subclass counts as a separate kind.
        for (SessionWindow w : windows) {
            if (w.getClass() == window.getClass()) {
                return;
            }
        }

        // the last window of its kind has been closed
        window.getWindowState().lastWindowClosed();
    }

    /**
     * With windows A, B and C, moving from B forward gives C and backward gives A. Forward from C
     * wraps to A, and backward from A wraps to C.
     */
    public static void switchWindow(boolean forward, SessionWindow window) {
        ListIterator<SessionWindow> it = windows.listIterator();
        while (it.hasNext()) {
            SessionWindow sessionWindow = it.next();
            if (sessionWindow == window) {
                break;
            }
        }
        SessionWindow target;
        if (forward) {
            if (it.hasNext()) {
                target = it.next();
            } else {
                target = windows.getFirst();
            }
        } else {
            // step back over the current window, then once more to its predecessor
            if (it.hasPrevious() && it.previous() != null && it.hasPrevious()) {
                target = it.previous();
            } else {
                target = windows.getLast();
            }
        }
        bringToFront(target.getFrame());
    }

    public static void tileWindows() {
        ExportFrame.initializeStatics();

        int count = countViewWindows();
        if (count == 0) {
            return;
        }

        // choose a near-square grid that holds all view windows
        int rows = (int)Math.sqrt(count);
        int columns = rows;

        // With 5 views, rows and columns start at 2, and 4 < 5 raises columns to 3, giving a 2 by
        // 3 grid. With 7 views, a 2 by 3 grid holds only 6, so rows becomes 3.
        if (rows * columns < count) {
            columns++;
            if (rows * columns < count) {
                rows++;
            }
        }

        Toolkit toolkit = Toolkit.getDefaultToolkit();
        Dimension screenSize = toolkit.getScreenSize();
        // count > 0 ensures the list is not empty here. The cell size divides the usable screen
        // area: 1280 pixels over 3 columns with no insets gives 426 per cell.
        Insets screenInsets = toolkit.getScreenInsets(windows.get(0).getFrame().getGraphicsConfiguration());
        int width = (screenSize.width - screenInsets.left - screenInsets.right) / columns;
        int height = (screenSize.height - screenInsets.top - screenInsets.bottom) / rows;
        int x = screenInsets.left;
        int y = screenInsets.top;

        Iterator<SessionWindow> it = windows.iterator();

        for (int i = 0; i < rows; i++) {
            // The check on i * columns + j stops after count cells, so 5 views in a 2 by 3 grid
            // leave the last cell empty.
            for (int j = 0; j < columns && i * columns + j < count; j++) {
                SessionWindow window;
                // Non-ExportFrame windows are skipped. Since exactly count ExportFrames exist, the
                // loop never runs past the end of the list.
                do {
                    window = it.next();
                } while (!(window instanceof ExportFrame));
                window.setBounds(x, y, width, height);
                ((JComponent)window.getContentComponent()).revalidate();
                ComponentEvent event = new ComponentEvent(((ExportFrame)window).getViewPanel(), ComponentEvent.COMPONENT_RESIZED);
                window.getFrame().dispatchEvent(event);
                bringToFront(window.getFrame());
                x += width;
            }
            x = screenInsets.left;
            y += height;
        }
    }

    public static void resetWindows() {
        ExportFrame.initializeStatics();

        Iterator<SessionWindow> it = windows.iterator();

        while (it.hasNext()) {
            SessionWindow window = it.next();
            if (!(window instanceof ExportFrame)) {
                continue;
            }
            ((ExportFrame)window).getViewPanel().setPreferredSize(DEFAULT_SIZE);
            window.pack();
            window.setWindowBounds(window.getRestoredBounds(false));
            bringToFront(window.getFrame());
        }
    }

    public static void bringToFront(CascadeFrame frame) {
        // An iconified frame is set back to NORMAL before toFront, so the raised window is
        // visible. A frame that was also maximized comes back unmaximized.
        if ((frame.getExtendedState() & Frame.ICONIFIED) != 0) {
            frame.setExtendedState(Frame.NORMAL);
        }
        frame.toFront();
    }

    public static void closeViewWindows() {
        ExportFrame.initializeStatics();
        suspended = true;

        Iterator<SessionWindow> it = windows.iterator();

        while (it.hasNext()) {
            SessionWindow window = it.next();
            if (!(window instanceof ExportFrame)) {
                continue;
            }
            ((ExportFrame)window).getViewPanel().closeView();
            it.remove();
        }
        suspended = false;
    }

    public static void closeExpiredWindows() {
        Iterator<SessionWindow> it = windows.iterator();

        while (it.hasNext()) {
            SessionWindow window = it.next();
            if (!(window instanceof ProcessTerminal)) {
                continue;
            }
            ProcessTerminal terminal = (ProcessTerminal)window;
            // A terminal with interrupt disabled counts as expired, which is the same test
            // hasExpiredWindow uses. It is removed from the list before it is hidden and closed.
            if (terminal.isInterruptDisabled()) {
                it.remove();
                terminal.setTerminalVisible(false);
                terminal.closeTerminal();
            }
        }
    }

    private static boolean hasExpiredWindow() {
        for (SessionWindow window : windows) {
            if (!(window instanceof ProcessTerminal)) {
                continue;
            }
            if (((ProcessTerminal)window).isInterruptDisabled()) {
                return true;
            }
        }
        return false;
    }

    private static int countViewWindows() {
        int count = 0;
        for (SessionWindow frame : windows) {
            if (frame instanceof ExportFrame) {
                count++;
            }
        }
        return count;
    }
}
