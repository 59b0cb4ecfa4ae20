package com.zendeno.frontend.view.graph;

import app.layout3.gp;
import app.layout3.qr;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * Node that tracks whether its left and right sides are expanded; both start collapsed.
 */
public class ExpandableNode extends gp {
	
	private GraphView view;
	private boolean leftExpanded = false;
	private boolean rightExpanded = false;
	
	public ExpandableNode(GraphView view) {
		this.view = view;
	}
	
	public ExpandableNode(qr nr, ExpandableNode from) {
		super(nr);
		// A copy shares the source node's view but not its expansion flags, which start false
		// again.
		view = from.view;
	}
	
	@Override
	public qr a(qr nr) {
	    return new ExpandableNode(nr, this);
	}
	
	public void setLeftExpanded(boolean newLeftExpanded) {
		leftExpanded = newLeftExpanded;
	}
	
	public void setRightExpanded(boolean newRightExpanded) {
		rightExpanded = newRightExpanded;
	}
	
	public boolean canExpandRight() {
		return !rightExpanded;
	}
	
	public boolean canExpandLeft() {
		return !leftExpanded;
	}
	
	public boolean canCollapseRight() {
		// Collapsing needs the side to be expanded, view mode 2 and a positive q().c(); the left
		// side checks q().b() instead.
		return rightExpanded && (view.getMode() == 2) && (q().c() > 0);
	}
	
	public boolean canCollapseLeft() {
		return leftExpanded && (view.getMode() == 2) && (q().b() > 0);
	}
	
	@Override
	protected void a(Graphics2D gc) {
		super.a(gc);
		// An unexpanded side always shows the expand icons; an expanded side shows collapse icons
		// only while collapsing is allowed.
		if (leftExpanded) {
			if (canCollapseLeft()) {
				GraphView.previousIcon.paintIcon(null, gc, (int) D + 2, (int) (E + G / 2 - 17));
				GraphView.zoomOutIcon.paintIcon(null, gc, (int) D + 5, (int) (E + G / 2 + 3));
			}
		} else {
			GraphView.previousIcon.paintIcon(null, gc, (int) D + 2, (int) (E + G / 2 - 17));
			GraphView.zoomInIcon.paintIcon(null, gc, (int) D + 5, (int) (E + G / 2 + 3));
		}
		if (rightExpanded) {
			if (canCollapseRight()) {
				GraphView.nextIcon.paintIcon(null, gc, (int) (D + F - 18), (int) (E + G / 2 - 17));
				GraphView.zoomOutIcon.paintIcon(null, gc, (int) (D + F - 14), (int) (E + G / 2 + 3));
			}
		} else {
			GraphView.nextIcon.paintIcon(null, gc, (int) (D + F - 18), (int) (E + G / 2 - 17));
			GraphView.zoomInIcon.paintIcon(null, gc, (int) (D + F - 14), (int) (E + G / 2 + 3));
		}
	}

	@Override
	public void a(Rectangle2D bounds) {
		super.a(bounds);
		// Widens the bounds by 16 on each side: x 100, width 50 becomes x 84, width 82.
		bounds.setFrame(bounds.getX() - 16.0, bounds.getY(), bounds.getWidth() + 2 * 16.0, bounds.getHeight());
	}

}
