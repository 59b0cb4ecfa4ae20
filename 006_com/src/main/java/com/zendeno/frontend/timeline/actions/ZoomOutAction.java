/*
 * Action that steps the timeline canvas zoom level up by one each time it fires.
 */
package com.zendeno.frontend.timeline.actions;

import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.d.b.charts.AbstractGraphView;
import com.zendeno.frontend.d.b.charts.TimelinePanel;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ZoomOutAction extends AbstractAction {

    private AbstractGraphView view;

    public ZoomOutAction(AbstractGraphView view) {
        this.view = view;
        putValue(NAME, "Zoom Out");
        putValue(SMALL_ICON, FrontendUtil.loadImage("zoom_out_16.png"));
        putValue(SHORT_DESCRIPTION, "Zoom out");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        TimelinePanel canvas = view.getCanvas();
        // Level 4 becomes 5. This action sets no upper limit itself.
        canvas.setZoomLevel(canvas.getZoomLevel() + 1);
    }
}
