package com.welneria.framework.gui;

import com.jidesoft.combobox.ColorExComboBox;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JLabel;

/**
 * Subclass of {@link ColorExComboBox} which paints its own color icon, with a
 * checkerboard pattern behind the color.
 */
public class ColorComboBox extends ColorExComboBox {

	@Override
	public void customizeRendererComponent(Component c, Object nestedValue, int nestedIndex,
			boolean nestedIsSelected, boolean nestedCellHasFocus) {
		// Sampled before the super call, so if the icon was null on entry it is replaced by a
		// ColorSwatchIcon, whatever super assigned.
		boolean createdColorIcon = _colorIcon == null;
		super.customizeRendererComponent(c, nestedValue, nestedIndex, nestedIsSelected, nestedCellHasFocus);
		if (c instanceof JLabel) {
			if (createdColorIcon) {
				_colorIcon = new ColorSwatchIcon();
			}
			// Non-Color values clear the swatch, so only the background and outline are painted.
			if (nestedValue instanceof Color c2) {
				_colorIcon.setColor(c2);
			} else {
				_colorIcon.setColor(null);
			}
			if (isColorIconVisible()) {
				((JLabel) c).setIcon(_colorIcon);
			} else {
				((JLabel) c).setIcon(null);
			}
			((JLabel) c).setIconTextGap(10);
			if (!isColorValueVisible()) {
				((JLabel) c).setText("");
			}
		}
	}

	/**
	 * Similar to existing {@link ColorIcon} class in {@link ColorExComboBox}, but the swatch
	 * fits within the provided bounding box with a border of 1 or 2 px
	 */
	public class ColorSwatchIcon extends ColorExComboBox.ColorIcon {
		/**
		 * Raised to 2 in paintIcon once height exceeds 18, and never reset to 1.
		 */
		private int borderWidth = 1;
		private Color color;

		public ColorSwatchIcon() {
			// Side effect: creating a swatch makes the combo box non-opaque.
			ColorComboBox.this.setOpaque(false);
		}

		public Color getColor() {
			return color;
		}

		@Override
		public void setColor(Color color) {
			this.color = color;
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			// use component height unless color value is visible
			int height = isColorValueVisible() ? getIconHeight() : c.getHeight();
			// go 1 px larger if height is above 18 px
			if (height > 18) {
				// this will give 2 px margin all around
				borderWidth = 2;
			}
			// The border width update above happens even when the icon is hidden.
			if (!isColorIconVisible()) {
				return;// not visible
			}
			int width = isColorValueVisible() ? getIconWidth() : c.getWidth();
			// Inset by borderWidth on all sides, and one more row is dropped when the combo height
			// minus height is even. Both at 24 with border 2 give 24 − 4 − 1 = 19. Java's % keeps
			// the sign, so when height exceeds the combo height by an even amount, a row is added
			// instead.
			Rectangle r = new Rectangle(x + borderWidth, y + borderWidth, width - borderWidth * 2,
					height - borderWidth * 2 - (ColorComboBox.this.getHeight() - height + 1) % 2);

			// paint the icon background
			if (isCrossBackGroundStyle()) {
				// cross
				g.drawLine(r.x, r.y, r.x + r.width, r.y + r.height);
				g.drawLine(r.x, r.y + r.height, r.x + r.width, r.y);
			} else {
				// checker board
				g.setColor(new Color(204, 204, 204));
				// Inclusive right and bottom edges, matching the pixels the final drawRect covers.
				int x1 = r.x + r.width;
				int y1 = r.y + r.height;
				int checkerWidth = 4;
				int checkerHeight = 4;
				boolean paintNow = false;
				// Starts 1 px inside the outline. Alternate rows shift by one checker and columns
				// step 8 px, giving alternating 4 px squares, and min clips the last ones at the
				// edge.
				for (int row = r.y + 1; row <= y1; row += checkerHeight) {
					int checkerX = paintNow ? (r.x + 1) : (r.x + 1 + checkerWidth);
					paintNow = !paintNow;
					for (int checkerCol = checkerX; checkerCol <= x1; checkerCol += checkerWidth + checkerWidth) {
						g.fillRect(checkerCol, row, Math.min(checkerWidth, x1 - checkerCol + 1),
								Math.min(checkerHeight, y1 - row + 1));
					}
				}
			}

			// Painted over the pattern, so translucent colors let the checkerboard show through.
			if (getColor() != null) {
				g.setColor(getColor());
				g.fillRect(r.x, r.y, r.width, r.height);
			}
			g.setColor(Color.gray);
			g.drawRect(r.x, r.y, r.width, r.height);
		}

	}

}
