package app.filter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
Icon which paints a small rectangle of a default or specified size,
filled with its color, or an 'x' when it has no color.
*/
final class ColorSwatchIcon implements Icon {
	private Color color;
	private final int height;
	private final int width;

	/**
	Constructs an icon having a default width and height with
	the specified color.
	@param color the fill color, or null
	*/
	ColorSwatchIcon(Color color) {
		// The default size is 10 by 10 pixels.
		this(10, 10, color);
	}
	
	/**
	Constructs an icon with the specified width and height having
	the specified color.
	@param width the icon width in pixels
	@param height the icon height in pixels
	@param color the fill color, or null
	*/
	ColorSwatchIcon(int width, int height, Color color) {
		this.width = width;
		this.height = height;
		setColor (color);
	}

	public int getIconHeight(){
		return this.height;
	}
	
	public int getIconWidth(){
		return this.width;
	}

	/**
	 Fills the inside of this icon with its color and draws a border
	 around it.
	 <p>
	 If this icon does not have a color, the inside is filled with the
	 component's background and an 'x' is drawn instead.
	*/
	public void paintIcon(Component c, Graphics g, int x, int y){
		if (this.color != null) {
			// The white underfill makes a translucent color blend over white rather than over
			// whatever was drawn beneath.
			g.setColor (Color.WHITE);
			// The fill starts one pixel in so the border drawn afterwards frames it.
			g.fillRect(x+1, y+1, this.width-1, this.height-1);
			g.setColor (this.color);
			g.fillRect(x+1, y+1, this.width-1, this.height-1);
			
			g.setColor(c.getForeground());
			// drawRect covers width + 1 by height + 1 pixels, starting at x, y.
			g.drawRect(x, y, this.width, this.height);
		}
		else {
			// Without a color, the inside takes the component's background and a cross marks it
			// empty.
			g.setColor(c.getBackground());
			g.fillRect(x+1, y+1, this.width-1, this.height-1);

			// draw an "x"
			g.setColor(c.getForeground ().brighter ());
			g.drawLine(x+1, y+1, x+this.width-1, y+this.height-1);
			g.drawLine(x+this.width-1, y+1, x+1, y+this.height-1);
			
			g.setColor(c.getForeground());
			g.drawRect(x, y, this.width, this.height);
		}
	}

	/**
	 Returns the fill color of this icon.
	 @return Color the color of this icon, or null if it has none
	 @see #setColor
	*/
	public Color getColor(){
		return this.color;
	}

	/**
	 Assigns the fill color of this icon.
	 @param color the fill color, or null for none
	*/
	public void setColor(Color color){
		// Null is allowed and means no color; the icon then paints a cross.
		this.color = color;
	}
	
	public String toString() {
		// The text form comes from ColorModelState, with null allowed as the color.
		return ColorModelState.toText(getColor(), true);
	}
}
