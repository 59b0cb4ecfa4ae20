/*
 * Generic JComboBox whose minimum size is always its preferred size.
 */
package com.welneria.framework.gui;

import java.awt.Dimension;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

/**
 * Combo box whose minimum size is its preferred size.
 */
public class TypedComboBox<E> extends JComboBox<E>
{
	public TypedComboBox(ComboBoxModel<E> model)
	{
		super(model);
	}

	public TypedComboBox(E[] items)
	{
		super(items);
	}

	public TypedComboBox(Vector<E> items)
	{
		super(items);
	}

	public TypedComboBox()
	{
		super();
	}
	
	/**
	 * Layouts that honour minimum size cannot squeeze the box below its preferred width.
	 */
	@Override
	public Dimension getMinimumSize()
	{
		return getPreferredSize();
	}
}
