/*
 * Colour combo box whose renderer shows each value with a ColorSwatchIcon: a swatch drawn over a
 * checkerboard, or over a cross in cross background style, filled with the colour and outlined in
 * grey. customizeRendererComponent gives the shared icon the colour of each rendered value, or
 * null for any non-Color value. It also shows or hides the icon and the text according to the base
 * class's visibility flags.
 */
package com.welneria.framework.gui;

import com.jidesoft.combobox.ColorExComboBox;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JLabel;

@SuppressWarnings("serial")
public class ColorComboBox extends ColorExComboBox {
	
	@Override
	public void customizeRendererComponent(Component component, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		// Taken before the super call; if no icon existed then, a ColorSwatchIcon replaces
		// whatever icon is present afterwards.
		boolean needNewIcon = _colorIcon == null;
		super.customizeRendererComponent(component, value, index, isSelected, cellHasFocus);
		if (component instanceof JLabel) {
			if (needNewIcon) {
				_colorIcon = new ColorSwatchIcon();
			}
			if (value instanceof Color) {
				_colorIcon.setColor((Color) value);
			}
			else {
				// set value to null. used by ColorSwatchIcon.
				_colorIcon.setColor(null);
			}
			if (isColorIconVisible()) {
				((JLabel) component).setIcon(_colorIcon);
			}
			else {
				((JLabel) component).setIcon(null);
			}

			((JLabel) component).setIconTextGap(10);

			if (!isColorValueVisible()) {
				((JLabel) component).setText("");
			}
		}
	}

	
	/**
	 * A color icon.
	 */
	public class ColorSwatchIcon extends ColorIcon {
		private int borderWidth;
		private Color _color;
		
		public ColorSwatchIcon() {
			super();
			borderWidth = 1;
			ColorComboBox.this.setOpaque(false);
		}
		
		public Color getColor() {
			return _color;
		}
		
		@Override
		public void setColor(Color c) {
			_color = c;
		}
		
		public void paintIcon(Component component, Graphics g, int x, int y) {
			// With the value text hidden, the swatch spans the whole renderer component.
			int height = ColorComboBox.this.isColorValueVisible() ? getIconHeight() : component.getHeight();
			// Once raised to 2, the border width stays 2 for this icon.
			if (height > 18) { // if larger than text height. 
				borderWidth = 2;
			}

			if (ColorComboBox.this.isColorIconVisible()) {
				int width = ColorComboBox.this.isColorValueVisible() ? getIconWidth()
						: component.getWidth();
				
				Rectangle r = new Rectangle(x + borderWidth, y + borderWidth,
						width - 2 * borderWidth, height - 2 * borderWidth - (ColorComboBox.this.getHeight() - height + 1) % 2);
				if (ColorComboBox.this.isCrossBackGroundStyle()) {
					g.drawLine(r.x, r.y, r.x + r.width, r.y + r.height);
					g.drawLine(r.x, r.y + r.height, r.x + r.width, r.y);
				}
				else {
					// checkerboard background with 4x4 cells
					g.setColor(new Color(0xcc, 0xcc, 0xcc));
					int xend = r.x + r.width;
					int yend = r.y + r.height;
					int cx = 4;
					int cy = 4;
					boolean altRow = false;
					// Rows alternate their start, r.x + 5 then r.x + 1, and cells repeat every 8
					// pixels, so 4-pixel squares form a checkerboard; edge cells are clipped by
					// the Math.min sizes.
					for (int yp = r.y + 1; yp <= yend; yp += cy) {
						int xp = !altRow ? r.x + 1 + cx : r.x + 1;
						altRow = !altRow;
						for (; xp <= xend; xp += cx + cx)
							g.fillRect(xp, yp, Math.min(cx, xend - xp + 1), Math.min(cy, yend - yp + 1));
					}
				}

				// A null colour leaves the checkerboard uncovered.
				if (getColor() != null) {
					g.setColor(getColor());
					g.fillRect(r.x, r.y, r.width, r.height);
				}

				g.setColor(Color.gray);
				g.drawRect(r.x, r.y, r.width, r.height);
			}
		}		
	}
}
