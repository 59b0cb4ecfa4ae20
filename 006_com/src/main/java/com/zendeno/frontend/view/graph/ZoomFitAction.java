/*
 * Action labelled Zoom To 100% that calls resetZoom on its graph view. Both constructors set the
 * same name, tooltip and icons through configure.
 */
package com.zendeno.frontend.view.graph;

import com.zendeno.frontend.FrontendUtil;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class ZoomFitAction extends GraphAction {

	private static final Icon largeIcon = FrontendUtil.loadImage("zoom_100_24.png");
	private static final Icon smallIcon = FrontendUtil.loadImage("zoom_100_16.png");
	
	public ZoomFitAction(GraphView graphView) {
		super(graphView);
		configure();
	}
	
	public ZoomFitAction() {
		configure();
	}
	
	private void configure() {
		putValue(NAME, "Zoom To 100%");
		putValue(SHORT_DESCRIPTION, "Zoom to 100%");
		putValue(SMALL_ICON, smallIcon);
		// largeIcon is a plain string key, distinct from Action.LARGE_ICON_KEY.
		putValue("largeIcon", largeIcon);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		graph.resetZoom();
	}

}
