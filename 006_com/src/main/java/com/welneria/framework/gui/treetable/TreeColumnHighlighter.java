/*
 * Narrows the tree's hover handling from a whole row to a single column on table rows. Table rows
 * are those whose path has two elements, the root's direct children. For them the hovered column
 * comes from the hidden JTable's columnAtPoint, and the hover bounds and hover component shrink to
 * that column's cell and its renderer label. Moving into another column starts a new hover, and
 * leaving the column dismisses it. On a selected row, a label with a 16-by-16 SizedIcon as its
 * leaf icon is offered as the extra component.
 */
package com.welneria.framework.gui.treetable;

import com.welneria.framework.gui.SizedIcon;
import com.welneria.framework.gui.hover.TreeHover;
import com.welneria.framework.platform.SystemUtil;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * Column hover handler.
 */
public class TreeColumnHighlighter extends TreeHover {
    /**
     * Returned by columnAt for rows that are not table rows; it differs from -1, which
     * columnAtPoint gives when the point lies outside every column.
     */
    private static final int NO_COLUMN = -2;

    private AbstractTreeTable treeTable;
    private DefaultTreeCellRenderer leafRenderer;
    /**
     * View column index in the hidden table: 0 is the indent column, -1 after reset, NO_COLUMN
     * over non-table rows.
     */
    private int hoverColumn;

    public TreeColumnHighlighter(AbstractTreeTable treeTable) {
        super(treeTable);
        this.treeTable = treeTable;

        // disabled on Mac OS
        if (SystemUtil.isMacOs())
        {
            setEnabled2(false);
        }
        else
        {

            setThreshold(1);
        }
        leafRenderer = new DefaultTreeCellRenderer();
        leafRenderer.setLeafIcon(new SizedIcon(16, 16));
        // Rendering once as a selected leaf with an empty value sets up the label with its leaf
        // icon before getExtraComponent hands it out.
        leafRenderer.getTreeCellRendererComponent(treeTable, "", true, true, true, 0, true);
    }

    @Override
    protected void setHoverRow(int row, int x, int y) {
        super.setHoverRow(row, x, y);
        // Stored after the row so that later mouse moves can be compared against this column.
        hoverColumn = columnAt(row, x, y);
    }

    @Override
    protected boolean isNewHoverRow(int row, int x, int y) {
        int col = columnAt(row, x, y);
        // For example, with hoverColumn 2 and the mouse now over column 3 this returns true;
        // moving onto -1 or NO_COLUMN does not by itself start a new hover.
        return super.isNewHoverRow(row, x, y) || (hoverColumn != col && col >= 0);
    }

    @Override
    protected boolean shouldDismiss(int row, int x, int y) {
        int col = columnAt(row, x, y);
        // Any change of column dismisses, including moves to -1 or NO_COLUMN; col == -1 also
        // dismisses when hoverColumn is already -1, as it is after reset.
        return super.shouldDismiss(row, x, y) || hoverColumn != col || col == -1;
    }

    @Override
    protected void reset() {
        super.reset();
        hoverColumn = -1;
    }

    /**
     * Re-initialize the standard TreeHover clipping rectangle to include the row and the full row-highlight.
     */
    @Override
    protected Rectangle getVisibleBounds() {
        // The clip is the same as the hover bounds, so it shrinks to the hovered cell as well.
        return getRowBounds();
    }

    @Override
    protected Rectangle getRowBounds() {
        Rectangle rect = super.getRowBounds();

        if (hoverColumn >= 0) {
            // Grab the bounds of the cell in the hovered row/column.
            final JTable table = treeTable.getTable();
            // Row 0 serves only for the column's x and width; y and height are then taken from the
            // tree row.
            Rectangle tableCellRect = table.getCellRect(0, hoverColumn, false);
            tableCellRect.y = rect.y;
            tableCellRect.height = rect.height;
            tableCellRect.translate(-1, 0);         // Move over the cell border.

            // In the tree column, also move over the icon of the first renderer.
            if (hoverColumn == 1) {
                final JLabel treeColumnRenderer = (JLabel) treeTable.getRenderer().getColumnComponent(0);
                final Icon icon = treeColumnRenderer.getIcon();
                if (icon != null) {
                    // TreeTableRowRenderer widens the column 0 label by the icon width plus the
                    // gap, so this shift lines up with it; with a 16-pixel icon the rectangle
                    // moves 18 pixels left.
                    tableCellRect.translate(-icon.getIconWidth() - TreeTableRowRenderer.DEFAULT_GAP, 0);
                }
            }

            return tableCellRect;
        }
        return rect;
    }

    @Override
    protected Component getHoverComponent() {
        if (hoverColumn >= 0) {
            super.getHoverComponent();
            // Grab the renderer and reset its size since it may have changed
            final JComponent col = treeTable.getRenderer().getColumnComponent(hoverColumn - 1);
            if (col != null) {
                // Clearing the sizes that the row renderer fixed to the column width lets the
                // label report its natural size for the hover.
                col.setPreferredSize(null);
                col.setMinimumSize(null);
                col.setMinimumSize(null);
            }
            return col;
        } else {
            return super.getHoverComponent();
        }
    }

    @Override
    protected JComponent getExtraComponent() {
        // The extra icon is offered only while a column is hovered and the row is selected.
        if (hoverColumn >= 0 && isRowSelected()) {
            // selected; show an icon just over the selection handles
            return leafRenderer;
        }
        return null;
    }

    private int columnAt(int row, int mouseX, int mouseY) {
        TreePath path = getTree().getPathForRow(row);
        int result;
        // A path count of 2 means root plus one child; deeper nodes are not drawn as table rows
        // here.
        if (path != null && path.getPathCount() == 2) {
            JTable table = treeTable.getTable();
            // The tree's mouse coordinates are passed straight to the hidden table, so its columns
            // are taken to line up with the tree's x axis.
            result = table.columnAtPoint(new Point(mouseX, mouseY));
        } else {
            result = NO_COLUMN;
        }

        return result;
    }
}
