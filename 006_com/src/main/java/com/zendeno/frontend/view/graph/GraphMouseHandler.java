/*
 * ViewMode that handles mouse input on the graph canvas. For each press it decides whether events
 * also go to the default ViewMode handling, and that choice in forwardEvents gates the later
 * release, drag, move and exit forwarding. popupPending carries a popup trigger from a press or
 * release to the click that shows the menu. Moves update node tooltips and highlight the hovered
 * edge. Left clicks near a node's side run an expand or collapse action.
 */
package com.zendeno.frontend.view.graph;

import app.linked.Edge;
import app.linked.Node3;
import app.layout3.AnchorType;
import app.layout3.EdgeRealizer;
import app.layout3.Hit;
import app.layout3.ViewMode;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

public class GraphMouseHandler extends ViewMode {

	final GraphView view;
	private JPopupMenu popupMenu;
	/**
	 * Set by shouldForwardEvent on a popup trigger and cleared by mouseClicked once the menu is
	 * shown.
	 */
	private boolean popupPending = false;
    /**
     * The edge drawn with line-type preset 2; it goes back to preset 1 when the pointer leaves it.
     */
    Edge hoveredElement;
    private boolean forwardEvents = false;

	public GraphMouseHandler(GraphView view, JPopupMenu popupMenu) {
		this.view = view;
		this.popupMenu = popupMenu;
	}
	
	private boolean isExtendSelection(MouseEvent e) {
		// Extends the selection only when view.ignoreWheel is true, the click is not a double
		// click and Shift or Ctrl is held.
		return view.ignoreWheel && (e.getClickCount() != 2) && ((e.getModifiersEx() & (InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK)) > 0);
	}

	/**
	 * With a popup menu, a popup trigger on an unfrozen view, or any event over a node, is kept
	 * from the default handling. Without a menu, or over empty space, the event is forwarded.
	 */
	private boolean shouldForwardEvent(MouseEvent e) {
		if (popupMenu != null) {
			final Node3 elementAt = getHit(e).getNode();
			if (e.isPopupTrigger() && !view.isFrozen()) {
				view.setSelectedNode(elementAt);
				popupPending = true;
				return false;
			} else if (elementAt != null) {
				return false;
			}
		}
		return true;
	}
	
	@Override
	public void mousePressed(MouseEvent e) {
		forwardEvents = shouldForwardEvent(e);
		if (forwardEvents) {
			super.mousePressed(e);
		}
		view.canvas.requestFocus();
	}
	
	@Override
	public void mouseReleased(MouseEvent e) {
		// The result is ignored: a release that is the popup trigger can still set popupPending,
		// but forwarding follows the decision made at press.
		shouldForwardEvent(e);
		if (forwardEvents) {
			super.mouseReleased(e);
		}
		view.canvas.requestFocus();
	}
	
	@Override
	public void mouseExited(MouseEvent e) {
		// When the view supports tooltips, exits are neither handled nor forwarded.
		if (view.supportsTooltips()) {
			return;
		}
		view.clearTooltip();
		if (forwardEvents) {
			super.mouseExited(e);
		}
	}
	
	@Override
	public void mouseMoved(MouseEvent e) {
		// A NullPointerException anywhere in the hover update is swallowed, and forwarding below
		// still runs.
		try {
			Hit result = getHit(e);
			final String tn = view.getNodeTooltip(result);
			view.canvas.setToolTipText(tn);
			
			Edge edge = result.getEdge();
			
			// The old highlight is reset and the new one set, both keeping their line kind. Redraw
			// and setTooltip happen only when the hovered edge changes, while the canvas tooltip
			// text is set on every move.
			if(edge != hoveredElement) {
                if(hoveredElement != null) {
                    EdgeRealizer er = view.canvas.getGraph().getEdgeRealizer(hoveredElement);
                    er.setLineType(AnchorType.preset(1, er.getLineType().getKind()));
                    hoveredElement = null;
                }
                if (edge != null) {
                    EdgeRealizer er = view.canvas.getGraph().getEdgeRealizer(edge);
                    er.setLineType(AnchorType.preset(2, er.getLineType().getKind()));
                    hoveredElement = edge;
                }
				view.canvas.updateView();
				view.setTooltip(tn);
			}
			
			view.onNodeMouseEvent(result, e);
		} catch (NullPointerException e2) {
			// ignored
		}
		
		if (forwardEvents) {
			super.mouseMoved(e);
		}
	}

	/**
	 * Left presses get no default handling, even when events are forwarded.
	 */
	@Override
	public void pressedLeft(double dx, double dy) {
		// ignored
	}
	
	@Override
	public void draggedLeft(double dx, double dy) {
		if (forwardEvents) {
			super.draggedLeft(dx, dy);
		}
	}

	@Override
	public void mouseClicked(MouseEvent arg0) {
		// Without a popup menu, clicks are not handled at all.
		if (popupMenu == null) {
			return;
		}
        Node3 elementAt = getHit(arg0).getNode();
        // popupPending is passed on before it is cleared below.
        view.updateSelection(elementAt, false, isExtendSelection(arg0), popupPending);
		if (popupPending) {
			popupPending = false;
			popupMenu.show(view.canvas, arg0.getX(), arg0.getY());
		}
		if ((elementAt != null) && (arg0.getButton() == MouseEvent.BUTTON1)) {
			view.selectedNode = elementAt;
			
			// Side zones act only when the mode is not 0, and the cast needs the node's realizer
			// to be an ExpandableNode.
			if (view.mode != 0) {
				ExpandableNode nodeRealizer = (ExpandableNode) view.canvas.getGraph().getNodeRealizer(elementAt);
				double mouseX = view.canvas.toWorldX((int) arg0.getPoint().getX());
				// Clicks within 18 of either edge act on that side. With getX() 100 and getWidth() 80,
				// mouseX below 118 is the left zone and above 162 is the right zone.
				if (mouseX - nodeRealizer.getX() < 18.0) {
					// The left zone is tested first, so on a narrow node the left side wins. With
					// getX() 100, getWidth() 30 and mouseX 110, both gaps are below 18 and the
					// left action runs.
					if (nodeRealizer.canExpandLeft()) {
						// Each side action returns at once, skipping the double-click layout and
						// the selection-state update below.
						new GraphViewBase(view, true, false).actionPerformed(null);
						return;
					}
					else if (nodeRealizer.canCollapseLeft()) {
						new SubtreeToggleAction(view, true, false).actionPerformed(null);
						return;
					}
				} else if ((nodeRealizer.getX() + nodeRealizer.getWidth() - mouseX) < 18.0) {
					if (nodeRealizer.canExpandRight()) {
						new GraphViewBase(view, false, true).actionPerformed(null);
						return;
					}
					else if (nodeRealizer.canCollapseRight()) {
						new SubtreeToggleAction(view, false, true).actionPerformed(null);
						return;
					}
				}
			}
			
			// A double click on a node that fell outside an acting zone asks the view to lay out
			// again.
			if (arg0.getClickCount() == 2) {
				view.onLayoutChanged();
			}
		}

		// Runs for every click that did not return early, on a node or not.
		view.onSelectionStateChanged(!view.selectionList.isEmpty());
		view.canvas.updateView();
	}
	
	@Override
	public void setActive(boolean on) {
		// The scroll position is saved before the superclass activates the mode and restored
		// afterwards, then the view is redrawn.
		int scrollX = canvas.getViewPoint().x;
		int scrollY = canvas.getViewPoint().y;
		super.setActive(on);
		if (on) {
			canvas.setViewPoint(scrollX, scrollY);
			canvas.updateView();
		}
	}
	

}
