/*
 * Draws the bar beside each comparison-tree row, sizing it from the node's delta against the
 * largest absolute delta or finite percentage the owning view recorded when it built its model.
 * The view supplies the settings, grouping level and maxima, and the node the renderer last
 * assigned supplies the value.
 */
package com.zendeno.frontend.calltree;

import com.zendeno.core.comm.command.GroupingType;
import com.zendeno.core.comm.response.TreeSource;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.frontend.view.diff.DiffValue;
import com.zendeno.frontend.tree.AbstractFilterIcon;
import com.zendeno.frontend.tree.AbstractNodeIcon;
import com.zendeno.session.views.comparison.ComparisonTree;
import com.zendeno.view.config.difference.DifferenceDisplayType;

public class BarIcon extends AbstractFilterIcon {
    private ComparisonTreeView view;

    public BarIcon(ComparisonTreeView view) {
        this.view = view;
    }

    @Override
    protected ComparisonTree getNodeState() {
        return view.getSettings();
    }

    @Override
    protected boolean isFilterActive() {
        return true;
    }

    @Override
    protected GroupingType getTargetKind() {
        return view.getAggregationLevel();
    }

    @Override
    protected TreeSource getSnapshot(AbstractNodeIcon node) {
        return ((DiffCallTreeNode) node).getTypeResolver();
    }

    @Override
    protected boolean isEligible(HeapClassData classInfo) {
        // Eligibility is decided by the exclusion check of the node's session filters on the class
        // name.
        return getNodeIcon().getContext().getFilters().isExcluded(classInfo.getClassName());
    }

    @Override
    protected int getBarValue() {
        DiffCallTreeNode node = (DiffCallTreeNode) getNodeIcon();
        // The root has no diff context, so it and any other node without one get a zero-width bar.
        if (node.getContext2() == null) {
            return 0;
        }
        DiffValue value = node.getDeltaValue();
        DifferenceDisplayType order = view.getSettings().getDifferenceDisplayType();
        float percentage;
        switch (order) {
            case VALUES:
                // The view's maximum is an absolute value floored at 1, so the fraction lies in
                // -1..1, e.g. a delta of -250 against a maximum of 1000 gives -0.25.
                percentage = 1f * value.getDelta() / view.getMaxDelta();
                break;
            case PERCENTAGES:
                float basePercentage = value.getPercentage();
                // The view leaves infinite percentages out of its maximum, so they are clamped to
                // a full bar of +1 or -1 here instead of being divided.
                percentage = Float.isInfinite(basePercentage)
                        ? (basePercentage > 0 ? 1 : -1)
                        : basePercentage / view.getMaxPercentage();
                break;
            default:
                throw new AssertionError(order);
        }
        // The signed fraction is scaled to 50 and truncated toward zero, e.g. 0.25 gives 12 and
        // -0.37 gives -18.
        int width = (int) (50 * percentage);
        return width;
    }

    @Override
    protected int getOverflowWidth(int width) {
        return 0;
    }
}
