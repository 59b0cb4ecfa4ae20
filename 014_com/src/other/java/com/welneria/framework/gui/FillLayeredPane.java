/*
 * Lays out each child over the pane's full area, so every layer covers the same rectangle.
 */
package com.welneria.framework.gui;

import java.awt.Component;

import javax.swing.JLayeredPane;

public class FillLayeredPane extends JLayeredPane {
	
	public void doLayout() {
		Component[] components = getComponents();
		int len = getComponentCount();
		for(int i = 0; i < len; i++) {
			components[i].setBounds(0, 0, getWidth(), getHeight());
		}
	}
}
