package com.welneria.framework.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Window;

import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

/**
 * Developer actions bound to keys in development mode.
 */
public class DebugActions {

    private DebugActions() {
    }

    /**
     * Prints to the console the component under the mouse pointer with its parents, and for
     * tables, lists and trees the cell and its renderer at that point.
     */
    public static void showDebugInfo() {
        PointerInfo pointerInfo = MouseInfo.getPointerInfo();
        if (pointerInfo == null) {
            return;
        }
        Point screenPoint = pointerInfo.getLocation();
        for (Window window : Window.getWindows()) {
            if (!window.isShowing() || !window.getBounds().contains(screenPoint)) {
                continue;
            }
            Point point = new Point(screenPoint);
            SwingUtilities.convertPointFromScreen(point, window);
            Component component = SwingUtilities.getDeepestComponentAt(window, point.x, point.y);
            if (component == null) {
                continue;
            }
            System.out.println("Component under mouse: " + component);
            for (Container parent = component.getParent(); parent != null; parent = parent.getParent()) {
                System.out.println("  in " + parent.getClass().getName() + " " + parent.getBounds());
            }
            Point local = new Point(screenPoint);
            SwingUtilities.convertPointFromScreen(local, component);
            printCellInfo(component, local);
            return;
        }
        System.out.println("No component under mouse");
    }

    private static void printCellInfo(Component component, Point point) {
        if (component instanceof JTable table) {
            int row = table.rowAtPoint(point);
            int column = table.columnAtPoint(point);
            if (row >= 0 && column >= 0) {
                System.out.println("Cell " + row + "/" + column + ": " + table.getValueAt(row, column)
                        + ", renderer " + table.getCellRenderer(row, column).getClass().getName());
            }
        } else if (component instanceof JList<?> list) {
            int index = list.locationToIndex(point);
            if (index >= 0) {
                System.out.println("Item " + index + ": " + list.getModel().getElementAt(index)
                        + ", renderer " + list.getCellRenderer().getClass().getName());
            }
        } else if (component instanceof JTree tree) {
            TreePath path = tree.getPathForLocation(point.x, point.y);
            if (path != null) {
                System.out.println("Node " + path.getLastPathComponent()
                        + ", renderer " + tree.getCellRenderer().getClass().getName());
            }
        }
    }
}
