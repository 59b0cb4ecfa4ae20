/*
 * Node realizer that draws a box with expand and collapse icons on its left and right sides and
 * keeps an expanded flag for each side. A side that is not expanded always shows expand icons. An
 * expanded side shows collapse icons only when that side can collapse: view mode 2 and edges on
 * that side. GraphMouseHandler checks the same can methods to choose an action when a click lands
 * near a side. Bounds are widened sideways by 16 on each side.
 */
package com.zendeno.frontend.view.graph;

import app.layout3.NodeRealizer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

public class ExpandableNode extends NodeRealizer {
	
	/**
	 * Read only for its mode in the collapse checks; copies share the source node's view.
	 */
	private GraphView view;
	private boolean leftExpanded = false;
	private boolean rightExpanded = false;
	
	public ExpandableNode(GraphView view) {
		this.view = view;
	}
	
	/**
	 * Both expanded flags start false here; they are not copied from the source node.
	 */
	public ExpandableNode(NodeRealizer nr, ExpandableNode from) {
		super(nr);
		view = from.view;
	}
	
	@Override
	public NodeRealizer createCopy(NodeRealizer nr) {
	    return new ExpandableNode(nr, this);
	}
	
	public void setLeftExpanded(boolean newLeftExpanded) {
		leftExpanded = newLeftExpanded;
	}
	
	public void setRightExpanded(boolean newRightExpanded) {
		rightExpanded = newRightExpanded;
	}
	
	/**
	 * Expanding depends only on the flag, not on the view mode or edge count, unlike collapsing.
	 */
	public boolean canExpandRight() {
		return !rightExpanded;
	}
	
	public boolean canExpandLeft() {
		return !leftExpanded;
	}
	
	public boolean canCollapseRight() {
		// Collapsing needs the side to be expanded, view mode 2 and outgoing edges; the left side
		// checks the incoming edges instead.
		return rightExpanded && (view.getMode() == 2) && (getDrawing().outDegree() > 0);
	}
	
	public boolean canCollapseLeft() {
		return leftExpanded && (view.getMode() == 2) && (getDrawing().inDegree() > 0);
	}
	
	@Override
	protected void drawContent(Graphics2D gc) {
		// The node box (fill, then border), then the expand and collapse icons on its sides.
		Color fill = getFillColor();
		if (fill != null) {
			gc.setColor(fill);
			gc.fillRect((int) getX(), (int) getY(), (int) getWidth(), (int) getHeight());
		}
		Color border = getBorderColor();
		if (border != null) {
			gc.setColor(border);
			gc.drawRect((int) getX(), (int) getY(), (int) getWidth(), (int) getHeight());
		}
		// An expanded side that cannot collapse draws no icons at all.
		if (leftExpanded) {
			if (canCollapseLeft()) {
				// Icons sit 17 above and 3 below the vertical centre. With getY() 50 and
				// getHeight() 40 the centre is 70, so the arrow goes at y 53 and the zoom icon at
				// y 73.
				GraphView.previousIcon.paintIcon(null, gc, (int) getX() + 2, (int) (getY() + getHeight() / 2 - 17));
				GraphView.zoomOutIcon.paintIcon(null, gc, (int) getX() + 5, (int) (getY() + getHeight() / 2 + 3));
			}
		} else {
			GraphView.previousIcon.paintIcon(null, gc, (int) getX() + 2, (int) (getY() + getHeight() / 2 - 17));
			GraphView.zoomInIcon.paintIcon(null, gc, (int) getX() + 5, (int) (getY() + getHeight() / 2 + 3));
		}
		if (rightExpanded) {
			if (canCollapseRight()) {
				// On the right, with getX() 100 and getWidth() 80, the arrow goes at x 162 and the
				// zoom icon at x 166.
				GraphView.nextIcon.paintIcon(null, gc, (int) (getX() + getWidth() - 18), (int) (getY() + getHeight() / 2 - 17));
				GraphView.zoomOutIcon.paintIcon(null, gc, (int) (getX() + getWidth() - 14), (int) (getY() + getHeight() / 2 + 3));
			}
		} else {
			GraphView.nextIcon.paintIcon(null, gc, (int) (getX() + getWidth() - 18), (int) (getY() + getHeight() / 2 - 17));
			GraphView.zoomInIcon.paintIcon(null, gc, (int) (getX() + getWidth() - 14), (int) (getY() + getHeight() / 2 + 3));
		}
	}

	@Override
	public void expandBounds(Rectangle2D bounds) {
		super.expandBounds(bounds);
		// The frame returned by the superclass grows by 16 on the left and on the right, and the
		// height is unchanged. For example, x 100 and width 80 become x 84 and width 112.
		bounds.setFrame(bounds.getX() - 16.0, bounds.getY(), bounds.getWidth() + 2 * 16.0, bounds.getHeight());
	}

}
