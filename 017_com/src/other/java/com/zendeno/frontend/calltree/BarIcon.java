/*
 * Draws the value bar beside each call-tree row by scaling a node's time metric against the maxima
 * that CallTreePanel keeps for the current tree. View settings and session context come from that
 * panel, and the selection comes from the node's profile view; the display mode decides whether
 * percent or raw delta drives the bar.
 */
package com.zendeno.frontend.calltree;

import com.zendeno.core.calls.MethodId;
import com.zendeno.core.comm.naming.NameKind;
import com.zendeno.core.comm.payload.HeapView;
import com.zendeno.frontend.views.base.tree.BaseValueIcon;
import com.zendeno.frontend.views.base.tree.TreeNodeBase;
import com.zendeno.frontend.comparison.tree.delta.MetricValue;
import com.zendeno.frontend.model.options.ViewSettings;
import com.zendeno.frontend.model.options.display.DisplayMode;

public class BarIcon extends BaseValueIcon {
    private CallTreePanel view;

    public BarIcon(CallTreePanel view) {
        this.view = view;
    }

    @Override
    protected ViewSettings getViewSettings() {
        return view.getViewOptions();
    }

    @Override
    protected boolean showsValueBar() {
        return true;
    }

    @Override
    protected NameKind getSessionContext() {
        return view.getSessionContext();
    }

    @Override
    protected HeapView getHeapView(TreeNodeBase node) {
        return ((CallTreeNode) node).getHeapView();
    }

    @Override
    protected boolean isMethodSelected(MethodId methodId) {
        // A method counts as selected when its signature is in the profile view's selection.
        return getNode().getProfileView().getSelection().contains(methodId.getSignature());
    }

    /**
     * Returns a bar length where 50 matches the largest magnitude in the tree and the sign of the
     * value is kept; a node without data gets 0.
     */
    @Override
    protected int getBarValue() {
        CallTreeNode node = (CallTreeNode) getNode();
        if (node.getData() == null) {
            return 0;
        }
        MetricValue value = node.getTimeValue();
        DisplayMode displayMode = view.getViewOptions().getDisplayMode();
        float barValue;
        switch (displayMode) {
            case PERCENTAGES:
                float percent = value.getPercent();
                // An infinite percent is left out of the panel's maxPercent, so it maps to a full
                // bar of 1 or -1 instead of being divided.
                if (Float.isInfinite(percent)) {
                    barValue = percent > 0 ? 1 : -1;
                } else {
                    // Example: a percent of 20 with maxPercent 40 gives 0.5, which becomes 25
                    // after the final scaling.
                    barValue = percent / view.getMaxPercent();
                }
                break;
            case VALUES:
                // Example: a delta of -300 with maxCount 600 gives -0.5, which becomes -25. The
                // panel floors maxCount at 1 and maxPercent at 0.01, so neither division is by
                // zero.
                barValue = 1.0f * value.getDelta() / view.getMaxCount();
                break;
            default:
                throw new AssertionError(displayMode);
        }
        return (int) (barValue * 50.0f);
    }

    @Override
    protected int getIndent(int width) {
        return 0;
    }
}
