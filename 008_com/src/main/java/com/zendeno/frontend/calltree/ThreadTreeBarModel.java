/*
 * Feeds a DecoratedIcon with the owning tree view's profile settings, aggregation level and view
 * context. It also gives each node's geometry: an indent scaled from the node's percent and a
 * width scaled from its share of inherent time.
 */
package com.zendeno.frontend.calltree;

import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.comm.response.ProfileDataSource;
import com.zendeno.core.model.CallNodeData;
import com.zendeno.common.config.ProfileSettings;
import com.zendeno.frontend.E.A.treeview.DecoratedIcon;
import com.zendeno.frontend.shared.views.treeview.RenderInfo;
import com.zendeno.frontend.MainWindow;

public class ThreadTreeBarModel extends DecoratedIcon {

    private AbstractTreeView owner;

    public ThreadTreeBarModel(AbstractTreeView owner) {
        this.owner = owner;
    }

    @Override
    protected ProfileSettings getCallInfo() {
        return owner.getProfileSettings();
    }

    @Override
    protected boolean isPayloadAware() {
        return !owner.isFlatMode();
    }

    @Override
    protected AggregationLevel getNodeType() {
        return owner.getAggregationLevel();
    }

    /**
     * The render info argument is ignored; the view context is returned on every call.
     */
    @Override
    protected ProfileDataSource getRenderInfo(RenderInfo renderInfo) {
        return owner.getViewContext();
    }    

    /**
     * A node counts as eligible when its key is among the profile's filters or is not visible in
     * the view settings.
     */
    @Override
    protected boolean isEligible(CallNodeData data) {
        MainWindow mainWindow = owner.getMainWindow();
        return mainWindow.getProfile().getFilters().contains(data.getKey())
                || !mainWindow.getViewSettings().isVisible(data.getKey());
    }

    /**
     * Maps 0 to 100 percent onto 0 to 50 pixels; a node at 40 percent gets an indent of 20.
     */
    @Override
    protected int getIndent() {
        ProfileTreeNode node = (ProfileTreeNode) getNode();
        return (int) (50.0F * node.getPercent() / 100.0F);
    }

    /**
     * In flat mode, or when a node's time is zero (which also avoids dividing by zero), the width
     * is 0. Otherwise an inherent time of 30 out of 120 on an available width of 100 gives 25.
     */
    @Override
    protected int computeWidth(int avWidth) {
        float factor;
        if (owner.isFlatMode()) {
            factor = 0.f;
        } else {
            ProfileTreeNode node = (ProfileTreeNode) getNode();
            long time = node.getTime();
            if (time == 0) {
                factor = 0.f;
            } else {
                factor = 1.f * node.getInherentTime() / time;
            }
        }
        return (int) (avWidth * factor);
    }

}
