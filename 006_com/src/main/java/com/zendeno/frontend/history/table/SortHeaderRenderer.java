/*
 * Header renderer that puts a sort-direction arrow on the sorted column and a tooltip from
 * LayoutContext header values. Subclasses supply the sorted column and its direction. The static
 * helpers measure header text with one shared header renderer that carries the arrow icon, and use
 * that size to pin a column to a fixed width.
 */
package com.zendeno.frontend.history.table;

import com.jidesoft.icons.JideIconsFactory;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public abstract class SortHeaderRenderer implements TableCellRenderer {
    private static final Icon sortDownIcon = JideIconsFactory.getImageIcon("jide/direction_down.gif");
    private static final Icon sortUpIcon = JideIconsFactory.getImageIcon("jide/direction_up.gif");
    private static DefaultTableCellRenderer headerRenderer;

    /**
     * Preferred, minimum and maximum widths are all set to the same value, so the user can't
     * resize the column; for example, text measuring 40 with minWidth 60 fixes the column at 60.
     */
    public static void fitColumnWidth(TableColumn column, int minWidth) {
        final int width = measureHeaderWidth(column.getHeaderValue().toString());
        final int w = Math.max(width, minWidth);
        column.setPreferredWidth(w);
        column.setMinWidth(w);
        column.setMaxWidth(w);
    }

    public static int measureHeaderWidth(String s) {
        // The shared measuring renderer is created lazily on first use and then reused for every
        // later call.
        if (headerRenderer == null) {
            headerRenderer = (DefaultTableCellRenderer) new JTableHeader().getDefaultRenderer();
        }

        headerRenderer.getTableCellRendererComponent(null, s, false, false, 0, 0);
        headerRenderer.setText(s);
        headerRenderer.setHorizontalTextPosition(SwingConstants.LEADING);
        // The down arrow is set before measuring, so the width includes room for the sort icon.
        headerRenderer.setIcon(sortDownIcon);
        return headerRenderer.getPreferredSize().width;
    }

    private DefaultTableCellRenderer renderer;

    public SortHeaderRenderer(JTable table) {
        renderer = (DefaultTableCellRenderer) table.getTableHeader().getDefaultRenderer();
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object o, boolean selected, boolean b1, int row, int column) {
        renderer.getTableCellRendererComponent(table, o, selected, b1, row, column);
        // A null header value is shown as a single space instead of empty text.
        renderer.setText(o == null ? " " : o.toString());
        renderer.setHorizontalTextPosition(SwingConstants.LEADING);
        String tooltip;
        if (o instanceof LayoutContext) {
            tooltip = ((LayoutContext) o).getTooltipText();
        }
        else {
            tooltip = null;
        }
        renderer.setToolTipText(tooltip);
        // getSortColumnIndex is a model index, so it is converted to a view index before being
        // compared with column.
        if (column == table.convertColumnIndexToView(getSortColumnIndex())) {
            renderer.setIcon(isSortAscending() ? sortUpIcon : sortDownIcon);
        }
        else {
            renderer.setIcon(null);
        }
        return renderer;
    }

    protected abstract int getSortColumnIndex();

    protected abstract boolean isSortAscending();
}
