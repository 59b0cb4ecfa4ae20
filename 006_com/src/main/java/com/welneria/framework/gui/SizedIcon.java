package com.welneria.framework.gui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * Empty icon with a given size. Serves as a prototype for fixing ComboBox layouts.
 *
 */
public class SizedIcon implements Icon {
	/**
	 * Dimensions can be changed later through the setters. Nothing is ever painted.
	 */
	private int width;
	private int height;
	
	public SizedIcon(int width, int height) {
		this.width = width;
		this.height = height;
	}
	
	@Override
	public int getIconHeight() {
		return height;
	}

	@Override
	public int getIconWidth() {
		return width;
	}

	@Override
	public void paintIcon(Component component, Graphics graphics, int x, int y) {
	}

	public void setWidth(int width) {
		this.width = width;
	}
	
	public void setHeight(int height) {
		this.height = height;
	}
}
