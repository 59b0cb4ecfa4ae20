/*
 * Action that applies a fixed zoom factor to its graph view. Factors above 1.0 get the zoom-in
 * name, tooltip and icons, and all others, 1.0 included, get the zoom-out ones. The four icons are
 * loaded once for the class.
 */
package com.zendeno.frontend.view.graph;

import com.zendeno.frontend.FrontendUtil;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class ZoomAction extends GraphAction {

	private static final Icon zoomInLargeIcon = FrontendUtil.loadImage("zoom_in_24.png");
	private static final Icon zoomInSmallIcon = FrontendUtil.loadImage("zoom_in_16.png");
	private static final Icon zoomOutLargeIcon = FrontendUtil.loadImage("zoom_out_24.png");
	private static final Icon zoomOutSmallIcon = FrontendUtil.loadImage("zoom_out_16.png");

	private double zoom;

	public ZoomAction(GraphView graph, double zoom) {
		super(graph);
		setZoom(zoom);
	}

	public ZoomAction(double zoom) {
		setZoom(zoom);
	}
	
	private void setZoom(double zoom) {
		this.zoom = zoom;
		// For example, 1.25 is labelled Zoom In, while 0.8 and 1.0 are both labelled Zoom Out.
		if (zoom > 1.0) {
			putValue(NAME, "Zoom In");
			putValue(SHORT_DESCRIPTION, "Zoom in");
			putValue(SMALL_ICON, zoomInSmallIcon);
			// largeIcon is a plain string key, distinct from Action.LARGE_ICON_KEY.
			putValue("largeIcon", zoomInLargeIcon);
		} else {
			putValue(NAME, "Zoom Out");
			putValue(SHORT_DESCRIPTION, "Zoom out");
			putValue(SMALL_ICON, zoomOutSmallIcon);
			putValue("largeIcon", zoomOutLargeIcon);
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// The stored factor is passed unchanged on each call.
		graph.zoom(zoom);
	}
		
}
