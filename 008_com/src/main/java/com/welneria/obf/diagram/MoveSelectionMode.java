/*
 * Moves the selected nodes and bends of a graph view by mouse drag, keeping axis-aligned edge
 * segments aligned by constraining bends to follow on x, y or both, and inserting extra bends
 * where needed. startMove gathers the selection, flags the bends that must follow, adds bends to
 * straight edges and to edges whose end bend is selected, records original node rectangles and
 * passes it all to a SnapController. onDragMove snaps the pointer and applies the total offset
 * from the start point. finishMove cleans up bends, optionally reroutes, lets commitMove drop the
 * selection into a group node, then clears the per-drag fields that startMove filled.
 */
package com.welneria.obf.diagram;

import com.welneria.obf.B.I.layout.EdgeReconnector;
import com.welneria.obf.B.I.layout.InsetsBounded;
import com.welneria.obf.core.geom.Insets2;
import com.welneria.obf.core.geom.Point2;
import com.welneria.obf.core.graph.Edge;
import com.welneria.obf.core.graph.EdgeCursor;
import com.welneria.obf.core.graph.EdgeList;
import com.welneria.obf.core.graph.Graph;
import com.welneria.obf.core.graph.ListCell;
import com.welneria.obf.core.graph.Node2;
import com.welneria.obf.core.graph.NodeCursor;
import com.welneria.obf.core.graph.NodeList2;
import com.welneria.obf.core.graph.ObjectCursor;
import com.welneria.obf.core.util.DataFactory;
import com.welneria.obf.core.util.Logger;
import com.welneria.obf.core.util.Predicate;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MoveSelectionMode extends MouseInputMode {

	/**
	 * Nodes moved by the current drag, filled by prepareSelection in startMove; null outside a
	 * drag.
	 */
	private NodeList2 selectedItems;
	/**
	 * Handles, each a bend with the axes it follows; applyOffset shifts each by the total drag
	 * offset.
	 */
	private List moveHandles;

	/**
	 * A new reconnector is built on every call; a null result turns off all group handling in
	 * prepareSelection, captureOriginals and commitMove.
	 */
	protected EdgeReconnector getLinkModel() {
		return EdgeReconnector.forGraph(getViewModel());
	}

	/**
	 * The snapped press point becomes both start and current position, so the first drag offset is
	 * measured from it; infLoopingFix reaches captureOriginals, where true turns off auto layout
	 * on the lastSelection nodes.
	 */
	void startMove(double mx, double my, boolean infLoopingFix) {
		boolean skipping = NodeRealizer.skipping;
		GraphView gv = getViewModel();
		setMoving(true);
		started = true;
		
		mx = snapX(mx);
		my = snapY(my);
		
		currentX = mx;
		startX = mx;
		currentY = my;
		startY = my;
		
		view.endBatch();
		savedCursor = view.getViewCursor();
		view.setViewCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
		selectedItems = new NodeList2();
		BendList selectedBends = new BendList();
		prepareSelection(selectedItems, selectedBends);
		gv.beginSnapshot();

		// Counts this start so that resetBrackets, run from cancel, calls undoBracket once for it
		// and logs when the count is not exactly 1.
		++bracketCounter;
		
		gv.setAnchorType((byte) 1);
		
		// Local set of moved nodes for membership tests; it shadows the field, so the field
		// holding movable edges is always written as this.selectedSet in this method.
		Set selectedSet = new HashSet(selectedItems);
		// The field is rebuilt to hold only edges that isMovable accepts; later steps constrain
		// bends of these edges alone.
		this.selectedSet = new HashSet();
		List grab = new ArrayList();
		List grabTar = new ArrayList();
		
		int nbrBends = 0;
		for(EdgeCursor ec = gv.edgeCursor(); ec.ok(); ec.next()) {
			Edge e = ec.edge();
			if(isMovable(e)) {
				this.selectedSet.add(e);
			}
			// One slot per bend of every edge in edge-cursor order; the flagging and handle loops
			// below walk edges and bends in the same order so that current indexes the same bend.
			nbrBends += gv.getEdgeRealizer(e).pointCount();
			if(skipping) break;
		}
		
		// Edges whose first or last bend is selected while the adjacent node stays in place
		for(ListCell cur = selectedBends.first(); cur != null; cur = cur.next()) {
			// grab gets movable edges whose source-side bend is selected while the source node
			// stays; grabTar does the same for the target side.
			Bend gb = (Bend)cur.value();
			Edge e = gb.owner();
			if(skipping) break;
			if(this.selectedSet.contains(e)) {
				this.selectedSet.add(e);
				EdgeRealizer ae = gv.getEdgeRealizer(e);
				if(ae.getSourceBend() == gb && !selectedSet.contains(e.source())) {
					grab.add(e);
				}
				if(ae.getTargetBend() == gb && !selectedSet.contains(e.target())) {
					grabTar.add(e);
				}
			}
		}
		
		// Edges whose bends change during this move; finishMove strips redundant bends from those
		// still in selectedSet.
		pendingSet = new EdgeList();

		// Straight edges with exactly one moving end node
		List b = new ArrayList();
		// Holds the selected bends for lookups in the flagging loop.
		Set directSet = new HashSet(selectedBends);
		for(Iterator it = this.selectedSet.iterator(); it.hasNext(); ) {
			Edge e = (Edge)it.next();
			if(gv.getEdgeRealizer(e).pointCount() != 0) {
				continue;
			}
			boolean sourceSelected = selectedSet.contains(e.source());
			if(skipping) break;
			// When both ends move or neither does, the edge needs no new bend; only an edge with
			// exactly one moving end node is added to b.
			if(sourceSelected == selectedSet.contains(e.target())) {
				continue;
			}
			b.add(e);
		}
		if(!b.isEmpty()) {
			gv.fireEdgesChanged(new EdgeList(b.iterator()).toEdgeCursor());
		}
		
		Set nonDirectSet = new HashSet(grab);
		nonDirectSet.addAll(grabTar);
		if(!nonDirectSet.isEmpty()) {
			gv.fireEdgesChanged(new EdgeList(nonDirectSet.iterator()).toEdgeCursor());
		}
		
		// Per bend: FLAG_BEND = bend itself moves, FLAG_PORT = its next neighbour moves, FLAG_NODE = its previous neighbour moves
		byte[] bendFlags = new byte[nbrBends];
		int current = 0;
		for(EdgeCursor ec = gv.edgeCursor(); ec.ok(); ec.next()) {
			Edge e = ec.edge();
			boolean selected = this.selectedSet.contains(e);
			// Index of the bend within its own edge; i > 0 keeps the previous-neighbour flag from
			// reaching a bend of the previous edge.
			int i = 0;
			BendCursor bi = gv.getEdgeRealizer(e).bends();
			while(bi.ok()) {
				Bend b2 = bi.bend();
				// The cursor advances here, so bi.ok() below asks whether another bend follows
				// this one on the same edge.
				bi.next();
				boolean bl = directSet.contains(b2);
				if(bl) {
					bendFlags[current] |= FLAG_BEND;
					if(selected) {
						// On a movable edge a selected bend marks its neighbours: the previous
						// bend gets FLAG_PORT and the next gets FLAG_NODE, as the rule above
						// describes.
						if(i > 0) bendFlags[current - 1] |= FLAG_PORT;
						if(bi.ok()) bendFlags[current + 1] |= FLAG_NODE;
					}
				} else if(selected) {
					// An unselected bend still moves along when it is the first bend and the
					// source node moves, or the last bend and the target node moves; a single bend
					// can receive both flags.
					if(i == 0 && selectedSet.contains(e.source())) {
						bendFlags[current] |= FLAG_NODE;
					}
					if(!bi.ok() && selectedSet.contains(e.target())) {
						bendFlags[current] |= FLAG_PORT;
					}
				}
				if(bendFlags[current] != 0) {
					pendingSet.add(e);
				}
				++current;
				++i;
				if(skipping) break;
			}
			if(skipping) break;
		}
		
		// Flags are at most 7, so a count of values above 0 equals the count of flagged bends; it
		// only sizes moveHandles.
		int flaggedBends = 0;
		for(int k = 0; k < bendFlags.length; k++) {
			if(bendFlags[k] > 0) flaggedBends++;
			if(skipping) break;
		}
		gv.fireEdgesChanged(pendingSet.toEdgeCursor());

		moveHandles = new ArrayList(flaggedBends + b.size() + grab.size() + grabTar.size());
		// Refilled below with each flagged bend.
		selectedBends.clear();

		current = 0;
		for(EdgeCursor ec = gv.edgeCursor(); ec.ok(); ec.next()) {
			EdgeRealizer ae = gv.getEdgeRealizer(ec.edge());
			Bend prevb = null;
			BendCursor bi = ae.bends();
			while(bi.ok()) {
				Bend newb = bi.bend();
				bi.next();
				byte mask = bendFlags[current];
				if(mask != 0) {
					selectedBends.add(newb);
					// 1 = follow on x, 2 = follow on y
					byte flags = 0;
					if((mask & FLAG_BEND) != 0) {
						// A selected bend follows the pointer on both axes.
						flags = 3;
					} else {
						// Set flags for bend anchors.
						if((mask & FLAG_PORT) == FLAG_PORT) {
							// The next neighbour moves; when it shares this bend's x the segment
							// is vertical and the bend follows x to stay in line, e.g. bend
							// (10,20) with next (10,50) gives 1; else a shared y gives 2.
							if(bi.ok()) {
								Bend b2 = bi.bend();
								if(b2.getX() == newb.getX()) flags |= 1;
								else if(b2.getY() == newb.getY()) flags |= 2;
							} else {
								// The last bend is compared with the target port position instead
								// of a following bend.
								NodeRealizer node = ae.getTargetRealizer();
								Port port = ae.getTargetPort();
								double nx = port.getX(node);
								double ny = port.getY(node);
								if(nx == newb.getX()) flags |= 1;
								else if(ny == newb.getY()) flags |= 2;
							}
						}
						// The previous neighbour or source port moves; the same x/y test applies,
						// and flags may end at 3 when both neighbours line up on different axes.
						if((mask & FLAG_NODE) == FLAG_NODE) {
							if(prevb == null) {
								NodeRealizer node = ae.getSourceRealizer();
								Port port = ae.getSourcePort();
								double nx = port.getX(node);
								double ny = port.getY(node);
								if(nx == newb.getX()) flags |= 1;
								else if(ny == newb.getY()) flags |= 2;
							} else {
								if(prevb.getX() == newb.getX()) flags |= 1;
								else if(prevb.getY() == newb.getY()) flags |= 2;
							}
						}
					}
					// A flagged bend that lines up with no moving neighbour gets no handle and
					// stays where it is.
					if(flags != 0) {
						moveHandles.add(new SnapController.BendHandle(newb, new Point2(newb.getX(), newb.getY()), flags));
					}
				}
				prevb = newb;
				++current;
				if(skipping) break;
			}
			if(skipping) break;
		}

		for(Iterator it = b.iterator(); it.hasNext(); ) {
			Edge e = (Edge)it.next();
			EdgeRealizer ae = gv.getEdgeRealizer(e);
			Point2 sp = gv.getSourcePoint(e);
			Point2 tp = gv.getTargetPoint(e);
			double dx = sp.x - tp.x;
			double dy = sp.y - tp.y;
			// A mostly horizontal straight edge gets two bends at the snapped middle x, one at the
			// source y and one at the target y. E.g. source (0,0), target (100,40): dx=-100,
			// dy=-40, so bends (snapX(50),0) and (snapX(50),40); only the bend on the moving end's
			// side gets a handle, following y.
			if(Math.abs(dx) > Math.abs(dy)) {
				double my2 = snapX((sp.x + tp.x) * 0.5);
				Bend sb = ae.createBend(my2, sp.y);
				Bend tb = ae.createBend(my2, tp.y);
				if(selectedItems.contains(e.source())) {
					moveHandles.add(new SnapController.BendHandle(sb, sb.getPoint(), (byte) 2));
				} else {
					moveHandles.add(new SnapController.BendHandle(tb, tb.getPoint(), (byte) 2));
				}
			} else {
				// Mostly vertical edges mirror this: bends at the snapped middle y, and the handle
				// follows x.
				double my2 = snapY((sp.y + tp.y) * 0.5);
				Bend sb = ae.createBend(sp.x, my2);
				Bend tb = ae.createBend(tp.x, my2);
				if(selectedItems.contains(e.source())) {
					moveHandles.add(new SnapController.BendHandle(sb, sb.getPoint(), (byte) 1));
				} else {
					moveHandles.add(new SnapController.BendHandle(tb, tb.getPoint(), (byte) 1));
				}
			}
			// New bends were added, so the edge joins the bends cleaned in finishMove.
			pendingSet.add(e);
			if(skipping) break;
		}

		for(Iterator it = grab.iterator(); it.hasNext(); ) {
			Edge e = (Edge)it.next();
			EdgeRealizer ae = gv.getEdgeRealizer(e);
			Bend gb = ae.getSourceBend();
			Point2 tp = gv.getSourcePoint(e);
			// Offset from the selected source-side bend gb to the fixed source point, used to
			// choose a horizontal or vertical dogleg.
			double dx = tp.x - gb.getX();
			double dy = tp.y - gb.getY();
			boolean moveFirst = true;
			int bc = ae.pointCount();
			if(skipping) break;
			// When a directed edge has its only bend selected for both ends, a third bend at gb's
			// own spot is inserted and gets the handle, following the other axis.
			if(bc == 1 && e.isDirected() && grabTar.contains(e)) {
				moveFirst = false;
			}
			// E.g. gb (100,0), source point (0,20): dx=-100, dy=20, so bends go in at
			// (snapX(50),20) and (snapX(50),0), the second following y.
			if(Math.abs(dx) > Math.abs(dy)) {
				double my2 = snapX((gb.getX() + tp.getX()) * 0.5);
				ae.insertBend(my2, tp.y, gb, 1);
				Bend nb = ae.insertBend(my2, gb.getY(), gb, 1);
				if(moveFirst) {
					moveHandles.add(new SnapController.BendHandle(nb, nb.getPoint(), (byte) 2));
				} else {
					nb = ae.insertBend(gb.getX(), gb.getY(), gb, 1);
					moveHandles.add(new SnapController.BendHandle(nb, nb.getPoint(), (byte) 1));
				}
			} else {
				double my2 = snapY((gb.getY() + tp.getY()) * 0.5);
				ae.insertBend(tp.x, my2, gb, 1);
				Bend nb = ae.insertBend(gb.getX(), my2, gb, 1);
				if(moveFirst) {
					moveHandles.add(new SnapController.BendHandle(nb, nb.getPoint(), (byte) 1));
				} else {
					nb = ae.insertBend(gb.getX(), gb.getY(), gb, 1);
					moveHandles.add(new SnapController.BendHandle(nb, nb.getPoint(), (byte) 2));
				}
			}
		}
		// The target side repeats the source-side dogleg with insert argument 0 and no third-bend
		// case.
		for(Iterator it = grabTar.iterator(); it.hasNext(); ) {
			Edge e = (Edge)it.next();
			EdgeRealizer ae = gv.getEdgeRealizer(e);
			Bend gb = ae.getTargetBend();
			Point2 tp = gv.getTargetPoint(e);
			double dx = tp.x - gb.getX();
			double dy = tp.y - gb.getY();
			if(Math.abs(dx) > Math.abs(dy)) {
				double my2 = snapX((gb.getX() + tp.getX()) * 0.5);
				ae.insertBend(my2, tp.y, gb, 0);
				Bend nb = ae.insertBend(my2, gb.getY(), gb, 0);
				moveHandles.add(new SnapController.BendHandle(nb, nb.getPoint(), (byte) 2));
			} else {
				double my2 = snapY((gb.getY() + tp.getY()) * 0.5);
				ae.insertBend(tp.x, my2, gb, 0);
				Bend nb = ae.insertBend(gb.getX(), my2, gb, 0);
				moveHandles.add(new SnapController.BendHandle(nb, nb.getPoint(), (byte) 1));
			}
			if(skipping) break;
		}

		for(EdgeCursor ec = pendingSet.toEdgeCursor(); ec.ok(); ec.next()) {
			// Every edge with changed bends gets bend type 0 for the rest of the drag.
			gv.getEdgeRealizer(ec.edge()).setBendType((byte) 0);
			if(skipping) break;
		}

		getViewModel().fireNodesChanged(selectedItems.toNodeCursor());
		for(NodeCursor nc = selectedItems.toNodeCursor(); nc.ok(); nc.next()) {
			// Moved nodes are reported as changed before their selection state is set to 0.
			gv.getRealizer(nc.node()).setSelectionState((byte) 0, true);
			if(skipping) break;
		}

		// finishMove and stopEditing set this back to 0.
		view.setSelectionMode(3);
		captureOriginals(infLoopingFix);

		// Indexed by node.index(), so it is sized by the node count; applyOffset reads it on each
		// drag step.
		originalRects = new Rectangle2D.Double[gv.getNodeCount()];
		Object moved = null;
		double sx = 0;
		double sy = 0;
		// A lone item under grid snapping is snapped at once; sx and sy keep its old position so
		// the shift can be reported through onMoved below.
		if((selectedItems.size() + moveHandles.size()) == 1 && isSnapToGrid()) {
			if(selectedItems.size() == 1) {
				NodeRealizer realizer = gv.getRealizer(selectedItems.firstNode());
				sx = realizer.getCenterX();
				sy = realizer.getCenterY();
				realizer.setCenter(snapX(sx), snapY(sy));
				updateBoundsFor(realizer);
				moved = realizer;
			} else {
				SnapController.BendHandle sa = (SnapController.BendHandle) moveHandles.get(0);
				Bend bend = sa.getBend();
				sx = bend.getX();
				sy = bend.getY();
				bend.setLocation(snapX(sx), snapY(sy));
				moved = bend;
				// The handle is rebuilt so its reference point is the snapped location and later
				// offsets start from there.
				moveHandles.set(0, new SnapController.BendHandle(bend, bend.getPoint(), sa.flags));
			}
		}
		for(NodeCursor nc = selectedItems.toNodeCursor(); nc.ok(); nc.next()) {
			Node2 node = nc.node();
			// Nodes no longer in a graph get no rectangle, leaving a null slot that applyOffset
			// passes over.
			if(node != null && node.graph() != null) {
				NodeRealizer nr = gv.getRealizer(node);
				originalRects[node.index()] = new Rectangle2D.Double(nr.getX(), nr.getY(), nr.getWidth(), nr.getHeight());
			}
			if(skipping) break;
		}
		if(isSmartSnapping()) {
			// The snap handler gets the start point, the moved nodes, the handles, an empty extra
			// set and the original rectangles.
			getHandler().startSnapping(new Point2(mx, my), selectedItems, moveHandles, Collections.EMPTY_SET, DataFactory.of(originalRects));
			if(isSnapToGrid()) {
				// With grid snapping on, snapPoint writes the grid-snapped coordinates of old into
				// newVal and returns 3 for both axes; accepts holds only while grid snapping stays
				// on.
				getHandler().setSnapPredicate(new SnapPredicate(Double.POSITIVE_INFINITY) {

					@Override
					public byte snapPoint(Point2 old, Point2D.Double newVal, byte flags) {
						if(MoveSelectionMode.this.isSnapToGrid()) {
							double x = old.x;
							double y = old.y;
							double changeX = MoveSelectionMode.this.snapX(x);
							double changeY = MoveSelectionMode.this.snapY(y);
							newVal.x = changeX;
							newVal.y = changeY;
							return 3;
						}
						return flags;
					}

					@Override
					public boolean accepts(Point2 old, Point2 mp2, byte flags) {
						return MoveSelectionMode.this.isSnapToGrid();
					}
				});
			}
		}
		onMoveStep(mx, my);
		
		// When the start-up snap shifted the lone item, onMoved receives that shift so linked
		// bounds follow it.
		if(moved != null) {
			if(moved instanceof NodeRealizer) {
				NodeRealizer realizer = (NodeRealizer) moved;
				if(sx != realizer.getCenterX() || sy != realizer.getCenterY()) {
					onMoved(realizer.getCenterX() - sx, realizer.getCenterY() - sy, mx, my);
				}
			}
			if(moved instanceof Bend) {
				Bend bend = (Bend) moved;
				if(sx != bend.getX() || sy != bend.getY()) {
					onMoved(bend.getX() - sx, bend.getY() - sy, mx, my);
				}
			}
		}
		if(Graph.DEBUG) NodeRealizer.skipping = !skipping;
	}

	public SnapController getHandler() {
		// Created lazily on first use; setHandler resets a replaced handler before dropping it.
		if(handler == null) handler = createHandler();
		return handler;
	}

	public void setHandler(SnapController handler) {
		if(this.handler != null) {
			this.handler.reset();
		}
		this.handler = handler;
	}

	protected SnapController createHandler() {
		return new SnapController(view);
	}

	@Override
	public void setActive(boolean active) {
		// Snapping state is reset on deactivation; the view is passed to the handler after super
		// runs.
		if(!active) {
			getHandler().reset();
		}
		super.setActive(active);
		getHandler().setView(view);
	}

	public boolean isSmartSnapping() {
		return smartSnapping;
	}

	public void setSmartSnapping(boolean smartSnapping) {
		this.smartSnapping = smartSnapping;
	}

	protected boolean isMovable(Edge edge) {
		return EditMode.isRoutedHit(edge, getViewModel());
	}

	/**
	 * Acts only with a link model and only for an Alt release (fromDrag) or an Alt press
	 * (copying): the drop point decides the new parent. clearState always runs, and restores auto
	 * layout when restoreAutoLayout is set.
	 */
	protected void commitMove(double mx, double my, double x, double y) {
		boolean skipping = NodeRealizer.skipping;
		EdgeReconnector model = getLinkModel();
		if(model != null) {
			GraphView gv = getViewModel();
			if(fromDrag || copying) {
				Object hit = hitTest(x, y);
				if(hit != null) {
					if(hit instanceof Node2) {
						Node2 tar = (Node2)hit;
						model.prepare(previousSelection, tar);
						
						NodeList2 nl = new NodeList2();
						nl.add(hit);
						Node2 parent = tar;
						// Collects the hit node and each node returned by model.next while it
						// stays in this view, so all of them are reported and get updated insets.
						while((parent = model.next(parent)) != null && parent.graph() == gv) {
							nl.add(parent);
						}
						gv.fireNodesChanged(nl.toNodeCursor());
						// In MODE_LOCAL the drop target grows to the union of its current and
						// recorded bounds, unless it has insets with auto layout on and edges in
						// the model.
						if(originalBounds != null && getMode() == MODE_LOCAL) {
							Rectangle2D r = (Rectangle2D)originalBounds.get(tar);
							Rectangle2D bounds = gv.getRealizer(tar).getBounds().createUnion(r);
							NodeRealizer tr = gv.getRealizer(tar);
							InsetsBounded insets = tr.getInsetsBounded();
							if(insets != null) {
								if(!insets.isAutoLayout() || !model.edgeCursor(tar).ok()) {
									tr.setBoundsRect(bounds);
									if(skipping) {
										tr.setBoundsRect(bounds);
									}
								}
							} else {
								tr.setBoundsRect(bounds);
							}
						}
						updateLinkedBounds(nl);
					} else if(hit instanceof GraphView) {
						// Dropping on empty canvas prepares the previous selection against the
						// graph's node selection.
						model.prepare(previousSelection, model.getNodeSelection((Graph)hit));
					}
					gv.updateInteractions();
				}
			}
		}
		clearState(restoreAutoLayout);
	}

	/**
	 * Returns the first node under the point that is unselected and a group node for the link
	 * model; otherwise, including when nothing is hit, the view itself.
	 */
	protected Object hitTest(double x, double y) {
		boolean skipping = NodeRealizer.skipping;
		GraphView gv = getViewModel();
		HitInfo hi = this.createHitFinder(x, y);
		if(!hi.hasNodes()) {
			return gv;
		}
		EdgeReconnector model = getLinkModel();
		for(ObjectCursor oc = hi.nodes(); oc.ok(); oc.next()) {
			Node2 n = (Node2)oc.current();
			GraphView current = getViewModel();
			if(skipping) return current;
			if(!current.getRealizer(n).isSelected() && model.isGroupNode(n)) {
				return n;
			}
			if(skipping) break;
		}
		return gv;
	}

	protected HitInfo createHitFinder(double x, double y) {
		return new HitInfo(this.view, x, y, false, 4);
	}

	private boolean snapEnabled = true;

	private boolean gridVisible;

	private boolean overlayShown;

	/**
	 * Draws the outline of the group node under the current pointer position; with none, its
	 * bounds are an empty rectangle of width -1.
	 */
	private Drawable overlayPainter = new Drawable() {

		public void draw(Graphics2D g) {
			Node2 node = findNode();
			if(node != null) {
				drawShape(g, getViewModel().getRealizer(node));
			}
		}

		public Rectangle getBounds() {
			Node2 node = findNode();
			if(node != null) {
				return getBoundsWithMargin(getViewModel().getRealizer(node)).getBounds();
			}
			return new Rectangle(0, 0, -1, -1);
		}

		private Node2 findNode() {
			Object hit = hitTest(currentX, currentY);
			return hit instanceof Node2 ? (Node2)hit : null;
		}
	};

	/**
	 * True after an Alt press with a link model and snapping enabled; mouseReleased clears it.
	 */
	private boolean copying;
	/**
	 * True only while onLeftReleaseAlt runs finishMove.
	 */
	private boolean fromDrag;

	public boolean isSnapEnabled() {
		return snapEnabled;
	}

	public void setSnapEnabled(boolean snapEnabled) {
		this.snapEnabled = snapEnabled;
	}

	public boolean isGridVisible() {
		return gridVisible;
	}

	public void setGridVisible(boolean gridVisible) {
		this.gridVisible = gridVisible;
	}
	
	/**
	 * Bounds of every group node when the move started; commitMove and updateLinkedBounds read
	 * them and clearState drops them.
	 */
	private Map originalBounds;
	private NodeList2 lastSelection;
	private NodeList2 previousSelection;
	/**
	 * Clears the selection state of lastSelection nodes, records bounds of all group nodes, and
	 * when the flag is set turns off their auto layout through clearChangedItems(false).
	 */
	private void captureOriginals(boolean imgSetNavigationEnabled) {
		boolean skipping = NodeRealizer.skipping;
		EdgeReconnector linkModel = this.getLinkModel();
		if(linkModel == null) {
			lastSelection = null;
			return;
		}
		GraphView model = this.getViewModel();
		if(lastSelection != null) {
			model.fireNodesChanged(lastSelection.toNodeCursor());
			ListCell cur = lastSelection.first();
			while(cur != null) {
				Node2 node = (Node2)cur.value();
				model.getRealizer(node).setSelectionState((byte)0, true);
				cur = cur.next();
				if(skipping) break;
			}
		}
		originalBounds = new HashMap();
		for(NodeCursor nc = model.nodeCursor(); nc.ok(); nc.next()) {
			Node2 node = nc.node();
			boolean auto = linkModel.isGroupNode(node);
			if(skipping) break;
			if(auto) {
				NodeRealizer r = model.getRealizer(node);
				originalBounds.put(node, r.getBounds());
			}
		}
		if(imgSetNavigationEnabled) {
			clearChangedItems(false);
		}
	}

	/**
	 * Undoes auto-layout changes when asked, then forgets the selections and recorded bounds.
	 */
	private void clearState(boolean modelEdit) {
		if(modelEdit) {
			clearChangedItems(true);
		}
		lastSelection = null;
		previousSelection = null;
		originalBounds = null;
	}

	/**
	 * true turns auto layout back on for each node in changedItems and drops the list; false turns
	 * it off on lastSelection nodes that had it on, recording only those so the restore touches no
	 * others.
	 */
	private void clearChangedItems(boolean orig00) {
		boolean skipping = NodeRealizer.skipping;
		GraphView model = this.getViewModel();
		if(orig00) {
			if(changedItems == null)
				return;
			ListCell cur = changedItems.first();
			while(cur != null) {
				Node2 node = (Node2)cur.value();
				InsetsBounded bounded = model.getRealizer(node).getInsetsBounded();
				if(skipping) break;
				if(bounded != null) {
					bounded.setAutoLayout(true);
				}
				cur = cur.next();
			}
			changedItems = null;
		} else {
			if(lastSelection != null) {
				if(changedItems == null) {
					changedItems = new NodeList2();
				}
				ListCell cur = lastSelection.first();
				while(cur != null) {
					Node2 node = (Node2)cur.value();
					InsetsBounded bounded = model.getRealizer(node).getInsetsBounded();
					if(bounded != null && bounded.isAutoLayout()) {
						bounded.setAutoLayout(false);
						changedItems.add(node);
					}
					cur = cur.next();
					if(skipping) break;
				}
			}
		}
	}

	public void mouseReleased(MouseEvent e) {
		super.mouseReleased(e);
		copying = false;
	}

	/**
	 * Without a link model only the selected nodes and bends are taken. With one,
	 * previousSelection keeps the plain node selection and collectBlocks may add further nodes and
	 * bends and fill lastSelection.
	 */
	private void prepareSelection(NodeList2 selectedNodes, BendList selectedBends) {
		if(this.getLinkModel() == null) {
			this.lastSelection = null;
			previousSelection = null;
			selectedNodes.addAll(this.collectSelectedNodes());
			selectedBends.addAll(this.collectSelectedBends());
			if(!NodeRealizer.skipping) {
				return;
			}
		}
		this.lastSelection = new NodeList2();
		previousSelection = this.collectSelectedNodes();
		selectedNodes.addAll(previousSelection);
		selectedBends.addAll(this.collectSelectedBends());
		collectBlocks(selectedNodes, this.lastSelection, selectedBends);
	}

	/**
	 * The parameter named previousSelection receives lastSelection from prepareSelection. The
	 * predicates test against sets copied before collect runs, so items it adds are not seen as
	 * selected.
	 */
	protected void collectBlocks(NodeList2 selectedNodes, NodeList2 previousSelection, BendList selectedBends) {
		final HashSet ns = new HashSet(selectedNodes);
		final HashSet bs = new HashSet(selectedBends);
		SelectionCollector.collect(this.getViewModel(), new Predicate() {
			
			public boolean test(Object object) {
				return ns.contains(object);
			}
		}, new Predicate() {
			
			public boolean test(Object object) {
				return bs.contains(object);
			}
		}, selectedNodes, previousSelection, selectedBends);
	}

	protected NodeList2 collectSelectedNodes() {
		boolean skipping = NodeRealizer.skipping;
		NodeList2 nodeList = new NodeList2();
		GraphView gv = getViewModel();
		for(NodeCursor nc = gv.nodeCursor(); nc.ok(); nc.next()) {
			if(gv.isNodeSelected(nc.node())) {
				nodeList.add(nc.node());
			}
			if(skipping) break;
		}
		return nodeList;
	}

	protected BendList collectSelectedBends() {
		boolean skipping = NodeRealizer.skipping;
		BendList bendList = new BendList();
		for(BendCursor bc = getViewModel().bendCursor(); bc.ok(); bc.next()) {
			if(bc.bend().isSelected()) {
				bendList.addBend(bc.bend());
			}
			if(skipping) break;
		}
		return bendList;
	}

	private boolean isSingleItem() {
		// Null-safe count; true when exactly one node or one handle is being moved.
		return (moveHandles != null ? moveHandles.size() : 0) + (selectedItems != null ? selectedItems.size() : 0) == 1;
	}

	/**
	 * Commits at the current position and does the cleanup of finishMove, but without final
	 * snapping, bend removal or rerouting.
	 */
	public void stopEditing() throws UnsupportedOperationException {
		getHandler().reset();
		if(this.isEditing()) {
			commitMove(currentX - startX, currentY - startY, currentX, currentY);
			hideOverlay();
			view.setSelectionMode(0);
			if(savedCursor != null) {
				view.setViewCursor(savedCursor);
				savedCursor = null;
			}
			view.getGraphView().updateInteractions();
			setMoving(false);
			cancel();
			selectedItems = null;
			selectedSet = Collections.EMPTY_SET;
			moveHandles = null;
			originalRects = null;
		}
	}

	/**
	 * After a node moves, re-attaches the ends of its movable edges: true for outgoing edges,
	 * false for incoming ones.
	 */
	private void updateBoundsFor(NodeRealizer node) {
		boolean skipping = NodeRealizer.skipping;
		Node2 owner = node.owner();
		GraphView gv = getViewModel();
		for(Edge e = owner.firstOutEdge(); e != null; e = e.nextOutEdge()) {
			boolean selected = selectedSet.contains(e);
			if(skipping) break;
			if(selected) {
				EdgeUpdater.updateEnd(view, gv.getEdgeRealizer(e), true);
			}
		}
		for(Edge e = owner.firstInEdge(); e != null; e = e.nextInEdge()) {
			if(selectedSet.contains(e)) {
				EdgeUpdater.updateEnd(view, gv.getEdgeRealizer(e), false);
			}
			if(skipping) break;
		}
	}

	/**
	 * Hook called once by startMove with the press point; empty here.
	 */
	protected void onMoveStep(double diffX, double diffY) {
		
	}

	/**
	 * Receives the step delta; by default keeps insets of lastSelection nodes in step.
	 */
	protected void onMoved(double diffX, double diffY, double x, double y) {
		if(lastSelection != null) {
			updateLinkedBounds(lastSelection);
		}
	}

	/**
	 * Only in MODE_GLOBAL: insets become how far the current bounds lie inside the recorded ones,
	 * clamped at 0. E.g. original (0,0,100,100), current (10,5,80,90): left 10, top 5, right
	 * 100-90=10, bottom 100-95=5.
	 */
	private void updateLinkedBounds(NodeList2 selection) {
		boolean skipping = NodeRealizer.skipping;
		GraphView gv = getViewModel();
		if(getMode() == MODE_GLOBAL) {
			for(ListCell cur = selection.first(); cur != null; cur = cur.next()) {
				Node2 node = (Node2)cur.value();
				
				InsetsBounded ib = gv.getRealizer(node).getInsetsBounded();
				if(ib != null) {
					Rectangle2D bounds = (Rectangle2D)originalBounds.get(node);

					Rectangle2D current = ib.getBounds();
					
					double left = current.getX() - bounds.getX();
					double top = current.getY() - bounds.getY();
					double right = bounds.getMaxX() - current.getMaxX();
					double bottom = bounds.getMaxY() - current.getMaxY();
					left = Math.max(0, left);
					right = Math.max(0, right);
					top = Math.max(0, top);
					bottom = Math.max(0, bottom);
					ib.setInsets(new Insets2(top, left, bottom, right));
				}
				if(skipping) break;
			}
		}
	}

	/**
	 * Shows the group-outline painter only while snapping is enabled, the grid is visible and
	 * Shift is held on the drag or press event; otherwise hides it.
	 */
	private void updateOverlay() {
		boolean skipping = NodeRealizer.skipping;
		if(isSnapEnabled() && isGridVisible()) {
			MouseEvent ev = dragEvent != null ? dragEvent : pressEvent;
			boolean showNodePainter = ev != null && (ev.getModifiers() & InputEvent.SHIFT_MASK) != 0;
			if(showNodePainter) {
				showOverlayPainter();
				if(!skipping) return;
			}
			hideOverlay();
			if(!skipping) return;
		}
		hideOverlay();
	}

	private void showOverlayPainter() {
		// overlayShown keeps the painter from being added or removed twice.
		if(!overlayShown) {
			overlayShown = true;
			view.addDrawable(overlayPainter);
		}
	}

	private void hideOverlay() {
		if(overlayShown) {
			view.removeDrawable(overlayPainter);
			overlayShown = false;
		}
	}

	public void onLeftPressAlt(double x, double y) {
		// copying is also the flag passed to startMove, so an Alt press also turns off auto layout
		// on the collected nodes.
		copying = getLinkModel() != null && isSnapEnabled();
		startMove(x, y, copying);
	}

	public void onLeftPress(double x, double y) {
		copying = false;
		startMove(x, y, false);
	}

	public void onLeftReleaseAlt(double x, double y) {
		// Both flags follow isSnapEnabled; fromDrag is cleared after, so commitMove sees it only
		// for this release.
		fromDrag = this.restoreAutoLayout = isSnapEnabled();
		finishMove(x, y);
		fromDrag = false;
	}

	public void onLeftRelease(double x, double y) {
		// After an Alt press, auto layout is restored when the move is committed.
		this.restoreAutoLayout = copying;
		finishMove(x, y);
	}

	/**
	 * The release point is snapped by the smart handler unless the release modifiers match
	 * modifierMask2, in which case guides are cleared and plain grid snapping applies. Pending
	 * movable edges lose redundant bends, additive mode reroutes edges, then the move is committed
	 * and all per-drag fields are cleared.
	 */
	private void finishMove(double mx, double my) {
		boolean skipping = NodeRealizer.skipping;
		double x, y;
		if(isSmartSnapping() && !matchesModifiers(releaseEvent)) {
			Point2 p = getHandler().snapToGridValue(new Point2(mx, my));
			x = p.x;
			y = p.y;
			if(skipping) {
				getHandler().clearGuides();
				x = snapX(x);
				y = snapY(y);
			}
		} else {
			getHandler().clearGuides();
			x = snapX(mx);
			y = snapY(my);
		}
		GraphView gv = getViewModel();
		view.clearSelectionPath();
		view.setSelectionMode(0);
		if(pendingSet != null) {
			for(ListCell cur = pendingSet.first(); cur != null; cur = cur.next()) {
				Edge e = (Edge) cur.value();
				EdgeRealizer ae = gv.getEdgeRealizer(e);
				if(selectedSet.contains(e)) {
					BendHelper.removeRedundantBends(ae);
				}
				if(skipping) break;
			}
			pendingSet = null;
		}
		// Edges of every selected node plus the owners of all bend handles are rerouted together.
		if(additive) {
			Set collected = new HashSet();
			for(NodeCursor nc = this.getViewModel().selectedNodes(); nc.ok(); nc.next()) {
				collected.addAll(new EdgeList(nc.node().edges()));
				if(skipping) break;
			}
			if(moveHandles != null) {
				for(SnapController.Handle p : (List<SnapController.Handle>)moveHandles) {
					if(p instanceof SnapController.BendHandle) {
						collected.add(((SnapController.BendHandle) p).getBend().owner());
					}
				}
			}
			BendHelper.reroute(gv, collected);
		}
		
		hideOverlay();
		// The handler is reset before commitMove, which hit-tests the snapped release point.
		getHandler().reset();
		commitMove(x - startX, y - startY, x, y);
		view.setViewCursor(savedCursor);
		savedCursor = null;
		gv.updateInteractions();
		setMoving(false);
		cancel();
		selectedItems = null;
		selectedSet = Collections.EMPTY_SET;
		moveHandles = null;
		originalRects = null;
	}
	
	private void resetBrackets() {
		boolean skipping = NodeRealizer.skipping;
		GraphView gv;
		if(view != null && (gv = view.getGraphView()) != null) {
			if(bracketCounter != 1) {
				Logger.log("Unexpected BracketCounter in MoveSelectionMode : "+bracketCounter);
			}
			// Calls undoBracket once per counted start, bringing the count back to 0.
			while(bracketCounter > 0) {
				--bracketCounter;
				gv.undoBracket();
				if(skipping) break;
			}
		}
	}

	public void cancel() {
		resetBrackets();
		super.cancel();
	}

	public boolean isAdditive() {
		return additive;
	}

	public void setAdditive(boolean additive) {
		this.additive = additive;
	}

	public void onDragMove(double mx, double my) {
		boolean skipping = NodeRealizer.skipping;
		double x, y;
		// Smart snapping applies unless the drag modifiers match modifierMask2; otherwise the
		// plain grid is used and guides are cleared.
		if(isSmartSnapping() && !matchesModifiers(dragEvent)) {
			Point2 p = getHandler().snapToGridValue(new Point2(mx, my));
			x = p.x;
			y = p.y;
			if(skipping) {
				x = snapX(x);
				y = snapY(y);
				getHandler().clearGuides();
			}
		} else {
			x = snapX(mx);
			y = snapY(my);
			getHandler().clearGuides();
		}
		
		getViewModel();
		
		// The first drag step of a single grid-snapped item only records the position
		if(started && isSingleItem() && isSnapToGrid()) {
			started = false;
			currentX = x;
			currentY = y;
			if(!skipping) {
				view.endBatch();
				return;
			}
		}
			
		// The step delta goes to onMoved, but positions are set from the total offset to the
		// start. E.g. start (100,100), current (110,100), new (120,105): step (10,5),
		// applyOffset(20,5).
		double diffX = x - currentX;
		double diffY = y - currentY;
		
		if(diffX != 0 || diffY != 0) {
			currentX = x;
			currentY = y;
			applyOffset(x - startX, y - startY);
			onMoved(diffX, diffY, x, y);
		}
		view.endBatch();
	}

	/**
	 * Each node goes to its original corner plus the total offset, so steps never add up; nodes
	 * with no rectangle or an index past the array are passed over.
	 */
	private void applyOffset(double diffX, double diffY) {
		boolean skipping = NodeRealizer.skipping;
		if(selectedItems == null) return;
		GraphView gv = getViewModel();
		for(ListCell cur = selectedItems.first(); cur != null; cur = cur.next()) {
			Node2 n = (Node2)cur.value();
			try {
				Rectangle2D.Double d = originalRects[n.index()];
				NodeRealizer r = gv.getRealizer(n);
				r.setLocation(d.x + diffX, d.y + diffY);
			} catch(ArrayIndexOutOfBoundsException xe) {
			} catch(NullPointerException xe) {}
			if(skipping) break;
		}
		
		for(int i = 0; i < moveHandles.size(); ++i) {
			try {
				SnapController.Handle p = (SnapController.Handle)moveHandles.get(i);
				p.applyOffset(diffX, diffY);
			} catch(NullPointerException e) {
				continue;
			}
			if(skipping) return;
		}
		updateOverlay();
	}

	/**
	 * MODE_LOCAL lets commitMove grow the drop target to its recorded bounds; MODE_GLOBAL lets
	 * updateLinkedBounds update insets.
	 */
	public static final byte MODE_LOCAL = 0;
	public static final byte MODE_GLOBAL = 1;

	private byte mode = MODE_GLOBAL;

	private SnapController handler;

	private boolean smartSnapping;

	private double startX;

	private double startY;

	private double currentX;

	private double currentY;

	private Cursor savedCursor;

	private boolean additive;

	private int bracketCounter;

	private boolean started;

	private EdgeList pendingSet;

	private Rectangle2D.Double[] originalRects;

	private Set selectedSet = Collections.EMPTY_SET;

	/**
	 * Bit mask tested against event modifiers; any shared bit turns off smart snapping for that
	 * event.
	 */
	private int modifierMask2 = 2;
	/**
	 * When set, clearState restores auto layout on nodes where it was turned off.
	 */
	boolean restoreAutoLayout;

	public byte getMode() {
		return mode;
	}

	public void setMode(byte mode) {
		this.mode = mode;
	}

	protected void drawShape(Graphics2D g, NodeRealizer node) {
		OutlinePainter.drawNodeOutline(g, node);
	}

	/**
	 * Widens the node by 10 on each side, e.g. a 50x30 node at (0,0) gives (-10,-10,70,50).
	 */
	protected Rectangle2D getBoundsWithMargin(NodeRealizer node) {
		double margin = 10;
		return new Rectangle2D.Double(node.getX() - margin, node.getY() - margin, node.getWidth() + margin * 2, node.getHeight() + margin * 2);
	}

	public MoveSelectionMode(GraphCanvas view) {
		super(view);
	}

	public MoveSelectionMode() {
		
	}

	NodeList2 changedItems;

	public int getModifierMask2() {
		return modifierMask2;
	}

	public void setModifierMask2(int masks) {
		modifierMask2 = masks;
	}
	
	protected boolean matchesModifiers(MouseEvent e) {
		return (e.getModifiers() & getModifierMask2()) != 0;
	}

	/**
	 * Distinct bits, so one bend can carry several flags at once.
	 */
	private static final byte FLAG_BEND = 1;
	private static final byte FLAG_PORT = 2;
	private static final byte FLAG_NODE = 4;

	/**
	 * Right-button release and drag act exactly like their left-button forms.
	 */
	public void onRightRelease(double x, double y) {
		this.onLeftRelease(x, y);
	}

	public void onRightDrag(double x, double y) {
		this.onDragMove(x, y);
	}

}
