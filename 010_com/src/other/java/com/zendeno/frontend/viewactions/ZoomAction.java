/*
 * Toolbar action that zooms the graph view by a fixed factor, labelled and iconed as zoom in or
 * zoom out depending on that factor.
 */
package com.zendeno.frontend.viewactions;

import com.welneria.framework.gui.Icons;
import com.welneria.framework.gui.Messages;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class ZoomAction extends ViewAction {
    private double zoomFactor;

    public ZoomAction(GraphView view, double zoomFactor) {
        super(view);
        applyZoomFactor(zoomFactor);
    }

    public ZoomAction(double zoomFactor) {
        applyZoomFactor(zoomFactor);
    }

    private void applyZoomFactor(double zoomFactor) {
        // The factor goes unchanged to view.zoom; for example 1.25 gets the zoom-in label and 0.8
        // the zoom-out one, and exactly 1 is labelled zoom out.
        this.zoomFactor = zoomFactor;
        // Factors above 1 zoom in, all others zoom out
        if (zoomFactor > 1) {
            putValue(Action.NAME, Messages.getString("zoom.in.action"));
            putValue(Action.SHORT_DESCRIPTION, Messages.getString("zoom.in.description"));
            Icons.ZOOM_IN.applyTo(this);
        } else {
            putValue(Action.NAME, Messages.getString("zoom.out.action"));
            putValue(Action.SHORT_DESCRIPTION, Messages.getString("zoom.out.description"));
            Icons.ZOOM_OUT.applyTo(this);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        view.zoom(zoomFactor);
    }
}
