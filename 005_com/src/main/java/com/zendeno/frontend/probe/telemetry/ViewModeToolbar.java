/*
 * Row toolbar for a TelemetryView that adds the view's view-mode action after the base menu
 * entries, followed by a spacer.
 */
package com.zendeno.frontend.probe.telemetry;

import javax.swing.ButtonGroup;

import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.zendeno.frontend.chart.PopupChartPanel;
import com.zendeno.frontend.views.TimelineRowView;

public class ViewModeToolbar extends TimelineRowView
{
    private ButtonGroup buttonGroup;

    public ViewModeToolbar(TelemetryView probeNode)
    {
        super(probeNode);
    }

    protected TelemetryView getProbeNode()
    {
        return (TelemetryView) super.getChart();
    }

    @Override
    protected void populateMenu(MenuBuilder builder)
    {
        super.populateMenu(builder);

        // A new ButtonGroup each time the menu is populated keeps only the buttons created in this
        // pass mutually exclusive.
        buttonGroup = new ButtonGroup();

        builder.addAction(getProbeNode().createViewModeAction(buttonGroup), MenuBuilder.PRIORITY_MEDIUM);
        builder.addSpacer(MenuBuilder.PRIORITY_MEDIUM);
    }

    @Override
    protected PopupChartPanel getChart()
    {
        return getProbeNode();
    }
}
