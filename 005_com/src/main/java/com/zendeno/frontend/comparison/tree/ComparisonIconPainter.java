/*
 * Paints the difference bar for a comparison row, reading the settings, aggregation level and
 * scaling maxima from the view. The bar length is the row's time delta scaled to a signed range of
 * plus or minus 50.
 */
package com.zendeno.frontend.comparison.tree;

import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.snapshot.SnapshotView;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.frontend.view.model.Delta;
import com.zendeno.frontend.calltree.legend.BaseTreeNode;
import com.zendeno.frontend.calltree.legend.NodeIconRenderer;
import com.zendeno.view.settings.ScaledViewSettings;
import com.zendeno.views.options.DifferenceDisplayType;

public class ComparisonIconPainter extends NodeIconRenderer {
    private ComparisonTreeView view;

    /**
     * Scales the time delta to a signed length. In VALUES mode the delta is divided by the view's
     * largest absolute delta; in PERCENTAGES mode the ratio is divided by the largest finite
     * ratio. The result is then multiplied by 50 and truncated toward zero. Example: delta 200
     * with maximum 400 gives 0.5, so 25. An infinite ratio gives exactly 50 or -50, and a null
     * delta, as on the root, gives 0.
     */
    public static int computeBarLength(DeltaProvider entry, ComparisonTreeView viewContext) {
        Delta timeDelta = entry.getTimeDelta();
        if (timeDelta == null) return 0;
        DifferenceDisplayType viewType = viewContext.updateSelectionInfo().getDifferenceDisplayType();
        float barLength;
        switch (viewType) {
            case VALUES:
                barLength = ((float)timeDelta.getDelta()) / viewContext.getMaxTime();
                break;
            case PERCENTAGES:
                float ratio = timeDelta.getRatio();
                if (Float.isInfinite(ratio)) {
                    barLength = ratio > 0 ? 1.0f : -1.0f;
                    break;
                }

                barLength = ratio / viewContext.getMaxPercent();
                break;
            default:
                throw new AssertionError(viewType);
        }

        return (int)(barLength * 50.0f);
    }

    public ComparisonIconPainter(ComparisonTreeView view) {
        this.view = view;
    }

    @Override
    protected ScaledViewSettings getRenderInfo() {
        return view.updateSelectionInfo();
    }

    @Override
    protected boolean isRenderable() {
        return true;
    }

    @Override
    protected AggregationLevel getGroupKind() {
        return view.getAggregationLevel();
    }

    @Override
    protected SnapshotView createDescriptor(BaseTreeNode node) {
        ComparisonRowNode resultNode = (ComparisonRowNode)node;
        return resultNode.getFilterKind();
    }

    @Override
    protected boolean isOverlayable(ClassInfo classInfo) {
        // Overlay is allowed only for classes that the tree's class filter accepts for this row's
        // probe set.
        return getNode().getTreeModel().getClassFilter().accepts(classInfo, createDescriptor(getNode()).getProbeSet());
    }

    @Override
    public int getBarLength() {
        // The node is cast to DeltaProvider, which every comparison row implements.
        return computeBarLength((DeltaProvider)getNode(), view);
    }

    @Override
    protected int getBarOffset(int availableWidth) {
        // Bars always start at the left edge, whatever the available width.
        return 0;
    }
}
