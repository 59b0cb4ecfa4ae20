/*
 * Row renderer for reference trees that extends the instance node view with shallow size and
 * allocation time values and handles TextLeafNode rows.
 */
package com.zendeno.frontend.graph.tree;

import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;

import com.welneria.framework.gui.treetable.TreeTableContext;
import com.zendeno.core.model.HeapItem;
import com.zendeno.frontend.heapwalker.tree.CutoffTreeCellRenderer;
import com.zendeno.frontend.heapwalker.tree.InstanceNodeView;
import com.zendeno.frontend.table.bar.BarCellRenderer;

public class ReferenceTreeRenderer extends InstanceNodeView {

    public ReferenceTreeRenderer(AbstractReferenceView view, TreeTableContext context,
            TreeCellRenderer treeCellRenderer) {
        super(view, context, treeCellRenderer);
    }

    @Override
    protected void collectChildren(Object value, JTree tree, ArrayList<Object> result) {
        super.collectChildren(value, tree, result);
        // TextLeafNode rows add themselves after the entries collected by the base class.
        if (value instanceof TextLeafNode) {
            result.add(value);
        }
    }

    @Override
    protected void addInstanceValues(HeapItem item, ArrayList<Object> values) {
        super.addInstanceValues(item, values);
        // Appended in the order of the shallow size and allocation time columns that
        // buildColumnModel adds.
        values.add(item.getShallowSize());
        values.add(item.getAllocationTime());
    }

    @Override
    protected Icon getIconFor(Object value) {
        // TextLeafNode rows use the cutoff icon.
        if (value instanceof TextLeafNode) {
            return CutoffTreeCellRenderer.icon;
        }
        return super.getIconFor(value);
    }

    @Override
    protected Object createValue(JTree tree, Object value, int column, Object defaultValue) {
        // Column 2 reuses the bar statistics object held by that column's BarCellRenderer, filled
        // from the default value, which must be a Long.
        if (column == 2) {
            BarCellRenderer.BarStats stats = ((BarCellRenderer) getTableColumn(2).getCellRenderer()).getValues();
            setValue(stats, tree, value, (Long) defaultValue);
            return stats;
        }
        return super.createValue(tree, value, column, defaultValue);
    }

}
