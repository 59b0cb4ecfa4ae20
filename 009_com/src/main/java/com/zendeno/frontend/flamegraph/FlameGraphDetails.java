/*
 * Shows the profile details of one flame graph node in a popup window. On every showDetails call
 * it asks the view's profile data for the node's info. It shows that info in a panel that is built
 * and added on the first call and only refreshed on later calls.
 */
package com.zendeno.frontend.flamegraph;

import com.welneria.framework.gui.EdtRunner;
import com.welneria.framework.gui.boxgraph.BoxDetailsWindow;
import com.welneria.framework.gui.boxgraph.BoxGraphSupport;
import com.welneria.framework.gui.tools.PopupContext;
import com.zendeno.frontend.views.analysis.nodeinfo.NodeInfo;
import com.zendeno.frontend.views.analysis.nodeinfo.NodeInfoPanel;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * The details window for the nodes of the flame graph.
 */
public class FlameGraphDetails extends BoxDetailsWindow<FlameNode> {

    /**
     * Built and added to the content pane on the first showDetails call and reused after that, so
     * it stays null until a node is first shown.
     */
    private NodeInfoPanel tooltipPanel;

    public FlameGraphDetails(FlameGraphMarkers markers) {
        super(markers);
    }

    protected FlameGraphMarkers getMarkers() {
        // The controller handed to the super constructor is the FlameGraphMarkers given to this
        // window's constructor, so the cast holds.
        return (FlameGraphMarkers) super.getController();
    }

    @Override
    public void showDetails(FlameNode box, PopupContext context) {
        super.showDetails(box, context);

        FlameGraphView hotspotResultView = getMarkers().getView();
        NodeInfo profileData =
                        hotspotResultView.getProfileData().createNodeInfo(box, null, hotspotResultView);
        if (tooltipPanel == null) {
            tooltipPanel = profileData.createPanel();
            EdtRunner.initComponent(tooltipPanel);

            getContentPane().add(tooltipPanel, "growx, spanx, gapright 5");
        }

        // Also runs on the call that created the panel, so a new panel shows the current node's
        // data as soon as it is added.
        tooltipPanel.update(profileData);
    }

    /**
     * Trims each line of the text and joins the lines without separators.
     */
    @Override
    protected String formatText(String text) {
        // For example, "Foo\n  bar " becomes "Foobar": each line loses its outer whitespace and
        // the line breaks are dropped.
        return Arrays.stream(text.split("\n")).map(String::trim).collect(Collectors.joining());
    }

    @Override
    protected BoxGraphSupport getController() {
        return getMarkers();
    }

}
