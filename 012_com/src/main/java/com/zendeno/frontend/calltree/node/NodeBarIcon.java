/*
 * Supplies the per-node bar for a call tree cell. The bar's length comes from the node's first
 * range, scaled against the maxima the owning panel computed, using the measure set by the panel's
 * sort mode. The other overrides give the base icon the panel's settings and aggregation level,
 * the node's comparison context and a class-filter test.
 */
package com.zendeno.frontend.calltree.node;

import com.zendeno.core.comm.aggregation.AggregationSettings;
import com.zendeno.core.comm.messages.ComparisonContext;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.frontend.chart.options.SortBy;
import com.zendeno.frontend.comparison.model.Range;
import com.zendeno.frontend.detail.tree.AnnotationIcon;
import com.zendeno.frontend.detail.tree.CallTreeNode;
import com.zendeno.frontend.settings.PercentageSettings;

/**
 * Draws a bar chart for a tree node.
 */
public class NodeBarIcon extends AnnotationIcon {

    private ProfileTreePanel panel;

    public NodeBarIcon(ProfileTreePanel panel) {
        this.panel = panel;
    }

    protected PercentageSettings getSubject() {
        return panel.getDisplaySettings();
    }


    protected boolean isUnderlayEnabled() {
        return true;
    }


    /**
     * Returns a signed length of up to 50 on either side. For values, a delta of 30 against a
     * panel maximum of 120 gives 0.25 and a length of 12. An infinite percent maps straight to
     * plus or minus 50, and a node without data gets 0.
     */
    protected int getBarValue() {
        ProfileNode node = (ProfileNode) getOwner();
        if (node.getData() == null) return 0;
        Range range = node.getFirstRange();
        SortBy mode = panel.getDisplaySettings().getSortBy();
        float ratio;
        switch (mode) {
            case VALUES:
                ratio = (1f * range.getDelta()) / panel.getMaxCount();
                break;

            case PERCENTAGES:
                float fraction = range.getPercent();
                if (Float.isInfinite(fraction)) {
                    ratio = fraction > 0 ? 1f : (-1f);
                }
                else {
                    ratio = fraction / panel.getMaxPercent();
                }
                break;

            default:
                throw new AssertionError(mode);
        }
        return (int) (50 * ratio);
    }


    protected int getGapWidth(int labelWidth) {
        return 0;
    }


    protected AggregationSettings getNodeKind() {
        return panel.getRequest();
    }


    protected ComparisonContext getNodeType(CallTreeNode owner) {
        ProfileNode node = (ProfileNode) owner;
        return node.getFilter();
    }


    protected boolean isAnnotated(ClassInfo classInfo) {
        return getOwner().getView().getClassFilter().matches(classInfo.getName());
    }
}
