package com.welneria.framework.gui;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Panel with one centered label and a custom background color.
 */
public class LabeledPanel extends JPanel
{
	public LabeledPanel(String text)
	{
		// Push gaps on both axes center the single cell, with no insets.
		setLayout(new MigLayout("insets 0", "push[]push", "push[]push"));
		add(new JLabel(text), "alignx 50%");
		setBackground(GuiUtils.getLazyTextColor());
	}
}
