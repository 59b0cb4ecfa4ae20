/*
 * A composite Boundable that paints its children in the order they were added and reports the
 * union of their bounds.
 */
package app.layout3;

import app.geom.Angles;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

public class DrawableGroup implements Boundable
{
	private List drawables = new ArrayList(5);
	
	public void addDrawable(Boundable bd) {
		drawables.add(bd);
	}
	
	public boolean removeDrawable(Boundable bd) {
		return drawables.remove(bd);
	}
	
	public void paint(Graphics2D g)
	{
		boolean debug = DiagramNode.debugFlag;
		for (int i = 0; i < drawables.size(); i++) {
			((Boundable)drawables.get(i)).paint(g);
			if (debug) break;
		}
	}
	
	public Rectangle getBounds()
	{
		boolean debug = DiagramNode.debugFlag;
		// An empty group reports a negative-size rectangle, meaning no area.
		if (drawables.size() == 0)
			return new Rectangle(0, 0, -1, -1);
		Rectangle bd, ret;
		// Starts from the first child's bounds and unions each later child into the same
		// rectangle.
		ret = ((Boundable)drawables.get(0)).getBounds();
		for (int i = 1; i < drawables.size(); i++) {
			if (debug) return ret;
			bd = ((Boundable)drawables.get(i)).getBounds();
			Angles.union(ret, bd, ret);
			if (debug) break;
		}
		return ret;
	}
}
