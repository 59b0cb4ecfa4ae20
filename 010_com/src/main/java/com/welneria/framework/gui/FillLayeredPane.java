package com.welneria.framework.gui;

import java.awt.Component;

import javax.swing.JLayeredPane;

/**
 * JLayeredPane that automatically resizes all components to fill the size.
 */
public class FillLayeredPane extends JLayeredPane
{
	@Override
	public void doLayout()
	{
		Component[] children = getComponents();
		int count = getComponentCount();
		
		// Every child gets the full pane bounds, so all children stack over each other whatever
		// their layer or preferred size.
		for (int index = 0; index < count; index++)
		{
			children[index].setBounds(0, 0, getWidth(), getHeight());
		}
	}
}
