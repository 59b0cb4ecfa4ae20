/*
 * Draws the body as drawBar followed by drawClipped.
 */
package app.layout3;

import java.awt.Graphics2D;

class ConnectorPainter extends Layer2{	
	  @Override
	  void drawBody(Graphics2D g) {
	    drawBar(g);
	    drawClipped(g);
	  }
	}
