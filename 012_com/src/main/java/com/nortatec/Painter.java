package com.nortatec;

import java.awt.Graphics2D;

/**
 * implementers of this interface responsible for painting the view of scroll panel
 */
public interface Painter {
	/**
	 * paints the view; the clip of the graphics marks the area to be painted.
	 * 
	 * @param view view object being painted
	 * @param g graphics object to paint into
	 */
	void paintView(ViewComponent view, Graphics2D g);
}
