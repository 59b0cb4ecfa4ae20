/*
 * Icon drawing a signed bar for the node currently set on it, sized from that node's time delta
 * relative to the maxima held by the owning diff view. The static length calculation is public,
 * and the remaining overrides route display options, aggregation level and class filtering through
 * the view and the node.
 */
package com.zendeno.frontend.treeview.payload;

import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.snapshot.ProfileSource;
import com.zendeno.frontend.f.b.aggregation.ValueDelta;
import com.zendeno.frontend.calltree.MethodTreeNode;
import com.zendeno.frontend.calltree.NodeIcon;
import com.zendeno.view.PercentageBarSettings;
import com.zendeno.view.config.difference.DifferenceDisplayType;

public class DiffBarRenderer extends NodeIcon {
    private AbstractDiffView view;

    /**
     * VALUES divides the difference by getMaxCount, PERCENTAGES divides the percentage by
     * getMaxPercent, and an infinite percentage maps to exactly 50 or -50; the ratio is scaled by
     * 50. Example: difference -250 with maxCount 1000 gives -0.25, times 50 is -12.5, truncated
     * toward zero to -12. A missing time delta gives 0.
     */
    public static int computeBarLength(DeltaSource node, AbstractDiffView view) {
        ValueDelta timeDelta = node.getTimeDelta();
        if (timeDelta == null) {
            return 0;
        }

        DifferenceDisplayType displayType = view.getViewSettings().getDifferenceDisplayType();
        final float valPerc;
        switch (displayType) {
            case VALUES: {
                long valueRange = view.getMaxCount();
                valPerc = ((float)timeDelta.getDifference())/valueRange;
                break;
            }
            case PERCENTAGES: {
                float percent = timeDelta.getPercent();
                if (Float.isInfinite(percent)) {
                    valPerc = percent > 0 ? 1 : -1;
                } else {
                    float percentRange = view.getMaxPercent();
                    valPerc = percent / percentRange;
                }
                break;
            }
            default:
                throw new AssertionError(displayType);
        }

        return (int) (valPerc * 50);
    }

    public DiffBarRenderer(AbstractDiffView view) {
        this.view = view;
    }

    @Override
    protected PercentageBarSettings getDisplayOptions() {
        return view.getViewSettings();
    }

    @Override
    protected boolean isDirectCallsEnabled() {
        return true;
    }

    @Override
    protected AggregationLevel getFilterType() {
        return view.getAggregationLevel();
    }

    @Override
    protected ProfileSource getInfoProvider(MethodTreeNode node) {
        return ((DiffNode) node).getProfileSource();
    }

    @Override
    protected boolean isFilterMatch(ClassData classData) {
        // Matches the class name against the session's class filter, also passing the summary of
        // the node's profile source.
        return getNode().getSessionConfig().getClassFilter().matches(classData.getClassName(), getInfoProvider(getNode()).getSummary());
    }

    @Override
    protected int getBarLength() {
        return computeBarLength((DeltaSource) getNode(), view);
    }

    @Override
    protected int getBarOffset(int index) {
        return 0;
    }
}
