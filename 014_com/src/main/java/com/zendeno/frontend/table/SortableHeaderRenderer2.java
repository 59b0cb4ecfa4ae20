/*
 * Renders sortable table headers whose sort column and direction come from the SortableTableModel
 * behind the table, unwrapping the SpanTreeTableModel when the table is a TreeTable. For columns
 * whose definition has a tooltip, a hint icon is appended after any sort arrow, and getSortIcon
 * records in showSortIcon whether it did so. isToolTipHit reads that flag, so a hit test reflects
 * the header rendered most recently. The header-hint code in SortableTableModel renders the header
 * just before it asks for a hit.
 */
package com.zendeno.frontend.table;

import com.welneria.framework.gui.BlankIcon;
import com.welneria.framework.gui.ComponentGroup;
import com.welneria.framework.gui.CompoundIcon;
import com.welneria.framework.gui.IconLoader;
import com.install4j.api.Util;
import com.jidesoft.grid.TreeTable;

import java.awt.Dimension;
import java.awt.Point;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class SortableHeaderRenderer2 extends SortableHeaderRenderer implements ComponentGroup.ToolTipHitTarget {

    private JTable table;
    private boolean showSortIcon;

    /**
     * Chosen once, in the static block, from the host platform; its width also sets the width of
     * the tooltip hit zone.
     */
    private static final Icon sortIcon;

    /**
     * A 4x4 blank gap placed between the sort arrow and the hint icon.
     */
    private static final Icon spacerIcon = new BlankIcon(4, 4);

    static {
        sortIcon = Util.isMacOS() ? IconLoader.TOOLTIP_HINT_MAC : IconLoader.TOOLTIP_HINT;
    }

    public SortableHeaderRenderer2(JTable table) {
        super(table);
        this.table = table;
    }

    @Override
    protected int getSortColumn() {
        return getModelBase().getSortColumn();
    }

    @Override
    protected boolean isAscending() {
        return getModelBase().isSortAscending();
    }

    private SortableTableModel getModelBase() {
        if (table instanceof TreeTable) {
            TreeTable treeTable = (TreeTable) table;
            SpanTreeTableModel model = (SpanTreeTableModel) treeTable.getModel();
            return model.getDataModel();
        }
        return (SortableTableModel) table.getModel();
    }

    @Override
    protected Icon getSortIcon(int index) {
        Icon baseIcon = super.getSortIcon(index);
        ColumnDefinition column = getModelBase().getColumn2(index);
        // This is a side effect that isToolTipHit reads later: a null tooltip means no hint icon
        // and no hit zone.
        showSortIcon = column.getTooltip() != null;
        if (showSortIcon) {
            return baseIcon != null ? new CompoundIcon(baseIcon, spacerIcon, sortIcon) : sortIcon;
        } else
            return baseIcon;
    }

    @Override
    public boolean isToolTipHit(Point point) {
        if (showSortIcon) {
            DefaultTableCellRenderer delegate = getDelegate();
            int width = delegate.getPreferredSize().width;
            Dimension maximumSize = delegate.getMaximumSize();
            if (maximumSize != null) {
                width = Math.min(maximumSize.width, width);
            }
            // The hit zone is the last sortIcon-width pixels before the content width, after that
            // width is clamped to the maximum size. For example, preferred width 120, maximum
            // width 96 and icon width 12 give hits for x from 84 through 95.
            return point.x >= width - sortIcon.getIconWidth() && point.x < width;
        }
        return false;
    }
}
