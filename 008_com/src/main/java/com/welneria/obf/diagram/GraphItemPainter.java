/*
 * Paints the items of a GraphView in two passes, primary and secondary, and each pass draws only
 * what its own SegmentIteratorSource yields. Both passes run through paintItems. It fixes the
 * visible area, walks the pass's provider, looks up each item's realizer in the view, drops those
 * outside the area, and hands the rest to a strategy. The strategy supplies the provider and
 * routes Edge and Node2 items to protected hooks, so a subclass can change the drawing or the
 * visibility tests without touching the loop.
 */
package com.welneria.obf.diagram;

import com.welneria.obf.graph.base.Edge;
import com.welneria.obf.graph.base.Node2;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;

public class GraphItemPainter implements Painter {
	
	private SegmentIteratorSource primaryProvider;
	private SegmentIteratorSource secondaryProvider;
	
	public GraphItemPainter() {
		// Each pass gets its own fresh CachedIterable.
		this(new CachedIterable(), new CachedIterable());
	}
	
	/**
	 * Unlike the setters, this constructor accepts null, and a null provider throws
	 * NullPointerException only when its pass first runs.
	 */
	public GraphItemPainter(SegmentIteratorSource primary, SegmentIteratorSource secondary) {
		this.primaryProvider = primary;
		this.secondaryProvider = secondary;
	}

	/**
	 * @return the primaryProvider
	 */
	public SegmentIteratorSource getPrimaryProvider() {
		return primaryProvider;
	}

	/**
	 * @param primaryProvider the primaryProvider to set
	 */
	public void setPrimaryProvider(SegmentIteratorSource primaryProvider) {
		if (primaryProvider == null) {
			throw new IllegalArgumentException("null");
		}
		this.primaryProvider = primaryProvider;
	}

	/**
	 * @return the secondaryProvider
	 */
	public SegmentIteratorSource getSecondaryProvider() {
		return secondaryProvider;
	}

	/**
	 * @param secondaryProvider the secondaryProvider to set
	 */
	public void setSecondaryProvider(SegmentIteratorSource secondaryProvider) {
		if (secondaryProvider == null) {
			throw new IllegalArgumentException("null");
		}
		this.secondaryProvider = secondaryProvider;
	}

	/**
	 * A new strategy is built on each call. It reads the provider only when the loop starts, so a
	 * provider set in between takes effect on the next paint.
	 */
	public void paintPrimary(final Graphics2D gfx, final GraphView graphView) {
		paintItems(gfx, graphView, new PrimaryPaintStrategy());
	}

	public void paintSecondary(Graphics2D gfx, GraphView graphView) {
		paintItems(gfx, graphView, new SecondaryPaintStrategy());
	}

	private void paintItems(final Graphics2D gfx, final GraphView graphView, 
			final PaintStrategy strategy) {
		// A Graphics2D without a clip returns null here, and the whole graph bounds then serve as
		// the visible area.
		Rectangle clip = gfx.getClipBounds();
		if (clip == null) {
			clip = graphView.getGraphBounds();
		}
		// The iterator may yield objects of any type. Only Edge and Node2 are drawn.
		Iterator<?> items = strategy.getProvider().iteratePositions(graphView, 3);
		while (items.hasNext()) {
			Object element = items.next();
			if (element instanceof Edge) {
				Edge e = (Edge)element;
				AbstractEdge er = graphView.getEdgeRealizer(e);
				// Edge items use the AbstractEdge realizer with isNodeVisible and
				// strategy.paintNode.
				if (!isNodeVisible(er, clip)) {
					continue;
				}
				strategy.paintNode(gfx, er);
				continue;
			}
			// Any object that is neither Edge nor Node2 is skipped.
			if (!(element instanceof Node2)) {
				continue;
			}
			Node2 n = (Node2)element;
			NodeRealizer r = graphView.getRealizer(n);
			if (!isEdgeVisible(r, clip)) {
				continue;
			}
			strategy.paintEdge(gfx, r);
		}
	}
	
	protected void paintPrimaryNode(Graphics2D gfx, AbstractEdge node) {
		node.paintPrimary(gfx);
	}
	
	protected void paintPrimaryEdge(Graphics2D gfx, NodeRealizer edge) {
		edge.paint(gfx);
	}
	
	protected void paintSecondaryNode(Graphics2D gfx, AbstractEdge node) {
		node.paintSecondary(gfx);
	}
	
	protected void paintSecondaryEdge(Graphics2D gfx, NodeRealizer edge) {
		edge.paintHandles(gfx);
	}

	protected boolean isEdgeVisible(final NodeRealizer edge, final Rectangle2D bounds) {
		// This rectangle is a shared scratch object that the next user overwrites, so the result
		// must not be kept. Setting width and height to -1 marks it empty first, so if getBounds
		// leaves it unchanged, intersects returns false.
		final Rectangle2D.Double edgeBounds = Scratch.getInstance().rect1;
		edgeBounds.width = edgeBounds.height = -1d;
		edge.getBounds(edgeBounds);
		return edgeBounds.intersects(bounds.getX(), bounds.getY(), 
				bounds.getWidth(), bounds.getHeight());
	}
	
	protected boolean isNodeVisible(AbstractEdge node, Rectangle2D bounds) {
		return node.intersects(bounds);
	}

	private interface PaintStrategy {
		SegmentIteratorSource getProvider();
		void paintNode(Graphics2D gfx, AbstractEdge node);
		void paintEdge(Graphics2D gfx, NodeRealizer edge);
	}

	private final class PrimaryPaintStrategy implements PaintStrategy {
		public SegmentIteratorSource getProvider() {
			return GraphItemPainter.this.getPrimaryProvider();
		}

		public void paintNode(Graphics2D gfx, AbstractEdge node) {
			paintPrimaryNode(gfx, node);
		}

		public void paintEdge(Graphics2D gfx, NodeRealizer edge) {
			paintPrimaryEdge(gfx, edge);
		}
	}

	private final class SecondaryPaintStrategy implements
			PaintStrategy {
		public SegmentIteratorSource getProvider() {
			return GraphItemPainter.this.getSecondaryProvider();
		}

		public void paintNode(Graphics2D gfx, AbstractEdge node) {
			paintSecondaryNode(gfx, node);
		}

		public void paintEdge(Graphics2D gfx, NodeRealizer edge) {
			paintSecondaryEdge(gfx, edge);
		}
	}

}
