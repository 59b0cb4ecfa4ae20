/*
 * Row renderer for a two-level tree table. Direct children of the root are group rows whose value
 * is an array of items collected by the subclass; deeper nodes show their user object.
 * Value-column cells are drawn by the column's BarCellRenderer, whose one BarData is refilled from
 * a Long for each cell. Group rows use getIcon2 as open, closed and leaf icon, and a tooltip comes
 * from the rendered component when it implements TooltipProvider.
 */
package com.zendeno.frontend.tree;

import com.welneria.framework.gui.quicksearch.TreeSearchColumnRenderer;
import com.welneria.framework.gui.treetable.AbstractTreeTable;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.i.a.table.BarCellRenderer;
import com.zendeno.frontend.i.a.table.BarData;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public abstract class AbstractWarningTreeTable extends TreeSearchColumnRenderer
{
    /**
     * Loaded once and shared by all instances.
     */
    private static final Icon warningIcon = FrontendUtil.loadImage("warning_triangle_16.png");

    public AbstractWarningTreeTable(AbstractTreeTable table, TreeCellRenderer renderer)
    {
        super(table, renderer);
    }

    /**
     * Fills list for a direct child of the root; the array made from it becomes that node's value.
     */
    protected abstract void collectChildren(Object node, JTree tree, ArrayList list);

    public BarCellRenderer getValueRenderer()
    {
        // VALUE_COLUMN 1 reads table column 2, whose renderer must be a BarCellRenderer, as
        // buildColumnModel sets when given a tree.
        TableColumn column = getColumnAt(AbstractSortableTreeTable.VALUE_COLUMN);
        return (BarCellRenderer) column.getCellRenderer();
    }

    // The table column index is shifted by one
    protected TableColumn getColumnAt(int col)
    {
        return getTable().getColumnModel().getColumn(col + 1);
    }

    @Override
    public Object getNodeValue(Object node, JTree tree)
    {
        DefaultMutableTreeNode mutableNode = (DefaultMutableTreeNode) node;
        TreeNode parent = mutableNode.getParent();
        if (parent == null)
        {
            return null;
        }

        // With root R, child A and grandchild B: R yields null, A yields the collected array and B
        // yields its user object.
        if (parent.getParent() == null)
        {
            TableColumn column = getColumnAt(AbstractSortableTreeTable.LABEL_COLUMN);
            prepareColumn(node, column);

            ArrayList nodes = new ArrayList();
            collectChildren(node, tree, nodes);
            Icon baseIcon = getIcon2(node);
            // All three icons are set, so a group row shows the same icon whether expanded,
            // collapsed or a leaf.
            decorate(baseIcon);
            return nodes.toArray();
        }
        else
        {
            return mutableNode.getUserObject();
        }
    }

    private void decorate(Icon baseIcon)
    {
        setOpenIcon(baseIcon);
        setClosedIcon(baseIcon);
        setLeafIcon(baseIcon);
    }

    protected Icon getIcon2(Object node)
    {
        return warningIcon;
    }

    @Override
    protected Object getCellValue(JTree tree, Object value, int col, Object result)
    {
        // result must be a Long; the renderer's shared BarData is filled through applyLongValue
        // and returned, so each call overwrites the previous cell's data.
        if (col == AbstractSortableTreeTable.VALUE_COLUMN)
        {
            BarCellRenderer renderer = getValueRenderer();
            BarData data = renderer.getBarData();
            long ltemp = ((Long) result).longValue();
            applyLongValue(data, tree, value, ltemp);
            return data;
        }
        else
        {
            return super.getCellValue(tree, value, col, result);
        }
    }

    /**
     * Hook; the default stores the raw long, and overrides also receive the tree and node.
     */
    protected void applyLongValue(BarData data, JTree tree, Object value, long ltemp)
    {
        data.setValue(ltemp);
    }

    @Override
    public String getTipText(TreePath path, Rectangle r, MouseEvent e)
    {
        // Renders the node unselected, collapsed, non-leaf, at row 0 and unfocused, only to ask
        // its component for a tooltip; other components fall back to super.
        Component comp = getTreeCellRendererComponent(getOwner(), path.getLastPathComponent(), false, false, false, 0, false);
        if (comp instanceof TooltipProvider)
            return ((TooltipProvider) comp).getTooltipText(e, r);

        return super.getTipText(path, r, e);
    }
}
