/*
 * Graph toolbar action that scales and repaints the canvas so the whole graph is visible. Both
 * constructors share configure for the name, tooltip and icons.
 */
package com.zendeno.frontend.view.graph;

import com.zendeno.frontend.FrontendUtil;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

/**
 * Fits the graph content into the view.
 *
 */
public class FitContentAction extends GraphAction {

	private static final Icon largeIcon = FrontendUtil.loadImage("zoom_fit_24.png");
	private static final Icon smallIcon = FrontendUtil.loadImage("zoom_fit_16.png");	
	
	/**
	 * Leaves graph null until setGraph is called, and actionPerformed dereferences it.
	 */
	public FitContentAction() {
		configure();
	}

	public FitContentAction(GraphView graph) {
		super(graph);
		configure();
	}
	
	private void configure() {
		putValue(NAME, "Fit Content");
		putValue(SHORT_DESCRIPTION, "Fit Content");
		putValue(SMALL_ICON, smallIcon);
		putValue("largeIcon", largeIcon);
	}
	
	public void actionPerformed(ActionEvent e) {
		graph.fitContent();
	}

}
