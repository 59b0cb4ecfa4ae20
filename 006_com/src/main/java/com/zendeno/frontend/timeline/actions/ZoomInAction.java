/*
 * Action that steps the timeline canvas zoom level down by one each time it fires.
 */
package com.zendeno.frontend.timeline.actions;

import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.d.b.charts.AbstractGraphView;
import com.zendeno.frontend.d.b.charts.TimelinePanel;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ZoomInAction extends AbstractAction {

    private AbstractGraphView view;

    public ZoomInAction(AbstractGraphView view) {
        this.view = view;
        putValue(NAME, "Zoom In");
        putValue(SMALL_ICON, FrontendUtil.loadImage("zoom_in_16.png"));
        putValue(SHORT_DESCRIPTION, "Zoom in");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        TimelinePanel canvas = view.getCanvas();
        // Level 5 becomes 4. This action sets no lower limit itself.
        canvas.setZoomLevel(canvas.getZoomLevel() - 1);
    }

}
