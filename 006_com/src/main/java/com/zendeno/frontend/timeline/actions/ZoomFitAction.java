/*
 * Action that switches the timeline canvas between fitting the window and continuing at a fixed
 * scale. Its icon and text show what the next press will do.
 */
package com.zendeno.frontend.timeline.actions;

import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.d.b.charts.AbstractGraphView;
import com.zendeno.frontend.d.b.charts.TimelinePanel;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

public class ZoomFitAction extends AbstractAction {

    private static final Icon fitIcon = FrontendUtil.loadImage("zoom_fit_horizontal_16.png");
    private static final Icon continueIcon = FrontendUtil.loadImage("zoom_continue_16.png");

    private AbstractGraphView view;

    public ZoomFitAction(AbstractGraphView view) {
        // Icon, name and enabled state are set only by updateState, so it must run before the
        // action is shown.
        this.view = view;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        TimelinePanel canvas = view.getCanvas();
        // Flips the detail view flag, then lays the canvas out again.
        canvas.setDetailViewEnabled(!canvas.isDetailViewEnabled());
        canvas.refreshLayout();
    }

    public void updateState() {
        TimelinePanel canvas = view.getCanvas();
        if (canvas.isDetailViewEnabled()) {
            putValue(SMALL_ICON, continueIcon);
            putValue(NAME, "Continue at Fixed Scale");
            putValue(SHORT_DESCRIPTION, "Continue at fixed scale");
        } else {
            putValue(SMALL_ICON, fitIcon);
            putValue(NAME, "Scale To Fit Window");
            putValue(SHORT_DESCRIPTION, "Scale to fit window");
        }
        // Enabled only when the canvas length is above zero.
        setEnabled(canvas.getLength() > 0);
        canvas.clearZoomButtonText();
    }
}
