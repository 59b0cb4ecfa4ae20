/*
 * Swing action that resets the graph zoom through zoomReset, labelled with localized zoom-to-100
 * texts and a small and a large icon.
 */
package com.zendeno.frontend.graph.view;

import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class ZoomTo100Action extends GraphAction {
	private static final Icon largeIcon = DialogUtil.loadIcon("zoom_100_24.png");
	private static final Icon smallIcon = DialogUtil.loadIcon("zoom_100_16.png");

	public ZoomTo100Action(GraphPanel graph) {
		super(graph);
		configure();
	}

	public ZoomTo100Action() {
		configure();
	}

	/**
	 * Shared by both constructors, so every instance gets the same labels and icons.
	 */
	private void configure() {
		putValue(NAME,FrontendMessages.getMessage("zoom.to.100.action"));
		putValue(SHORT_DESCRIPTION,FrontendMessages.getMessage("zoom.to.100.description"));
		putValue(SMALL_ICON,smallIcon);
		putValue("largeIcon",largeIcon);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		graph.zoomReset();
	}
}
