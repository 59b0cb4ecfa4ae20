/*
 * Renders reference tree-table rows on top of the base object renderer: message nodes get the
 * message icon and are added as render keys themselves, shallow size and allocation time are added
 * to each object's keys, and column 2 values are passed through the cell value of that column's
 * TimeColumnRenderer.
 */
package com.zendeno.frontend.heapwalker.ui.tree.references;

import com.welneria.framework.gui.treetable.TreeTableContext;
import com.zendeno.core.heap.ObjectInfo;
import com.zendeno.frontend.views.heapwalker.ui.tree.base.ObjectTreeRenderer;
import com.zendeno.frontend.tree.TreeIcons;
import com.zendeno.frontend.views.shared.renderers.TimeColumnRenderer;

import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;

public class ReferenceTreeRenderer extends ObjectTreeRenderer
{
    public ReferenceTreeRenderer(final ReferenceTreeView view, final TreeTableContext controller, final TreeCellRenderer renderer) {
        super(view, controller, renderer);
    }
    
    @Override
    protected void collectRenderKeys(final Object value, final JTree tree, final ArrayList<Object> marks) {
        super.collectRenderKeys(value, tree, marks);
        // Only message nodes are added here; other rows rely on the keys the base class already
        // collected.
        if (value instanceof ReferenceMessageNode) {
            marks.add(value);
        }
    }
    
    @Override
    protected void collectObjectKeys(final ObjectInfo object, final ArrayList<Object> marks) {
        super.collectObjectKeys(object, marks);
        // Both values are appended after the base keys; in ReferenceTreeView shallow size is
        // column 2 and allocation time column 3.
        marks.add(object.getShallowSize());
        marks.add(object.getAllocationTime());
    }
    
    @Override
    protected Icon getIcon(final Object value) {
        if (value instanceof ReferenceMessageNode) {
            return TreeIcons.MESSAGE;
        }
        return super.getIcon(value);
    }
    
    @Override
    protected Object getColumnValue(final JTree tree, final Object value, final int column, final Object object) {
        // Column 2 is the shallow size column, whose renderer ReferenceTreeView installs as a
        // TimeColumnRenderer, so the cast holds; the same CellValue instance is refilled on each
        // call, and object must be a Long for the (long) cast.
        if (column == 2) {
            final TimeColumnRenderer.CellValue factory = ((TimeColumnRenderer) this.getTableColumn(2).getCellRenderer()).getCellValue();
            this.configureValue(factory, tree, value, (long)object);
            return factory;
        }
        return super.getColumnValue(tree, value, column, object);
    }
}
