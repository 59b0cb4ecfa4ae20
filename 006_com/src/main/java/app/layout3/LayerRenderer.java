/*
 * Paints a graph's edges and nodes in the order given by a pluggable element source, with two
 * configurable passes. paintPrimary and paintSecondary each wrap the renderer in a pass object
 * that picks the source and the draw hooks. The shared paint loop tests each element against the
 * clip and calls back into the protected draw methods. The primary hooks use paintWithState and
 * the secondary hooks plain paint; subclasses can override the hooks or the intersection tests.
 */
package app.layout3;

import app.linked.Edge;
import app.linked.Node3;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;

public class LayerRenderer implements Accessor {
	private ElementIteratorSource primary;
	private ElementIteratorSource secondary;

	public LayerRenderer() {
		this(new GroupFinder(), new GroupFinder());
	}

	public LayerRenderer(ElementIteratorSource primary, ElementIteratorSource secondary) {
		this.primary = primary;
		this.secondary = secondary;
	}

	public ElementIteratorSource getPrimary() {
		return primary;
	}

	public void setPrimary(ElementIteratorSource value) {
		// Both sources must stay non-null because paint calls getSource().elements on them without
		// checking.
		if (value == null) {
			throw new IllegalArgumentException("null");
		}
		primary = value;
	}

	public ElementIteratorSource getSecondary() {
		return secondary;
	}

	public void setSecondary(ElementIteratorSource value) {
		if (value == null) {
			throw new IllegalArgumentException("null");
		}
		secondary = value;
	}

	public void paintPrimary(Graphics2D g, Graph target) {
		paint(g, target, new PrimaryPass(this, null));
	}

	public void paintSecondary(Graphics2D g, Graph target) {
		paint(g, target, new SecondaryPass(this, null));
	}

	private void paint(Graphics2D g, Graph target, RenderPass pass) {
		final boolean debug = DiagramNode.debugFlag;
		// With no clip set on the graphics, the graph's own bounds become the cull area.
		Rectangle clip = g.getClipBounds();
		if (clip == null) {
			clip = target.getBounds();
		}
		Iterator iterator = pass.getSource().elements(target, 3);
		for (;;) {
			if (!iterator.hasNext()) {
				break;
			}
			Object element = iterator.next();
			// An edge is drawn through the pass's item hook only when its realizer meets the clip.
			if (element instanceof Edge) {
				EdgeRealizer item = target.getEdgeRealizer((Edge) element);
				if (!intersectsItem(item, clip)) {
					continue;
				}
				pass.drawItem(g, item);
				if (!debug) {
					continue;
				}
			}
			// Elements that are neither edges nor nodes are skipped.
			if (!(element instanceof Node3)) {
				continue;
			}
			DiagramNode shape = target.getNodeRealizer((Node3) element);
			if (!intersectsShape(shape, clip)) {
				continue;
			}
			pass.drawShape(g, shape);
			if (debug) {
				break;
			}
		}
	}

	protected void drawPrimaryItem(Graphics2D g, EdgeRealizer item) {
		item.paintWithState(g);
	}

	protected void drawPrimaryShape(Graphics2D g, DiagramNode shape) {
		shape.paintWithState(g);
	}

	protected void drawSecondaryItem(Graphics2D g, EdgeRealizer item) {
		item.paint(g);
	}

	protected void drawSecondaryShape(Graphics2D g, DiagramNode shape) {
		shape.paint(g);
	}

	protected boolean intersectsShape(DiagramNode shape, Rectangle2D area) {
		// The rectangle comes from Scratch.instance() rather than being allocated; its size is
		// reset below before the shape fills it.
		Rectangle2D.Double bounds = Scratch.instance().rect;
		// negative size marks the rectangle as empty before the shape extends it
		bounds.height = -1.0;
		bounds.width = -1.0;
		shape.expandBounds(bounds);
		return bounds.intersects(area.getX(), area.getY(), area.getWidth(), area.getHeight());
	}

	protected boolean intersectsItem(EdgeRealizer item, Rectangle2D area) {
		return item.intersects(area);
	}
}
