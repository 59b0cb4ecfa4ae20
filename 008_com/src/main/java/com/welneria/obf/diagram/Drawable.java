/*
 * Something that paints itself onto a Graphics2D and reports its bounding Rectangle.
 */
package com.welneria.obf.diagram;

import java.awt.Graphics2D;
import java.awt.Rectangle;

public interface Drawable {

	public void draw(Graphics2D gfx);
	public Rectangle getBounds();

}
