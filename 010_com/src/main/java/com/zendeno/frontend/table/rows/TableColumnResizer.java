/*
 * Tracks whether a table's columns leave unused horizontal space in its scroll pane, storing the
 * answer as client properties on the table. install turns off JTable auto-resizing and listens for
 * column border drags and viewport resizes. Each viewport resize recomputes the free-space flag
 * and clears the manual-resize mark, and hasFreeSpace combines both properties.
 */
package com.zendeno.frontend.table.rows;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public final class TableColumnResizer {

    public static final Object HAS_EXTRA_SPACE_KEY = "hasExtraSpace";
    public static final Object MANUAL_RESIZE_KEY = "manualResize";

    public static final String RESIZE_PROPERTY = "zendeno.resizeTableColumnsToMinSize";
    /**
     * Read once from the system property when the class loads; when true, free space is measured
     * against minimum widths instead of preferred ones.
     */
    private static final boolean resizeToMinSize = Boolean.getBoolean(RESIZE_PROPERTY);

    private TableColumnResizer() {
    }

    public static void install(final JTable table, final JScrollPane scrollPane) {
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        addColumnListener(table);
        // Recomputes the free-space flag whenever the viewport size changes
        scrollPane.getViewport().addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                table.putClientProperty(HAS_EXTRA_SPACE_KEY, computeSpaceFlag(table, scrollPane));
                // A viewport resize clears any earlier manual column resize, so hasFreeSpace can
                // report true again.
                table.putClientProperty(MANUAL_RESIZE_KEY, null);
                table.getTableHeader().resizeAndRepaint();
            }
        });
    }

    public static boolean hasFreeSpace(JTable table) {
        // True only when the last computed flag is TRUE and no column has been dragged since; an
        // unset or null flag counts as no free space.
        return Boolean.TRUE.equals(table.getClientProperty(HAS_EXTRA_SPACE_KEY)) && !Boolean.TRUE.equals(table.getClientProperty(MANUAL_RESIZE_KEY));
    }

    /**
     * Registers the drag listener on the table's current column model; a column model set after
     * install gets it only through this call, and each call adds another listener.
     */
    public static void refresh(JTable table) {
        addColumnListener(table);
    }

    private static Boolean computeSpaceFlag(final JTable table, final JScrollPane scrollPane) {
        TableColumnModel columnModel = table.getColumnModel();
        int columnCount = columnModel.getColumnCount();
        // With no columns the flag becomes null, which hasFreeSpace treats as false.
        if (columnCount == 0) {
            return null;
        }
        int totalWidth = 0;
        for (int i = 0; i < columnCount; i++) {
            TableColumn column = columnModel.getColumn(i);
            totalWidth += resizeToMinSize ? column.getMinWidth() : column.getPreferredWidth();
        }
        // Slack must be strictly positive: an 800 pixel viewport with columns of 300 and 200
        // leaves 300 and gives true, while a 500 pixel viewport gives false.
        return scrollPane.getViewport().getWidth() - totalWidth > 0;
    }

    // Marks the table as manually resized when the user drags a column border
    private static void addColumnListener(JTable table) {
        table.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
            @Override
            public void columnAdded(TableColumnModelEvent e) {
            }

            @Override
            public void columnRemoved(TableColumnModelEvent e) {
            }

            @Override
            public void columnMoved(TableColumnModelEvent e) {
            }

            @Override
            public void columnMarginChanged(ChangeEvent e) {
                // The header reports a resizing column only while the user drags a border, so
                // programmatic width changes leave the manual mark unset.
                if (table.getTableHeader().getResizingColumn() != null) {
                    table.putClientProperty(MANUAL_RESIZE_KEY, Boolean.TRUE);
                }
            }

            @Override
            public void columnSelectionChanged(ListSelectionEvent e) {
            }
        });
    }
}
