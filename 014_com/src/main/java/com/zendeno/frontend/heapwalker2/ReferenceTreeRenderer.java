/*
 * Renders rows of the reference tree on top of the inherited object cell rendering. Status rows
 * such as MoreNode get the cutoff icon and pass themselves along as a cell value. Each object row
 * also supplies its size and count, and the shallow size column is drawn through that column's
 * ValueRenderer cell.
 */
package com.zendeno.frontend.heapwalker2;

import com.welneria.framework.gui.renderer.RendererContext;
import com.zendeno.core.calltree.BaseTreeModel;
import com.zendeno.frontend.views.common.renderers.ValueRenderer;
import com.zendeno.frontend.j.c.e.f.g.objects.CutoffCellRenderer;
import com.zendeno.frontend.j.c.e.f.g.objects.ObjectTreeCellRenderer;

import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;

public class ReferenceTreeRenderer extends ObjectTreeCellRenderer {

    public ReferenceTreeRenderer(AbstractReferenceView view, RendererContext context, TreeCellRenderer parent) {
        super(view, context, parent);
    }

    @Override
    protected void collectChildren(Object value, JTree tree, ArrayList<Object> values) {
        // The inherited values come first; a StatusNode then appends itself, so the renderer has
        // the node to draw for that row.
        super.collectChildren(value, tree, values);

        if (value instanceof StatusNode) {
            values.add(value);
        }
    }

    @Override
    protected void addValues(BaseTreeModel data, ArrayList<Object> values) {
        super.addValues(data, values);

        // Size is added before count; this order follows the inherited values.
        values.add(data.getSize());
        values.add(data.getCount());
    }

    @Override
    protected Icon iconFor(Object value) {
        if (value instanceof StatusNode) {
            return CutoffCellRenderer.ICON;
        } else {
            return super.iconFor(value);
        }
    }

    /**
     * Column 2 reuses the single cell of that column's ValueRenderer, filled from userObject,
     * which must be a Long or the cast fails. Every other column falls back to the inherited
     * value.
     */
    @Override
    protected Object valueForColumn(JTree tree, Object value, int vcol, Object userObject) {
        if (vcol == AbstractReferenceView.SHALLOW_SIZE_COLUMN) {
            ValueRenderer.ValueCell vc = ((ValueRenderer) getColumn3(AbstractReferenceView.SHALLOW_SIZE_COLUMN).getCellRenderer()).getCell();
            applyValue(vc, tree, value, (Long) userObject);
            return vc;
        }
        return super.valueForColumn(tree, value, vcol, userObject);
    }
}
