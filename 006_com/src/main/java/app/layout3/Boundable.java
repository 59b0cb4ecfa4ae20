/*
 * Contract for objects that report an integer bounding rectangle and paint themselves.
 */
package app.layout3;

import java.awt.Graphics2D;
import java.awt.Rectangle;

public interface Boundable {
	Rectangle getBounds();

	void paint(Graphics2D g);
}
