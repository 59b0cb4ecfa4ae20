/*
 * Row renderer for hot spot trees; it blanks the average and count cells of sampled rows and lets
 * the HotSpotTree pick icons first. A row counts as sampled when the active session records by
 * SAMPLING and the row's call node is no ProbeCallNode. Such a row gets
 * NumberFormatter2.NA_SENTINEL as its average and ValueFormatter.EMPTY_VALUE as its count; other
 * rows keep the inherited values.
 */
package com.zendeno.frontend.hotspot;

import com.welneria.framework.gui.treetable.AbstractTreeTable;
import com.zendeno.session.Session;
import com.zendeno.core.comm.command.RecordingType;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.tree.ProbeCallNode;
import com.zendeno.frontend.calltree2.AbstractCallTreeView;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.calltree2.MetricTreeTableRenderer;
import com.zendeno.frontend.calltree2.NumberFormatter2;
import com.zendeno.frontend.i.a.table.ValueFormatter;

import javax.swing.Icon;
import javax.swing.tree.TreeCellRenderer;

public class HotSpotTreeView extends MetricTreeTableRenderer {
    public HotSpotTreeView(HotSpotTree tree, AbstractTreeTable treeTable, TreeCellRenderer cellRenderer) {
        super(tree, treeTable, cellRenderer);
    }

    @Override
    protected Object getAverageValue(CallTreeNode node) {
        // In sampling mode, nodes that are not probe nodes show a placeholder
        if (isSampledNode(node)) {
            return NumberFormatter2.NA_SENTINEL;
        }

        return super.getAverageValue(node);
    }

    @Override
    protected Object getCountValue(CallTreeNode node) {
        // In sampling mode, nodes that are not probe nodes show a placeholder
        if (isSampledNode(node)) {
            return ValueFormatter.EMPTY_VALUE;
        }

        return super.getCountValue(node);
    }

    private boolean isSampledNode(CallTreeNode node) {
        return isSamplingMode() && !(node.getCallNode() instanceof ProbeCallNode);
    }

    private boolean isSamplingMode() {
        Session config = ((FrontendFrame) getHotSpotTree().getSession()).getActiveSession();
        // A null active session counts as not sampling, so all values show.
        return config != null && config.getInstrumentationType() == RecordingType.SAMPLING;
    }

    @Override
    protected Icon getIcon2(Object userObject) {
        Icon icon = getHotSpotTree().getIcon(userObject);
        // A null icon from the tree falls back to the inherited icon lookup.
        if (icon != null) {
            return icon;
        }
        return super.getIcon2(userObject);
    }

    public HotSpotTree getHotSpotTree() {
        // Calls super.getView explicitly because getView below is overridden to call this method;
        // the cast requires the view to be a HotSpotTree.
        return (HotSpotTree) super.getView();
    }

    @Override
    public AbstractCallTreeView getView() {
        return getHotSpotTree();
    }
}
