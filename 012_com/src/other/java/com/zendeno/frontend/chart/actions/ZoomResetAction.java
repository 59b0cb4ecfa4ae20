/*
 * Toggles whether the graph zooms, then calls updateZoom to apply the new setting. updateState
 * relabels the action to match the current state.
 */
package com.zendeno.frontend.chart.actions;

import com.zendeno.frontend.FrontendUtil;

import com.zendeno.frontend.chart.GraphView;
import com.zendeno.frontend.chart.TimeUnits;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

public class ZoomResetAction extends AbstractAction {
    private static final Icon fitIcon = FrontendUtil.loadImage("zoom_fit_horizontal_16.png");
    private static final Icon continueIcon = FrontendUtil.loadImage("zoom_continue_16.png");
    private GraphView panel;

    /**
     * The constructor sets no name or icon, so the action shows none until updateState runs.
     */
    public ZoomResetAction(GraphView panel) {
        this.panel = panel;
    }

    public void actionPerformed(ActionEvent e) {
        TimeUnits graph = panel.getGraph();
        graph.setZoomEnabled(!graph.isZoomEnabled());
        graph.updateZoom();
    }

    public void updateState() {
        TimeUnits graph = panel.getGraph();
        // When zooming is on, the action offers to continue at a fixed scale; when it is off, it
        // offers to scale to fit the window.
        if(graph.isZoomEnabled()) {
            putValue(Action.SMALL_ICON, continueIcon);
            putValue(Action.NAME, "Continue at Fixed Scale");
            putValue(Action.SHORT_DESCRIPTION, "Continue at fixed scale");
        }
        else {
            putValue(Action.SMALL_ICON, fitIcon);
            putValue(Action.NAME, "Scale To Fit Window");
            putValue(Action.SHORT_DESCRIPTION, "Scale to fit window");
        }
        // Enabled only for a positive span; a span of zero or less leaves it disabled.
        // clearButtonText runs after every update.
        setEnabled(graph.getSpan() > 0);
        graph.clearButtonText();
    }

}
