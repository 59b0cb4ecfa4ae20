/*
 * Horizontal bar icon whose width is the absolute value from getValue. It is painted in one of two
 * colors chosen by sign, with an allocation-colored segment at its right end. Subclasses supply
 * the value and the allocated width, and both paintIcon and the HTML export in writeTo request
 * them again on every call.
 */
package com.zendeno.frontend.calltree.legend;

import com.welneria.framework.gui.ImageIconSource;
import com.welneria.framework.gui.ColorSwatchIcon;
import com.welneria.framework.gui.CompositeIcon;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.image.Exportable;
import com.welneria.framework.image.ExportUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.io.File;
import java.io.PrintWriter;

import javax.swing.Icon;

public abstract class SizeBarIcon implements Exportable, Icon {

	protected static final int SCALE = 50;

	protected static final int BAR_HEIGHT = 16;
	
	/**
	 * Colors pass through createLightOrDarkColor; the same three are exported as named color
	 * images.
	 */
	private static final Color NEGATIVE_COLOR = SwingUtils.createLightOrDarkColor(new Color(153, 0, 0));
	private static final Color POSITIVE_COLOR = SwingUtils.createLightOrDarkColor(new Color(0, 153, 0));
	private static final Color ALLOCATION_COLOR = SwingUtils.createLightOrDarkColor(new Color(255, 51, 0));
	/**
	 * Bars are 7 pixels thick inside the 16 pixel icon height, so paintBars offsets them by (16 -
	 * 7) / 2 = 4 pixels.
	 */
	private static final int BAR_THICKNESS = 7;
	public static final Icon NEGATIVE_ICON = ColorSwatchIcon.createIcon(NEGATIVE_COLOR);
	public static final Icon ALLOCATION_ICON = ColorSwatchIcon.createIcon(ALLOCATION_COLOR);
	public static final Icon POSITIVE_ICON = ColorSwatchIcon.createIcon(POSITIVE_COLOR);

	private static final int ICON_PADDING = 2;

	@Override
	public int getIconHeight() {
		return BAR_HEIGHT;
	}

	@Override
	public int getIconWidth() {
		// Width follows the magnitude of the value, so -30 and 30 both give 30 pixels.
		return Math.abs(getValue());
	}

	public abstract int getValue();

	protected abstract int getAllocatedWidth(int value);

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		paintBars(g, x, y);
	}

	protected void paintBars(Graphics g, int x, int y) {
		if (g == null) {
			return;
		}
		int iconX = x;
		int iconY = y + (BAR_HEIGHT - BAR_THICKNESS) / 2;

		int value = getValue();
		int allocatedWidth = getAllocatedWidth(value);
		// The caller's color is saved here and restored at the end.
		Color oldColor = g.getColor();
		// Positive values use NEGATIVE_COLOR, and zero or negative values use POSITIVE_COLOR; the
		// allocated part is then painted over the bar's right end. Example: value 30 with
		// allocated width 10 fills 30 pixels, then recolors the last 10 starting at x + 20.
		g.setColor(value > 0 ? NEGATIVE_COLOR : POSITIVE_COLOR);
		int w = Math.abs(value);
		g.fillRect(iconX, iconY, w, BAR_THICKNESS);
		g.setColor(ALLOCATION_COLOR);
		g.fillRect(iconX + w - allocatedWidth, iconY, allocatedWidth, BAR_THICKNESS);
		g.setColor(oldColor);
	}

	@Override
	public void writeTo(PrintWriter out, File dir) {
		int value = getValue();
		int allocatedWidth = getAllocatedWidth(value);
		// The export writes the part before the allocation and then the allocation. Value 30 with
		// 10 allocated gives a 20 pixel NEGATIVE_COLOR image plus a 10 pixel allocation image; a
		// quantity of 0 writes only the allocation image.
		int quantity = value - allocatedWidth;
		if (quantity > 0) {
			ExportUtils.writeImageTag(out, ExportUtils.toImageName(NEGATIVE_COLOR, dir),
					quantity, BAR_THICKNESS, false, null,  ICON_PADDING);
		}
		else if (quantity < 0) {
			ExportUtils.writeImageTag(out, ExportUtils.toImageName(POSITIVE_COLOR, dir),
					-quantity, BAR_THICKNESS, false, null, ICON_PADDING );
		}

		ExportUtils.writeImageTag(out, ExportUtils.toImageName(ALLOCATION_COLOR, dir),
				allocatedWidth, BAR_THICKNESS, true, null, ICON_PADDING);
	}

	protected void writeIconTo(Icon icon, PrintWriter out, File dir) {
		// Composite icons export themselves. Any other icon must be an ImageIconSource or the cast
		// throws ClassCastException; its named image is copied into dir and written at full bar
		// height with baseline alignment.
		if (icon instanceof CompositeIcon) {
			((CompositeIcon) icon).writeTo(out, dir);
		}
		else {
			String imgName = ((ImageIconSource) icon).getName();
			ExportUtils.copyImage(imgName, dir);
			ExportUtils.writeImageTag(out, imgName, icon.getIconWidth(), BAR_HEIGHT, true, "baseline"); //$NON-NLS-1$
		}
	}
}
