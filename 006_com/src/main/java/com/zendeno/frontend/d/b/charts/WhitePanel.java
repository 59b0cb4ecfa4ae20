/*
 * Passes the four edge flags and the look-and-feel "control" color to EdgeBorderPanel, then sets a
 * white background.
 */
package com.zendeno.frontend.d.b.charts;

import com.welneria.framework.gui.EdgeBorderPanel;

import java.awt.Color;

import javax.swing.UIManager;

public class WhitePanel extends EdgeBorderPanel
{

	public WhitePanel(boolean top, boolean left, boolean bottom, boolean right)
	{
		super(top, left, bottom, right, UIManager.getColor("control"));
		setBackground(Color.WHITE);		
	}
}
