/*
 * Adapter that answers the rendering questions of TreeNodeAdapterBase for a call tree node by
 * forwarding them to the owning view. It reads the current node from the base class, computes bar
 * widths from the node's percentage and its self share, and decides class visibility from the
 * session filters and the view's exclusion list.
 */
package com.zendeno.frontend.calltree2;

import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.snapshot.ProfileSource;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.calltree.MethodTreeNode;
import com.zendeno.frontend.calltree.TreeNodeAdapterBase;
import com.zendeno.view.PercentageBarSettings;

public class CallTreeNodeAdapter extends TreeNodeAdapterBase {

    private AbstractCallTreeView view;

    public CallTreeNodeAdapter(AbstractCallTreeView view) {
        this.view = view;
    }

    protected AbstractCallTreeView getView() {
        return view;
    }

    @Override
    protected PercentageBarSettings getSplitMode() {
        return view.getTableSpec();
    }

    @Override
    protected boolean isAnalysisEnabled() {
        return view.isNotSearching();
    }

    @Override
    protected AggregationLevel getDataCache() {
        return view.getAggregationLevel();
    }

    @Override
    protected ProfileSource getCache(MethodTreeNode node) {
        return view.getSessionManager();
    }

    @Override
    protected boolean isVisible(ClassData classInfo) {
        // A class counts as visible when the session filters match it or when the view does not
        // exclude it, so either condition alone is enough.
        return ((SessionFrame)view.getFrontend()).getSessionConf().getFilters()
                    .matches(classInfo.getClassName(), view.getSessionManager().getSummary())
                || !view.isClassExcluded(classInfo.getClassName());
    }

    @Override
    protected int getMaxBarWidth() {
        CallTreeNode treeNode = getNode();
        // The maximum bar width scales 50 by the node's percentage; 37.5 percent gives (int)
        // 18.75, which is 18.
        return (int)(50 * treeNode.getPercent() / 100f);
    }

    protected CallTreeNode getNode() {
        return (CallTreeNode)super.getNodeRef();
    }

    @Override
    protected int getBarWidth(int maxWidth) {
        CallTreeNode treeNode = getNode();
        float ratio = view.getRatio(treeNode);
        // When the view returns a negative ratio, the self share of the total is used instead; for
        // self 30 and total 120 the ratio is 0.25, and with maxWidth 18 the width is (int) 4.5,
        // which is 4.
        if (ratio < 0) {
            long total = treeNode.getTotalValue();
            // A zero total yields width 0 instead of a division by zero.
            if (total == 0) {
                ratio = 0;
            } else {
                ratio = (float)(1f * treeNode.getSelfValue() / total);
            }
        }
        int width = (int)(ratio * maxWidth);
        return width;
    }

    @Override
    protected boolean isRootNode() {
        return getNode().isRootLevel();
    }

    @Override
    protected MethodTreeNode getNodeRef() {
        return getNode();
    }

}
