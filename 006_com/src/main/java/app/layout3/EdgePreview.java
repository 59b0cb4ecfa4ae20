/*
 * A temporary graph painted as a canvas overlay, drawing the edge and then its node with state.
 */
package app.layout3;

import java.awt.Graphics2D;
import java.awt.Rectangle;

class EdgePreview extends Graph implements Boundable
{
	public void paint(Graphics2D g)
	{
		getEdgeRealizer(getEdge()).paint(g);
		getNodeRealizer(getNode()).paintWithState(g);
	}
	
	public Rectangle getBounds()
	{
		return computeBounds();
	}
}
