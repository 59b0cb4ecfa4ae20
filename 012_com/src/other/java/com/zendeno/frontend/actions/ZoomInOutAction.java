/*
 * Swing action that zooms the panel by the factor it was built with, through zoomBy; factors above
 * 1 get zoom-in labels and icons, all others zoom-out ones.
 */
package com.zendeno.frontend.actions;

import com.zendeno.frontend.FrontendUtil;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class ZoomInOutAction extends FrontendAction {

    private static final Icon largeZoomInIcon = FrontendUtil.loadImage("zoom_in_24.png");
    private static final Icon smallZoomInIcon = FrontendUtil.loadImage("zoom_in_16.png");

    private static final Icon largeZoomOutIcon = FrontendUtil.loadImage("zoom_out_24.png");
    private static final Icon smallZoomOutIcon = FrontendUtil.loadImage("zoom_out_16.png");

    private double zoomFactor;

    public ZoomInOutAction(ZoomablePanel p, double factor) {
        super(p);
        setZoomFactor(factor);
    }

    public ZoomInOutAction(double factor) {
        setZoomFactor(factor);
    }

    private void setZoomFactor(double factor) {
        zoomFactor = factor;

        // Example: ZOOM_IN_FACTOR (4/3) takes the zoom-in branch and ZOOM_OUT_FACTOR (0.75) the
        // zoom-out one; a factor of exactly 1 is labeled Zoom Out and leaves the zoom unchanged.
        if (factor > 1) {
            putValue("Name", "Zoom In");
            putValue("ShortDescription", "Zoom in");
            putValue("SmallIcon", smallZoomInIcon);
            putValue("largeIcon", largeZoomInIcon);
        } else {
            putValue("Name", "Zoom Out");
            putValue("ShortDescription", "Zoom out");
            putValue("SmallIcon", smallZoomOutIcon);
            putValue("largeIcon", largeZoomOutIcon);
        }
    }

    /**
     * zoomBy may do nothing: zoom-in is refused above zoom 2 and zoom-out once the graph fits the
     * canvas at 1.5 times the current zoom.
     */
    public void actionPerformed(ActionEvent e) {
        frontend.zoomBy(zoomFactor);
    }
}
