/*
 * A shape that paints nothing and reports bounds of negative width and height.
 */
package app.layout3;

import java.awt.Graphics2D;
import java.awt.Rectangle;

class NullShape implements Boundable {
	public void paint(Graphics2D g) {
	}

	public Rectangle getBounds() {
		return new Rectangle(0,0,-1,-1);
	}
}
