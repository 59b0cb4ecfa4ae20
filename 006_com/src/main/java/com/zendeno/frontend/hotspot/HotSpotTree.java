/*
 * Base view for hot spot trees, built on the thread-time call tree view. Subclasses supply
 * refreshData and checkProperties. Filter changes, selecting the view, repaints while the session
 * runs and successful settings validation can all lead to refreshData. loadSnapshot stores the
 * total time; onTreeBuilt then turns that total, minus skipped nodes, and the largest top-level
 * node into the tree's range and granularity.
 */
package com.zendeno.frontend.hotspot;

import com.zendeno.core.model.CallNode2;
import com.zendeno.core.model.CallNodeData2;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.export.ChangeListener2;
import com.zendeno.frontend.export.ReportFormat;
import com.zendeno.frontend.tree.SortMenuBuilder;
import com.zendeno.frontend.views.BaseView;
import com.zendeno.frontend.calltree2.CallTree;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.calltree2.NodeComparator;
import com.zendeno.frontend.calltree2.TreeNodeBuilder;
import com.zendeno.frontend.threadtree.AbstractTimeTreeNode;
import com.zendeno.frontend.threadtree.ThreadTimeView;
import com.zendeno.frontend.threadtree.ThreadTreeRecordColumn;
import com.welneria.framework.gui.treetable.AbstractTreeTable;
import com.welneria.framework.gui.treetable.TreeTableRowRenderer;

import java.util.List;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

public abstract class HotSpotTree extends ThreadTimeView implements ChangeListener2 {
    /**
     * Set by loadSnapshot or setTotalTime and reduced by onTreeBuilt, so each rebuild needs a
     * fresh value first, or the skipped total is subtracted again.
     */
    private long totalTime;

    protected HotSpotTree(BaseView baseView) {
        super(baseView);
    }

    public abstract void refreshData(boolean orderChange);

    protected abstract boolean checkProperties(Properties props);

    @Override
    public void onFilterChanged() {
        refreshData(false);
    }

    @Override
    public CallTreeNode createNode(CallNodeData2 root, CallTree tree) {
        return new HotSpotNode(root, tree);
    }

    @Override
    public void onSelected() {
        super.onSelected();
        repaintView();
    }

    public void repaintView() {
        getContainer().repaint();
        FrontendFrame base = (FrontendFrame) getSession();
        // The view is always repainted. Data is reloaded only while the session runs and the
        // "enabled" card is showing, with onClear emptying the tree before refreshData.
        if (!base.getSessionControl().isRunning())
            return;

        if (getCurrentCard().equals("enabled")) {
            onClear();
            refreshData(false);
        }
    }

    @Override
    public boolean isViewEnabled(String id) {
        // Enabled only for the "threads" id and only while this view is showing.
        return isThreadsView(id) && isShowing();
    }

    protected boolean isThreadsView(String id) {
        return id.equals("threads");
    }

    /**
     * Synchronized on this view, so two snapshot loads cannot interleave their total and tree
     * update.
     */
    public synchronized void loadSnapshot(CallNode2 root, long totalTime1, boolean resuming) {
        totalTime = totalTime1;
        super.updateTreeWithOptions(root, resuming, null);
    }

    protected void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }

    @Override
    public boolean isExpandable2(DefaultMutableTreeNode newNode) {
        if (!super.isExpandable2(newNode))
            return false;
        // Only children of the root, whose parent has no parent, can be expanded, so expansion
        // stops below the first level.
        return newNode.getParent().getParent() == null;
    }

    @Override
    protected boolean isSourceEnabled() {
        return true;
    }

    @Override
    public boolean isSupported() {
        return false;
    }

    @Override
    public boolean isSortable() {
        return true;
    }

    @Override
    public TreeCellRenderer createCellRenderer() {
        return new BacktraceLoadingNode(this);
    }

    @Override
    public TreeTableRowRenderer createRenderer(AbstractTreeTable treeTable, TreeCellRenderer cellRenderer) {
        return new HotSpotTreeView(this, treeTable, cellRenderer);
    }

    @Override
    protected SortMenuBuilder createMenuBuilder() {
        return new ThreadTreeRecordColumn(this);
    }

    @Override
    protected boolean hasDurationColumn() {
        return true;
    }

    @Override
    public boolean validateSettings(Properties props, ReportFormat format) {
        if (!super.validateSettings(props, format))
            return false;
        // Either failed check returns false before any refresh, so invalid properties leave the
        // current data in place.
        if (!checkProperties(props))
            return false;

        refreshData(false);
        ((FrontendFrame) getSession()).getSessionControl().refreshControls();
        // The tree of the thread selection exists before the reply fills it (a heap dump sends none).
        applyThreadSelection(getThreadSelection());
        applyProperties(format, props);
        return true;
    }

    @Override
    protected void addFormatOption(List options) {
        super.addFormatOption(options);
        options.add(EXPAND_BACKTRACES_OPTION);
    }

    @Override
    protected void onInit() {
        super.onInit();
        ((FrontendFrame) getSession()).addViewListener(this);
    }

    @Override
    protected NodeComparator createNodeComparator() {
        return new NodeComparator(this);
    }

    @Override
    protected String getSortLabel() {
        return "Hot Spots";
    }

    @Override
    protected void onTreeBuilt(CallTree tree, TreeNodeBuilder builder) {
        // subtract the total of the skipped nodes
        if (builder != null) {
            totalTime -= builder.getSkippedTotal();
        }
        // For example, a total of 1000 with 200 skipped gives a range start of 800.
        tree.setRangeStart(totalTime);

        long maxTotal = 0;
        long maxAverage = 0;
        DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) tree.getRoot();
        for (int i = 0; i < rootNode.getChildCount(); ++i) {
            // Every root child must be an AbstractTimeTreeNode; createNode supplies HotSpotNode,
            // which is one.
            AbstractTimeTreeNode childNode = (AbstractTimeTreeNode) rootNode.getChildAt(i);
            CallNodeData2 callNode = childNode.getCallNode();
            long value = callNode.getValue();
            // Only a strictly larger value replaces the maximum, so on ties the first child's
            // average stays. For top-level values 300 (count 3), 500 (count 0) and 400 (count 8),
            // the range end is 500 and the granularity is 500, because a zero count uses the total
            // itself. With no children both stay 0.
            if (value > maxTotal) {
                maxTotal = value;
                int count = callNode.getCount();
                if (count > 0)
                    maxAverage = maxTotal / count; // approximation: the average of the node with the largest total
                else
                    maxAverage = maxTotal;
            }
        }
        tree.setRangeEnd(maxTotal);
        tree.setGranularity(maxAverage);
    }

    @Override
    protected String getDurationColumnTitle() {
        return "Average Time";
    }

    public Icon getIcon(Object userObject) {
        // Has no icon of its own, so HotSpotTreeView falls back to the inherited icon.
        return null;
    }

}
