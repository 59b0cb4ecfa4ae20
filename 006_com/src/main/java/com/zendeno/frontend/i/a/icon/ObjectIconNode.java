package com.zendeno.frontend.i.a.icon;

import com.zendeno.core.model.HeapItemSummary;
import com.zendeno.frontend.history.table.MonitorTableModel;
import com.zendeno.frontend.tree.TreeIcons;

import javax.swing.Icon;

/**
 *  table element which displays a heap item with a class icon
 */
public class ObjectIconNode extends IconNode {

    public ObjectIconNode(HeapItemSummary summary, MonitorTableModel model) {
        super(summary, model);
    }

    /**
     * The class icon replaces the package icon that IconNode returns by default.
     */
    @Override
    protected Icon getIcon() {
        return TreeIcons.callClassIcon;
    }

}
