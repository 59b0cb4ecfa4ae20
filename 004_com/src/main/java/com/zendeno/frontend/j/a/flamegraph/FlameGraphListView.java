/*
 * Popup for a flame graph node. Besides the base info, it shows a details panel built by the flame
 * graph view's details factory. The panel is added to the content pane on first use and only
 * refilled for later nodes.
 */
package com.zendeno.frontend.j.a.flamegraph;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.flame.FlameInfoPopup;
import com.welneria.framework.gui.flame.TrackView;
import com.welneria.framework.gui.tools.SearchPattern;
import com.zendeno.frontend.views.calls.details.DetailsContent;
import com.zendeno.frontend.views.calls.details.DetailsPanel;

import java.util.Arrays;
import java.util.stream.Collectors;

public class FlameGraphListView extends FlameInfoPopup<FlameGraphNode> {
    private DetailsPanel detailsPanel;

    public FlameGraphListView(FlameGraphPanel track) {
        super(track);
    }

    /**
     * Returns the base graph cast to FlameGraphPanel; getGraph delegates here.
     */
    protected FlameGraphPanel hideCopyPopup() {
        return ((FlameGraphPanel) super.getGraph());
    }

    @Override
    public void showDetails(FlameGraphNode hit, SearchPattern pattern) {
        super.showDetails(hit, pattern);

        FlameGraphView settings = hideCopyPopup().ensureContextMenu();
        // New details content is built for each shown node; only the panel that displays it is
        // kept.
        DetailsContent panels = settings.getDetailsFactory().createDetails(hit, null, settings);

        // the details panel is created once and then refilled for each node
        if (detailsPanel == null) {
            detailsPanel = panels.createPanel();
            GuiUtils.prepareComponent(detailsPanel);
            getContentPane().add(detailsPanel, "growx, gapright 5");
        }
        detailsPanel.display(panels);
    }

    @Override
    protected String formatSelection(String text) {
        // Copied text is flattened: each line is trimmed and the lines are joined with no
        // separator, so "a.\n  B" becomes "a.B".
        return Arrays.stream(text.split("\n")).map(String::trim).collect(Collectors.joining());
    }

    @Override
    protected TrackView getGraph() {
        return hideCopyPopup();
    }
}
