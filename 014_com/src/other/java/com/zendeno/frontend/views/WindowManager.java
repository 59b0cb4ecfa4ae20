/*
 * Keeps a static, process-wide list of open BaseWindows in opening order and runs operations
 * across all of them: cycling, tiling, stacking, docking and closing consoles. Callers see the
 * list only through a read-only view. addView and removeView change the list and recompute the
 * enable flags in every window's menu. The docking flag makes removeView ignore calls while
 * dockFloatingViews removes frames itself.
 */
package com.zendeno.frontend.views;

import com.welneria.framework.gui.CascadingFrame;
import com.zendeno.frontend.console.FloatingView;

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

public class WindowManager
{
    private static final Dimension defaultSize = new Dimension(800, 600);

    private static LinkedList<BaseWindow> views = new LinkedList<>();
    /**
     * Read-only wrapper over views; it reflects later additions and removals rather than taking a
     * snapshot.
     */
    private static List<BaseWindow> viewList = Collections.unmodifiableList(views);
    /**
     * True only while dockFloatingViews is iterating.
     */
    private static boolean docking;

    private WindowManager()
    {
    }

    public static List<BaseWindow> getViewList()
    {
        return viewList;
    }

    public static void updateMenuStates()
    {
        // Derives the four flags once and pushes the same values into every window's menu.
        int floatingViews = countFloatingViews();
        boolean hasMultipleWindows = views.size() > 1;
        boolean hasMultipleFloating = floatingViews > 1;
        boolean hasFloating = floatingViews > 0;
        boolean hasActive = hasActiveConsole();

        for (BaseWindow view : views){
            view.getWindowMenu().updateItemStates(hasMultipleWindows, hasMultipleFloating,
                                                  hasFloating, hasActive);
        }
    }

    public static void addView(BaseWindow win)
    {
        // Adding a window that is already listed is ignored, and the menus are not updated.
        if (views.contains(win)){
            return;
        }

        views.addLast(win);
        updateMenuStates();
    }

    public static void removeView(BaseWindow win)
    {
        // dockFloatingViews removes each frame through its iterator; a direct removal during that
        // loop would invalidate the iterator, so such calls are dropped.
        if (docking){
            return;
        }

        views.remove(win);
        updateMenuStates();

        for (BaseWindow view : views){
            if (view.getClass() == win.getClass()){
                return;
            }
        }
    }

    public static void switchToAdjacentView(boolean next, BaseWindow win)
    {
        // Leaves the cursor just after win; if win is not in the list, the cursor ends at the end
        // of the list.
        ListIterator<BaseWindow> it = views.listIterator();

        while (it.hasNext()){
            if (it.next() == win){
                break;
            }
        }

        BaseWindow target;

        if (next){
            if (it.hasNext()){
                target = it.next();
            } else {
                // Wraps around: for the list [A, B, C], next from C goes to A.
                target = views.getFirst();
            }
        } else {
            // step back over the current window to reach the one before it
            if (it.hasPrevious() && it.previous() != null && it.hasPrevious()){
                target = it.previous();
            } else {
                // Wraps around: previous from A finds nothing before A and goes to C, the last
                // window.
                target = views.getLast();
            }
        }

        bringToFront(target.getFrame());
    }

