/*
 * Menu action for choosing a GraphView layout type. It labels itself from the type and, when
 * triggered, hands itself to its LayoutListener, which reads the type back through getLayoutType.
 */
package com.zendeno.frontend.view.graph;

import com.zendeno.frontend.FrontendUtil;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class LayoutAction extends AbstractAction {

	private LayoutListener listener;
	private int layoutType;

	public LayoutAction(LayoutListener listener, int layoutType) {
		this.listener = listener;
		this.layoutType = layoutType;
		
		String label = "";
		// Each of the four GraphView layout constants gets its own label.
		switch (layoutType) {
		case GraphView.LAYOUT_DEFAULT:
			label = "Hierarchic Layout";
			break;
		case GraphView.LAYOUT_HIERARCHIC_TOP_BOTTOM:
			label = "Hierarchic Layout (Top To Bottom)";
			break;
		case GraphView.LAYOUT_ORGANIC:
			label = "Organic Layout";
			break;
		case GraphView.LAYOUT_ORTHOGONAL:
			label = "Orthogonal Layout";
			break;
		}
		
		putValue(NAME, label);
		putValue(SMALL_ICON, FrontendUtil.spacerIcon);
	}
	
	public int getLayoutType() {
		return layoutType;
	}
	
	public void actionPerformed(ActionEvent e) {
		listener.onLayoutSelected(this);
	}
	
}
