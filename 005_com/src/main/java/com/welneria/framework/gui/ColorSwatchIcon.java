/*
 * Paints a small rectangular colour swatch in one of three forms: a single filled bar with an
 * outline, a striped hatch of that colour, or a stack of progressively shorter bars for several
 * colours. A single colour and a colour array are alternatives: setColors clears the single
 * colour, and paintIcon checks the single colour first. The bounds rectangle is shared, so
 * paintOutline always draws around whatever rectangle was last set. getBaseName turns the hex RGB
 * values and the border and hatch flags into a name string.
 */
package com.welneria.framework.gui;

import com.install4j.runtime.beans.LazyUiManagerColor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class ColorSwatchIcon extends ExportableIcon {

	public static final Color labelForeground = new LazyUiManagerColor("Label.foreground");

	public static final String preventPureStrokeKey = "preventPureStroke";

	private static final int defaultWidth = 16, defaultHeight = 6;

	/**
	 * The outline is thinner than one pixel, so with antialiasing on it draws as a faint edge.
	 */
	private static final BasicStroke outlineStroke = new BasicStroke(0.7f);

	private Color color;
	private Color[] colors;
	private Color borderColor;

	/**
	 * Uses a width of 20 instead of the default 16.
	 */
	public static Icon createIcon(Color color) {
		ColorSwatchIcon swatch = new ColorSwatchIcon(color);
		swatch.setWidth(20);
		return swatch;
	}

	/**
	 * Defaults give a 16 by 6 swatch.
	 */
	private int width = defaultWidth, height = defaultHeight;
	private Rectangle2D bounds = new Rectangle2D.Double();
	private boolean hatched = false;

	public ColorSwatchIcon(Color color, Color borderColor) {
		this.color = color;
		this.borderColor = borderColor;
	}

	public ColorSwatchIcon(Color color) {
		this(color, null);
	}

	public void setBorderColor(Color borderColor) {
		this.borderColor = borderColor;
	}

	public Color renderImage() {
		return color;
	}

	public Color[] getColors() {
		return colors;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	/**
	 * Nulling the single colour makes paintIcon and getBaseName take the multi-colour branch.
	 */
	public void setColors(Color[] colors) {
		this.colors = colors;
		color = null;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	@Override
	public int getIconWidth() {
		return width;
	}

	@Override
	public int getIconHeight() {
		return height;
	}

	public void setHatched(boolean hatched) {
		this.hatched = hatched;
	}

	/**
	 * Example: opaque red with no border and no hatch gives "ffff0000". Two colours give each hex
	 * value followed by an underscore. A border adds "_b" plus its hex value, and hatching adds
	 * "_d".
	 */
	@Override
	protected String getBaseName() {
		StringBuilder builder = new StringBuilder();
		if (color != null) {
			builder.append(Integer.toHexString(color.getRGB()));
		} else {
			for (Color swatchColor : colors) {
				builder.append(Integer.toHexString(swatchColor.getRGB()));
				builder.append('_');
			}
		}
		if (borderColor != null) {
			builder.append("_b");
			builder.append(Integer.toHexString(borderColor.getRGB()));
		}
		if (hatched) {
			builder.append("_d");
		}
		return builder.toString();
	}

	@Override
	public void paintIcon(Component component, Graphics graphics, int x, int y) {
		Graphics2D g2 = (Graphics2D) graphics;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// Pure stroke control is only used when the display scale is fractional, such as 1.5. A
		// component can opt out by setting the preventPureStroke client property to TRUE.
		if (GraphicsUtils.getScaleFactor(g2) % 1 != 0 && !Boolean.TRUE.equals(((JComponent)component).getClientProperty(preventPureStrokeKey))) {
			g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
		}
		// The caller's colour is saved and restored at the end, because the bars change it.
		Color previousColor = g2.getColor();

		if (color != null) {
			if (hatched) {
				paintHatch(g2, x, y);
			} else {
				paintBar(color, 1, g2, x, y, true);
			}
		} else if (colors != null) {
			// Bars are drawn from widest to narrowest, so each later bar paints over the left part
			// of the ones before it. Example: three colours at width 16 give widths of 16, about
			// 10.7 and about 5.3.
			for (int index = 0; index < colors.length; index++) {
				paintBar(colors[index], 1f * (colors.length - index) / colors.length, g2, x, y, false);
			}
			// In multi-colour mode there is only one outline, drawn around the full swatch, and
			// only when a border colour is set.
			if (borderColor != null) {
				bounds.setRect(x, y, width, height);
				paintOutline(g2, borderColor);
			}
		}

		g2.setColor(previousColor);
	}

	/**
	 * The icon is filled in steps of 2 pixels, each step drawing two one-pixel columns. Every
	 * other step uses the swatch colour and the rest use the control background. Example: at width
	 * 16, the colour columns start at offsets 0, 4, 8 and 12.
	 */
	private void paintHatch(Graphics graphics, int x, int y) {
		for (int offset = 0; offset < getIconWidth(); offset += 2) {
			if ((offset % 4) == 0) {
				graphics.setColor(color);
			} else {
				graphics.setColor(SwingUtils.getControlBackgroundColor());
			}
			graphics.drawLine(x + offset, y, x + offset, y + height - 1);
			graphics.drawLine(x + offset + 1, y, x + offset + 1, y + height - 1);
		}
	}

	private void paintBar(Color color, float scale, Graphics2D g2, int x, int y, boolean outline) {
		bounds.setRect(x, y, scale * width, height);
		g2.setColor(color);
		g2.fill(bounds);
		if (outline) {
			// With no border colour, the outline takes the fill colour.
			paintOutline(g2, borderColor == null ? color : borderColor);
		}
	}

	private void paintOutline(Graphics2D g2, Color color) {
		// The caller's stroke is restored after the outline is drawn.
		Stroke s = g2.getStroke();
		g2.setStroke(outlineStroke);
		g2.setColor(color);
		g2.draw(bounds);
		g2.setStroke(s);
	}

	/**
	 * The label is 4 pixels larger than its content in each direction. Its minimum and maximum
	 * sizes equal its preferred size, so layouts cannot stretch or squeeze it.
	 */
	public JLabel createLabel() {
		return new JLabel(this) {
			@Override
			public Dimension getPreferredSize() {
				Dimension d = super.getPreferredSize();
				d.width += 4;
				d.height += 4;
				return d;
			}

			@Override
			public Dimension getMinimumSize() {
				return getPreferredSize();
			}

			@Override
			public Dimension getMaximumSize() {
				return getPreferredSize();
			}
		};
	}
}