    public static void tileFloatingViews()
    {
        FloatingViewFrame.assertEdt();
        int numCols, numRows;

        int count = countFloatingViews();
        if (count == 0){
            return;
        }

        // smallest grid of rows and columns that holds all floating views
        numRows = numCols = (int)Math.sqrt(count);

        // Example: 5 views give sqrt 2, and 2x2 = 4 < 5, so columns rise to 3; 3x2 = 6 is enough,
        // so the grid is 2 rows by 3 columns. 7 views need 3x3.
        if (numRows * numCols < count){
            if (++numCols * numRows < count){
                numRows++;
            }
        }

        int width, height, left, top;

        Toolkit toolkit = Toolkit.getDefaultToolkit();
        Dimension screenSize = toolkit.getScreenSize();
        // The screen insets come from the first listed window's graphics configuration, whether or
        // not that window floats.
        Insets margin = toolkit.getScreenInsets(views.get(0).getFrame().getGraphicsConfiguration());

        // Integer division, so any remainder is left unused: a usable width of 1920 over 3 columns
        // gives 640 each.
        width = (screenSize.width - margin.left - margin.right) / numCols;
        height = (screenSize.height - margin.top - margin.bottom) / numRows;

        top = margin.top;
        left = margin.left;

        Iterator<BaseWindow> it = views.iterator();

        for (int row = 0 ; row < numRows ; row++){
            // Stops the last row once count cells are filled; 5 views in a 2x3 grid leave the
            // final cell empty.
            for (int col = 0 ; col < numCols && row * numCols + col < count ; col++){
                BaseWindow win;

                // Skips windows that are not floating; count floating windows exist, so the
                // iterator does not run out.
                do {
                    win = it.next();
                } while (!(win instanceof FloatingViewFrame));

                win.setBoundsXYWH(left, top, width, height);
                win.getContentPane().revalidate();

                // Dispatches a synthetic resize event for the view, so it reacts to its new size.
                ComponentEvent event = new ComponentEvent(((FloatingViewFrame)win).getView(),
                    ComponentEvent.COMPONENT_RESIZED);
                win.getFrame().dispatchEvent(event);

                bringToFront(win.getFrame());

                left += width;
            }

            left = margin.left;
            top += height;
        }
    }

    public static void stackFloatingViews()
    {
        FloatingViewFrame.assertEdt();
        for (BaseWindow view : views){
            if (!(view instanceof FloatingViewFrame)){
                continue;
            }

            ((FloatingViewFrame)view).getView().setPreferredSize(defaultSize);
            // Packs to the 800x600 preferred size, then replaces the bounds with the window's
            // stored bounds.
            view.pack();
            view.setBounds(view.getStoredBounds(false));
            bringToFront(view.getFrame());
        }
    }

    public static void bringToFront(CascadingFrame frame)
    {
        // An iconified frame is restored first, because toFront alone would leave it minimized.
        if ((frame.getExtendedState() & Frame.ICONIFIED) != 0){
            frame.setExtendedState(Frame.NORMAL);
        }

        frame.toFront();
    }

    public static void dockFloatingViews()
    {
        FloatingViewFrame.assertEdt();
        docking = true;

        Iterator<BaseWindow> it = views.iterator();

        while (it.hasNext()){
            BaseWindow view = it.next();

            if (!(view instanceof FloatingViewFrame)){
                continue;
            }

            ((FloatingViewFrame)view).getView().detachFrame();
            // Removes through the iterator; removeView is suppressed by the docking flag
            // meanwhile.
            it.remove();
        }

        docking = false;
    }

    public static void closeUnusedConsoles()
    {
        Iterator<BaseWindow> it = views.iterator();

        while (it.hasNext()){
            BaseWindow view = it.next();

            if (view instanceof FloatingView){
                FloatingView floating = (FloatingView)view;

                // Consoles for which isActive() returns true are removed from the list, hidden and
                // disposed; the menus are not updated here.
                if (floating.isActive()){
                    it.remove();
                    floating.setVisible(false);
                    floating.dispose();
                }
            }
        }
    }

    /**
     * Feeds the close unused flag in updateMenuStates.
     */
    private static boolean hasActiveConsole()
    {
        for (BaseWindow view : views){
            if (view instanceof FloatingView){
                if (((FloatingView)view).isActive()){
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Counts only FloatingViewFrame windows; both tiling and the menu flags depend on it.
     */
    private static int countFloatingViews()
    {
        int i = 0;

        for (BaseWindow view : views){
            if (view instanceof FloatingViewFrame){
                i++;
            }
        }

        return i;
    }
}
