/*
 * Icon that paints nothing but takes up the given width and height. The setters can change both
 * later, and getIconWidth and getIconHeight report the current values.
 */
package com.welneria.framework.gui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

public class BlankIcon implements Icon {
	private int width;
	private int height;
	
	public BlankIcon(int width, int height) {
		this.width = width;
		this.height = height;
	}
	
	public int getIconHeight() {
		return height;
	}

	public int getIconWidth() {
		return width;
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
	}
	
	public void setWidth(int width) {
		this.width = width;
	}
	
	public void setHeight(int height) {
		this.height = height;
	}

}
