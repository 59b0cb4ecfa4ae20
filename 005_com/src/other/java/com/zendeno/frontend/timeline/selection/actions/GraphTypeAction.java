/*
 * Action bound to one DifferentialMode that switches its GraphModeChart to that mode when
 * triggered. The mode's toString() serves as both the name and the tooltip.
 */
package com.zendeno.frontend.timeline.selection.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.views.options.DifferentialMode;
import com.zendeno.frontend.chart2.GraphModeChart;

import java.awt.event.ActionEvent;

public class GraphTypeAction extends ToolbarAction {
    private GraphModeChart<?, ?> selector;
    private DifferentialMode interval;

    public GraphTypeAction(GraphModeChart<?, ?> selector, DifferentialMode interval) {
        this.selector = selector;
        this.interval = interval;

        // toString() supplies the visible text, so the mode's string form is what users see.
        String durationUnit = interval.toString();
        setName4(durationUnit);
        putValue(SHORT_DESCRIPTION, durationUnit);
    }

    public DifferentialMode getInterval() {
        return interval;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        selector.setMode(interval);
    }
}
