/*
 * Composite Figure that keeps its children in insertion order; getBounds starts from the first
 * child's bounds and unions in every later child's bounds, and draw paints the children in the
 * order they were added, so later figures paint over earlier ones.
 */
package com.welneria.obf.diagram;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import com.welneria.obf.graph.geom.RectUtil;

public class DrawableGroup implements Figure {

	private List children;

	public DrawableGroup() {
		children = new ArrayList(5);
	}

	public void add(Figure drawable) {
		children.add(drawable);
	}

	public boolean remove(Figure drawable) {
		return children.remove(drawable);
	}

	@Override
	public Rectangle getBounds() {
		if (children.size() == 0) {
			// An empty group reports negative width and height, which java.awt.Rectangle treats as
			// empty.
			return new Rectangle(0, 0, -1, -1);
		}
		Rectangle b = ((Figure) children.get(0)).getBounds();
		Rectangle tb;
		for (int i = 1; i < children.size(); i++) {
			tb = ((Figure) children.get(i)).getBounds();
			RectUtil.union(b, tb, b);
		}
		return b;
	}

	@Override
	public void draw(Graphics2D g) {
		for (int i = 0; i < children.size(); i++) {
			((Figure) children.get(i)).draw(g);
		}
	}
}
