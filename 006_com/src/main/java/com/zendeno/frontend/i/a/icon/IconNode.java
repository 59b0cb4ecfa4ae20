package com.zendeno.frontend.i.a.icon;

import com.zendeno.core.model.HeapItemSummary;
import com.zendeno.frontend.history.table.MonitorTableModel;
import com.zendeno.frontend.i.a.table.AbstractMetricTableModel;
import com.zendeno.frontend.i.a.table.ValueCellModel;
import com.zendeno.frontend.tree.TreeIcons;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 *  table element which displays a heap item with an icon in the first column
 */
public class IconNode extends ValueCellModel {
    /**
     * @param summary
     * @param model - parent model, needed to install icon on first column
     */
    public IconNode(HeapItemSummary summary, MonitorTableModel model) {
        super(summary, model);
    }

    /**
     *  get the wrapped heap item
     */
    public HeapItemSummary getItem() {
        return (HeapItemSummary) super.getData();
    }

    @Override
    protected Object getCellValue(int column) {
        // The shared name renderer gets this node's icon just before column 0 is read, so
        // whichever node was read last decides the icon it paints.
        if (column == 0) {
            JLabel label = (JLabel) ((AbstractMetricTableModel) getModel()).getNameRenderer();
            label.setIcon(getIcon());
        }
        return super.getCellValue(column);
    }

    /**
     *  get icon according to element type
     */
    protected Icon getIcon() {
        return TreeIcons.callPackageIcon; // overriden by subclasses
    }

    @Override
    public boolean equals(Object obj) {
        // Exact class match, so an ObjectIconNode never equals a plain IconNode that wraps the
        // same item.
        return obj != null && obj.getClass() == getClass() && getItem().equals(((IconNode) obj).getItem());
    }

    @Override
    public int hashCode() {
        // Kept in line with equals, which compares only the wrapped item.
        return getItem().hashCode();
    }

    @Override
    public Object getData() {
        return getItem();
    }
}
