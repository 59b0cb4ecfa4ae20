/*
 * Paints a preview box as a Swing icon: a filled, outlined rectangle of the inherited size, and
 * inside it a second one shrunk by the insets. A null fill or border color skips that fill or
 * outline. paintHighlight applies the stroke and paints at the inherited x and y without a
 * component.
 */
package app.sort;

import app.geom.Bounds;
import app.layout3.AnchorType;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;

import javax.swing.Icon;

class PreviewRectangle extends AbstractRectangle
		implements Icon {
	private Stroke stroke;
	private Color borderColor;
	private Color fillColor;
	private Bounds insets;
	
	public PreviewRectangle() {
		insets = new Bounds(0, 0, 0, 0);
		stroke = AnchorType.SOLID_1;
		borderColor = new Color(0, 128, 0);
		fillColor = new Color(0, 196, 0, 64);
	}
	
	public void paintHighlight(Graphics2D g) {
		if (stroke != null) {
			g.setStroke(stroke);
    }
		
		paintIcon(null, g, (int)x, (int)y);
	}
	
	public void paintIcon(Component c, Graphics g, 
			int x, int y) {
		// With a component, the box is centered in the component's width minus 2; width 102 and
		// icon width 40 give an offset of 30. Without a component, or when the box is as wide or
		// wider, the offset is 0.
		int hdelta = 0;
		if (c != null) {
			hdelta = (c.getWidth() - 2);
		}
		
		if (hdelta > getIconWidth()) {
			hdelta = (hdelta - getIconWidth()) / 2;
		}
		else {
			hdelta = 0;
		}
		
		if (fillColor != null) {
			g.setColor(fillColor);
			g.fillRect(x + hdelta, y,
					(int)width, (int)height);
		}
		if (borderColor != null) {
			g.setColor(borderColor);
			g.drawRect(x + hdelta, y,
					(int)width, (int)height);
		}
		
		if (insets != null) {
			// The inner box is drawn only when the insets leave positive room both ways; height 20
			// with top 8 and bottom 12 skips it.
			if ((insets.top + insets.bottom < height)
					&& (insets.left + insets.right < width)) {
				if (fillColor != null) {
					g.setColor(fillColor);
					g.fillRect((int)(x + hdelta + insets.left), 
							(int)(y + insets.top), 
							(int)(width - insets.left - insets.right),
							(int)(height - insets.top - insets.bottom));
				}
				if (borderColor != null) {
					g.setColor(borderColor);
					g.drawRect((int)(x + hdelta + insets.left), 
							(int)(y + insets.top), 
							(int)(width - insets.left - insets.right),
							(int)(height - insets.top - insets.bottom));
				}
			}
		}
	}
	
	public int getIconWidth() {
		return (int)width;
	}
	
	public int getIconHeight() {
		return (int)height;
	}
	
	public Stroke getStroke () {
		return stroke;
	}

	public void setStroke (Stroke stroke) {
		this.stroke = stroke;
	}

	public Color getBorderColor () {
		return borderColor;
	}

	public void setBorderColor (Color borderColor) {
		this.borderColor = borderColor;
	}

	public Color getFillColor () {
		return fillColor;
	}

	public void setFillColor (Color fillColor) {
		this.fillColor = fillColor;
	}
	
	public Bounds getInsets () {
		return insets;
	}

	public void setInsets (Bounds insets) {
		this.insets = insets;
	}
}
