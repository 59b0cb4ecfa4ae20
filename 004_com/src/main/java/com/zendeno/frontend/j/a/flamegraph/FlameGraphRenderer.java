/*
 * Panel for the flame graph. Its header shows the total and visible counts from the segment
 * layout. Its HTML description is worded for either time or allocations, depending on what node
 * widths measure. Its details area is a FlameGraphDetailsPanel. The header is refreshed after each
 * update.
 */
package com.zendeno.frontend.j.a.flamegraph;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.display.base.ViewSettings;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.frontend.calltree2.ResetRootPanel;
import com.zendeno.frontend.backtrace.view.NodeViewPanel;
import com.zendeno.frontend.backtrace.view.SegmentLayout;
import com.zendeno.frontend.actions3.AnalysisView;

public class FlameGraphRenderer extends NodeViewPanel<SegmentLayout> {
    public FlameGraphRenderer(MainWindow mainWindow, CallTreeContext context, FlameGraphView settings) {
        super(mainWindow, context, settings, settings.getNodeSettings());
    }

    @Override
    protected String getHeaderText(SegmentLayout segmentLayout) {
        String detailsHeader = FrontendMessages.getMessage("flame.graph.header.label", segmentLayout.getTotalCount(), segmentLayout.getVisibleCount());
        return detailsHeader;
    }

    @Override
    protected String getDescription() {
        if (getDataModel() != null) {
            return FrontendMessages.buildHtml("flame.graph.description", "The call stack propagates row by row from bottom to top, child nodes are sorted alphabetically. Node " +
                    "widths are proportional to {0,choice,0#total time|1#total allocations}.<p>Double-click on a node to set it as the flame graph root. Colorization options are " +
                    "available in the context menu.</p>").format(getDataModel().getValueKind() == StatisticsUnit.SIZE ? 1 : 0);
        } else {
            // Without a data model there is nothing to describe, so the description is empty.
            return "";
        }
    }

    @Override
    public void update(AnalysisView view, SegmentLayout treeLayout, boolean fork) {
        super.update(view, treeLayout, fork);
        // Runs after super.update, so the header is rebuilt after the base has received the new
        // layout.
        updateHeader();
    }

    @Override
    protected ResetRootPanel createDetailsPanel() {
        return new FlameGraphDetailsPanel(getMainWindow(), describeNode());
    }

    protected FlameGraphView describeNode() {
        // The base settings are cast to FlameGraphView; getSettings3 delegates here, so settings
        // of any other type throw ClassCastException.
        return (FlameGraphView) super.getSettings3();
    }

    @Override
    protected ViewSettings getSettings3() {
        return describeNode();
    }
}
