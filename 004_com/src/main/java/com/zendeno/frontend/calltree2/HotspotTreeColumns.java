/*
 * Supplies row cells for a tree table of CallTreeNode rows. fillRow resolves each node, then adds
 * the formatted call path, optionally the value scaled by the ThreadTreeModel's scale and an
 * average, then the call count and a label. Subclasses override showsTotals, getLabel and
 * getMetric; the defaults give no totals, an empty label and a zero metric, so the bar set in
 * updateCell stays at zero unless overridden.
 */
package com.zendeno.frontend.calltree2;

import com.welneria.framework.gui.views.TabbedViewComponent;
import com.zendeno.core.heap2.CallTreeNode2;
import com.zendeno.frontend.display.base.CallPathBuilder;
import com.zendeno.frontend.tree.legend.CallTreeTableBase;
import com.zendeno.frontend.views.cpu.hotspots.render.HotspotCellRenderer;

import java.util.ArrayList;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

public class HotspotTreeColumns extends CallTreeTableBase
{
    private CallTreeView owner;

    public HotspotTreeColumns(CallTreeView owner, TabbedViewComponent tabbedView, TreeCellRenderer treeCellRenderer)
    {
        super(tabbedView, treeCellRenderer);
        this.owner = owner;
    }

    public CallTreeView getOwner()
    {
        return owner;
    }

    public MicrosecondCellFormatter getValueRenderer()
    {
        // Column 3 is cast to MicrosecondCellFormatter only when the owner has an average column;
        // otherwise null is returned.
        return owner.hasAverageColumn() ? (MicrosecondCellFormatter) getTable().getColumnModel().getColumn(3).getCellRenderer() : null;
    }

    @Override
    protected void fillRow(Object node, JTree tree, ArrayList<Object> cells)
    {
        CallTreeNode r = (CallTreeNode) node;
        r.resolve();
        // Cells must be added in column order: path, then value and average when shown, then
        // count, then label.
        cells.add(CallPathBuilder.build(r.getCachedText(), showsTotals()));
        if (owner.showsValueColumn()) {
            // Value divided by the model scale, e.g. 5000 with a scale of 1000 gives 5.
            cells.add(r.getRecord().getValue() / ((ThreadTreeModel) tree.getModel()).getScale());
            if (owner.hasAverageColumn())
                cells.add(getAverageValue(r));
        }
        cells.add(getCount(r));
        cells.add(getLabel(r.getRecord()));
    }

    protected boolean showsTotals()
    {
        return false;
    }

    protected Object getAverageValue(CallTreeNode r)
    {
        int count = r.getRecord().getCount();
        long value = r.getRecord().getValue();
        // Value per call without scaling; a zero count returns the whole value instead of
        // dividing, e.g. 9000 over 3 gives 3000, over 0 gives 9000.
        return count == 0 ? value : value / count;
    }

    protected Object getCount(CallTreeNode r)
    {
        return r.getRecord().getCount();
    }

    protected String getLabel(CallTreeNode2 record)
    {
        return "";
    }

    protected long getMetric(CallTreeNode2 record)
    {
        return 0;
    }

    @Override
    protected void updateCell(HotspotCellRenderer renderer, JTree tree, Object value, long total)
    {
        super.updateCell(renderer, tree, value, total);
        // The metric is scaled like the value column, then truncated to int for the bar.
        renderer.setBarValue((int) (getMetric(((CallTreeNode) value).getRecord()) / ((ThreadTreeModel) tree.getModel()).getScale()));
    }

    @Override
    protected Object getNodeValue(DefaultMutableTreeNode node)
    {
        return emptyValue;
    }
}
