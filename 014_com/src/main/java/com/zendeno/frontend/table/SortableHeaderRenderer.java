/*
 * Renders table header cells through the table header's default renderer. It adds a tooltip when
 * the value is a TableItemInfo, and an up or down arrow on the column that subclasses report as
 * sorted. Static helpers measure header text width with a sort icon included and lock a column to
 * that width, so room for the arrow is reserved.
 */
package com.zendeno.frontend.table;

import com.jidesoft.icons.JideIconsFactory;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public abstract class SortableHeaderRenderer implements TableCellRenderer {

    private static final Icon SORT_DOWN_ICON = JideIconsFactory.getImageIcon("jide/direction_down.gif");
    private static final Icon SORT_UP_ICON = JideIconsFactory.getImageIcon("jide/direction_up.gif");

    /**
     * Created lazily from a fresh JTableHeader's default renderer and shared by all calls of
     * measureTextWidth.
     */
    private static DefaultTableCellRenderer measuringRenderer;

    public static void fitColumnWidth(TableColumn column, int textWidth) {
        // Width is the larger of the measured header width (icon included) and the given text
        // width. Minimum, maximum and preferred width are all set to it, so the column cannot be
        // resized. Example: a 60 px header and textWidth 80 give a fixed 80 px column.
        int computedWidth = Math.max(measureTextWidth(column.getHeaderValue().toString()), textWidth);
        column.setPreferredWidth(computedWidth);
        column.setMinWidth(computedWidth);
        column.setMaxWidth(computedWidth);
    }

    public static int measureTextWidth(String text) {
        if (measuringRenderer == null) {
            measuringRenderer = (DefaultTableCellRenderer)new JTableHeader().getDefaultRenderer();
        }

        // The renderer is configured through the normal call first; then text and a sort icon are
        // set, so the measured width always allows for an arrow.
        measuringRenderer.getTableCellRendererComponent(null, text, false, false, 0, 0);

        measuringRenderer.setText(text);
        measuringRenderer.setHorizontalTextPosition(SwingConstants.LEADING);
        measuringRenderer.setIcon(SORT_DOWN_ICON);

        return measuringRenderer.getPreferredSize().width;
    }

    private DefaultTableCellRenderer delegate;

    public SortableHeaderRenderer(JTable _table) {
        delegate = (DefaultTableCellRenderer) _table.getTableHeader().getDefaultRenderer();
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        delegate.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        // A null value becomes a single space rather than empty text.
        String text = (value == null) ? " " : value.toString();
        delegate.setText(text);
        delegate.setHorizontalTextPosition(SwingConstants.LEADING);
        String tooltip = null;
        if (value instanceof TableItemInfo) {
            TableItemInfo tp = (TableItemInfo) value;
            tooltip = tp.getTooltip();
        }

        delegate.setToolTipText(tooltip);

        // The view index is converted to a model index because getSortColumn is compared in model
        // terms.
        int modelColumn = table.convertColumnIndexToModel(column);
        Icon sortIcon = getSortIcon(modelColumn);
        delegate.setIcon(sortIcon);

        return delegate;
    }

    protected Icon getSortIcon(int column) {
        // Only the sorted column gets an icon. Every other column returns null, which clears any
        // icon left on the shared delegate by a previous cell.
        if (column == getSortColumn()) {
            return isAscending() ? SORT_UP_ICON : SORT_DOWN_ICON;
        }

        return null;
    }

    protected DefaultTableCellRenderer getDelegate() {
        return delegate;
    }

    protected abstract int getSortColumn();

    protected abstract boolean isAscending();
}
