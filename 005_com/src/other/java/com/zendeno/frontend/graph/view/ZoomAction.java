/*
 * Swing action that zooms the graph by a fixed factor when triggered. Its name, description and
 * icons are chosen once, from that factor, at construction: a factor above 1 gets the zoom-in
 * texts and icons, and any other gets the zoom-out ones.
 */
package com.zendeno.frontend.graph.view;

import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.Messages2;
import com.zendeno.frontend.DialogUtil;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class ZoomAction extends GraphAction {
	private static final Icon largeZoomInIcon = DialogUtil.loadIcon("zoom_in_24.png");
	private static final Icon smallZoomInIcon = CommonIcons.loadCommonIcon("zoom_in_16.png");
	private static final Icon largeZoomOutIcon = DialogUtil.loadIcon("zoom_out_24.png");
	private static final Icon smallZoomOutIcon = CommonIcons.loadCommonIcon("zoom_out_16.png");

	/**
	 * Factor passed to zoomBy each time the action fires.
	 */
	private double zoomLevel;

	public ZoomAction(GraphPanel graph, double zoomLevel) {
		super(graph);
		setZoom(zoomLevel);
	}

	public ZoomAction(double zoomLevel) {
		setZoom(zoomLevel);
	}

	private void setZoom(double zoomLevel) {
		this.zoomLevel = zoomLevel;
		// Example: 2.0 is labelled zoom in, while 0.5, and also exactly 1.0, are labelled zoom
		// out.
		if (zoomLevel > 1) {
			putValue(NAME,Messages2.getString("zoom.in.action"));
			putValue(SHORT_DESCRIPTION,Messages2.getString("zoom.in.description"));
			putValue(SMALL_ICON,smallZoomInIcon);
			putValue("largeIcon",largeZoomInIcon);
		} else {
			putValue(NAME,Messages2.getString("zoom.out.action"));
			putValue(SHORT_DESCRIPTION,Messages2.getString("zoom.out.description"));
			putValue(SMALL_ICON,smallZoomOutIcon);
			putValue("largeIcon",largeZoomOutIcon);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		graph.zoomBy(zoomLevel);
	}
}
