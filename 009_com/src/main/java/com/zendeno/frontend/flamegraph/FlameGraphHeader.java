/*
 * Header shown above the flame graph. Its title gives the node and level counts. These come from
 * the controller's root path when one is set, otherwise from the bound layout. Its HTML
 * description wording depends on whether the layout measures sizes. bind keeps the layout so that
 * a later setPath can redo the title on the event dispatch thread.
 */
package com.zendeno.frontend.flamegraph;

import com.zendeno.core.model.ObjectLocation;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.stacktrace.ViewPanel;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;
import com.zendeno.frontend.toplevel.common.CommonViewsMessages;
import com.zendeno.frontend.calltree.node.ProfileModel;
import com.zendeno.frontend.views.analysis.calltree.ViewToolbar;
import com.zendeno.frontend.analysis.view.FlameGraphLayout;
import com.zendeno.frontend.views.analysis.results.ResultHeader;
import com.zendeno.frontend.analysis.actions.HotspotBase;

import java.awt.EventQueue;
import java.util.List;

/** The header of the flame graph view. */
public class FlameGraphHeader extends ResultHeader<FlameGraphLayout> {

    /**
     * Layout from the latest bind call, used when setPath redraws the title; null until bind has
     * run once.
     */
    private FlameGraphLayout currentNode;

    public FlameGraphHeader(FrontendFrame frontend, ProfileModel model,
                    FlameGraphView resultView) {
        super(frontend, model, resultView, resultView.getFilterState());
    }

    protected FlameGraphView getFlameGraphView() {
        return (FlameGraphView) super.getModel();
    }

    @Override
    protected String getTitleText(FlameGraphLayout node) {
        FlameGraphMarkers controller = getFlameGraphView().getController();
        int nodeCount;
        int levelCount;
        List<ObjectLocation> methods = controller.getRootPath();
        // With a root path set, the node count is the controller's visible count and the level
        // count is the path length. For example, a path of 3 methods gives 3 levels. Without a
        // path both counts come from the layout.
        if (methods != null) {
            nodeCount = controller.getVisibleNodeCount();
            levelCount = methods.size();
        }
        else {
            nodeCount = node.getNodeCount();
            levelCount = node.getLevelCount();
        }

        return CommonViewsMessages.getString("flame.graph.header.label",
                        nodeCount, levelCount);
    }

    @Override
    protected String getHeaderKey() {
        if (getNode() != null) {
            // The choice argument is 1 for SIZE measures, giving "total allocations", and 0
            // otherwise, giving "total time".
            return CommonViewsMessages.buildHtml("flame.graph.description",
                            "The call stack propagates row by row from bottom to top, child nodes are "
                                            + "sorted alphabetically. Node widths are proportional to {0,choice,0#total time|1#total allocations}."
                                            + "<p>Double-click on a node to set it as the flame graph root. "
                                            + "Colorization options are available in the context menu.</p>")
                            .format(getNode().getMeasureKind() == StatisticsUnit.SIZE ? 1 : 0);
        }
        else {
            // With no node bound yet, the header gets an empty description.
            return "";
        }
    }

    @Override
    public void bind(HotspotBase data, FlameGraphLayout node, boolean goBack) {
        // Stored before the super call so the layout is on hand for any setPath that follows.
        currentNode = node;
        super.bind(data, node, goBack);
        // Runs after super.bind so the refresh sees the newly bound data.
        refreshHeader();
    }

    @Override
    public void setPath(List<ObjectLocation> methods) {
        super.setPath(methods);
        // The title update is queued on the event dispatch thread to run after super.setPath. It
        // reads currentNode when it runs, not when it is queued.
        EventQueue.invokeLater(() -> updateTitle(currentNode));
    }

    @Override
    protected ViewToolbar createComponents() {
        return new FlameGraphToolbar(getFrontend(), getFlameGraphView());
    }

    @Override
    protected ViewPanel getModel() {
        return getFlameGraphView();
    }

}
