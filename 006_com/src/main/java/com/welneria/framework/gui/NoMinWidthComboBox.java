/*
 * Combo box that reports a zero minimum width and keeps the inherited minimum height, so layouts
 * may shrink it below the width of its content.
 */
package com.welneria.framework.gui;

import java.awt.Dimension;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

/**
 * JComboBox whose minimum width is always zero.
 */
public class NoMinWidthComboBox extends JComboBox
{
	public NoMinWidthComboBox(ComboBoxModel aModel)
	{
		super(aModel);
	}

	public NoMinWidthComboBox(Object[] items)
	{
		super(items);
	}

	public NoMinWidthComboBox(Vector items)
	{
		super(items);
	}

	public NoMinWidthComboBox()
	{
		super();
	}
	
	public Dimension getMinimumSize()
	{
		Dimension d = super.getMinimumSize();
		d.width = 0;
		return d;
	}
}
