/*
 * Action that raises the graph's zoom level by one each time it fires, for example from 3 to 4.
 */
package com.zendeno.frontend.chart.actions;

import com.zendeno.frontend.FrontendUtil;

import com.zendeno.frontend.chart.GraphView;
import com.zendeno.frontend.chart.TimeUnits;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class ZoomYAction extends AbstractAction {
    private GraphView panel;

    public ZoomYAction(GraphView panel) {
        this.panel = panel;
        putValue(NAME, "Zoom Out");
        // loadImage is called once per instance here, not held in a static field. No bounds are
        // checked before setZoomLevel.
        putValue(Action.SMALL_ICON, FrontendUtil.loadImage("zoom_out_16.png"));
        putValue(Action.SHORT_DESCRIPTION, "Zoom out");
    }

    public void actionPerformed(ActionEvent e) {
        TimeUnits graph = panel.getGraph();
        graph.setZoomLevel(graph.getZoomLevel() + 1);
    }

}
