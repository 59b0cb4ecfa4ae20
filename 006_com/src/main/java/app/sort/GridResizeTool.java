/*
 * Lets the user resize a table's rows and columns by dragging their edges with the mouse,
 * previewing the change and then applying it to the table structure. containsPoint hit-tests the
 * pointer, first against the table's outer bounds and then against the bottom edge of a row or the
 * right edge of a column. It records the active edge and the innermost row or column on each side
 * of that edge in shared fields. update routes a primary press, a drag and a primary release to
 * startResize, updateResize and endResize; startResize re-runs containsPoint so those fields
 * describe the press point. The drag delta is clamped by limits from computeLimits, and
 * commitResize either edits extents directly (FIXED) or delegates to the NodePlacer; cancelResize
 * then clears the state and the previews.
 */
package app.sort;

import app.geom.Bounds;
import app.geom.Box2;
import app.layout3.Boundable;
import app.layout3.Graph;
import app.layout3.HitTestResult;
import app.layout3.BendList;
import app.layout3.Mouse2DEvent;
import app.layout3.NodeRealizer;
import app.linked.ElementList;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.tree.Group;
import app.tree.GraphEditorHelper;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/*
* View mode that resizes the rows and columns of a table cell by dragging their edges with the mouse.
* The implementation supports three modes: PROPORTIONAL, SPLIT and FIXED.
* The default mode is SPLIT.
*
* In FIXED mode, the extents of the dragged rows/columns and of their parents are changed directly and the
* table bounds are adjusted when an outer edge is moved. The other modes delegate the resize to the NodePlacer.
* */
public class GridResizeTool extends ViewMode {

	// resize modes
	public static final byte MODE_PROPORTIONAL = 1;
	public static final byte MODE_SPLIT = 2;
	public static final byte MODE_FIXED = 3;

	/**
	 * Only the three MODE_ constants are accepted by setMode; the mode decides both how far an
	 * edge may move and how the resize is applied.
	 */
	private byte resizeMode = MODE_SPLIT;

	// edge that is hit by the mouse
	private static final byte EDGE_NONE = 0;
	private static final byte EDGE_TOP = 1;
	private static final byte EDGE_LEFT = 2;
	private static final byte EDGE_BOTTOM = 3;
	private static final byte EDGE_RIGHT = 4;

	/**
	 * Set only when an outer edge of the table is hit; updateResize passes it to
	 * createTableFeedback for the guide preview.
	 */
	protected GroupItem activeTable = null;
	/**
	 * rowBefore/columnBefore is the innermost item above or left of the hit edge, which grows or
	 * shrinks with the drag; rowAfter/columnAfter is the innermost item below or right of it and
	 * is only set for inner edges.
	 */
	protected RowItem rowBefore = null;
	protected RowItem rowAfter = null;
	protected EdgeItem columnBefore = null;
	protected EdgeItem columnAfter = null;

	/**
	 * One of the EDGE_ constants, written by containsPoint; it selects the branch in
	 * computeLimits, updateResize, applyRowResize, applyColumnResize and cursorFor.
	 */
	private byte activeEdge = EDGE_NONE;
	private double snapDistance = 5.0;
	/**
	 * Press point; each drag delta is measured from here, not from the previous drag event.
	 */
	private double pressX;
	private double pressY;
	/**
	 * Bounds of rowBefore or of columnBefore at press time; it serves both rows and columns, and
	 * every preview rectangle is derived from it.
	 */
	private Rectangle2D rowStartBounds;
	/**
	 * Bounds of rowAfter or columnAfter at press time, read only while resizingBoth is true.
	 */
	private Rectangle2D rowEndBounds;
	private Rectangle2D tableBounds;

	/**
	 * Clamping range for deltaX and deltaY, filled by computeLimits at the start of each resize;
	 * unbounded on a side that has no limit.
	 */
	private double minDelta;
	private double maxDelta;

	/**
	 * Clamped drag offsets; commitResize reads the values left by the last drag event.
	 */
	protected double deltaX;
	protected double deltaY;
	// some feedback objects to draw tool interaction
	private PreviewHolder rowFeedback;
	/**
	 * Despite its name, this holder shows the preview of the second item (rowAfter or
	 * columnAfter), for rows as well as columns.
	 */
	private PreviewHolder columnFeedback;
	private PreviewHolder tableFeedback;
	/**
	 * Marker shapes are created lazily and reused on every drag event; rowFeedbackShape draws the
	 * before item and columnFeedbackShape the after item.
	 */
	private BarMarker rowFeedbackShape;
	private BarMarker columnFeedbackShape;
	private BarMarker tableFeedbackShape;

	private boolean guidesVisible = true;

	// the row or column on the other side of the edge is resized as well
	private boolean resizingBoth;
	/**
	 * Supplies the minimum size used for the limits and performs the resize in the PROPORTIONAL
	 * and SPLIT modes.
	 */
	private NodePlacer tracker;

	/**
	 * The marker shapes are not created here; the create*Feedback methods build them on first use.
	 */
	public GridResizeTool() {
		tracker = new NodePlacer();
		rowFeedback = new PreviewHolder();
		columnFeedback = new PreviewHolder();
		tableFeedback = new PreviewHolder();
	}


	public NodePlacer getTracker() {
		return tracker;
	}

	/**
	 * The replacement is used for every later limit computation and every non-FIXED commit.
	 */
	public void setTracker(NodePlacer newTracker) {
		tracker = newTracker;
	}

	/**
	 * Has side effects: it always clears the hit state first and, when it returns true, leaves the
	 * active edge and the rows or columns to resize in the fields that the rest of the resize
	 * reads.
	 */
	public boolean containsPoint(double x, double y) {
		reset();
		if (view == null) {
			return false;
		}
		Node3 cell = new HitTestResult(view, x, y, true).getNode();

		if (cell != null) {
			Graph graph = view.getGraph();
			if (graph != null) {
				// Edges are only looked for when the owner found for the hit node is the very same
				// object as grid.
				if (cursorOwner(graph, cell) == grid) {

					// an outer edge of the whole table
					byte side = hitTestEdge(new Box2(grid.getX(), grid.getY(), grid.getWidth(), grid.getHeight()), x, y, getSnapDistance());
					if (side != EDGE_NONE) {
						activeEdge = side;
						activeTable = grid.getGroup();
						// the innermost row or column at that edge is resized
						switch (activeEdge) {
							case EDGE_TOP:
								RowItem row = grid.getGroup().getRow(0);
								while (!row.getRows().isEmpty()) {
									row = row.getRow(0);
								}
								rowBefore = row;
								break;
							case EDGE_LEFT:
								EdgeItem column = grid.getGroup().getColumn(0);
								while (!column.getColumns().isEmpty()) {
									column = column.getColumn(0);
								}
								columnBefore = column;
								break;
							case EDGE_BOTTOM:
								List allRows = grid.getGroup().getRows();
								RowItem lastParent = (RowItem) allRows.get(allRows.size() - 1);
								while (!lastParent.getRows().isEmpty()) {
									List childs = lastParent.getRows();
									lastParent = (RowItem) childs.get(childs.size() - 1);
								}
								rowBefore = lastParent;
								break;
							case EDGE_RIGHT:
								List allColumns = grid.getGroup().getColumns();
								EdgeItem lastColumn = (EdgeItem) allColumns.get(allColumns.size() - 1);
								while (!lastColumn.getColumns().isEmpty()) {
									List grandchilds = lastColumn.getColumns();
									lastColumn = (EdgeItem) grandchilds.get(grandchilds.size() - 1);
								}
								columnBefore = lastColumn;
								break;
						}
						// No rowAfter or columnAfter is set for an outer edge, so resizingBoth
						// stays false and only one item and the table bounds change.
						return true;
					}
					// the bottom edge of an inner row
					RowItem targetRow = grid.getGroup().rowAt(x, y);
					if (targetRow != null) {
						Rectangle2D rowBounds = targetRow.getBounds();
						// Only the bottom edge of the row under the pointer is accepted; a hit
						// near that row's top edge does not start a resize here.
						if (hitTestEdge(new Box2(rowBounds.getX(), rowBounds.getY(), rowBounds.getWidth(), rowBounds.getHeight()), x, y, getSnapDistance()) == EDGE_BOTTOM) {
							activeEdge = EDGE_BOTTOM;
							// The edge is owned by the deepest row that touches it, reached
							// through the last child at each level.
							RowItem rowLevel = targetRow;
							while (!rowLevel.getRows().isEmpty()) {
								List rowChildren = rowLevel.getRows();
								rowLevel = (RowItem) rowChildren.get(rowChildren.size() - 1);
							}
							rowBefore = rowLevel;

							// the first innermost row below the edge
							RowItem rowAhead = null;
							// Walks up from the innermost row until some ancestor level has a
							// following sibling. Example: if rowLevel is the last child of table
							// row 0 and the table has two rows, the walk stops at table row 0 and
							// picks table row 1.
							LayoutNode rowCursor = rowLevel;
							// Stops once the parent is no longer a RowItem, that is, at the table
							// group itself.
							while (rowCursor instanceof RowItem) {
								RowItem rowRef = (RowItem) rowCursor;
								int index = rowRef.getIndex();
								if (rowRef.getParent().getRowCount() > index + 1) {
									rowAhead = rowRef.getParent().getRow(index + 1);
									break;
								}
								rowCursor = rowRef.getParent();
							}
							if (rowAhead != null) {
								// The row below the edge is resolved to its first innermost
								// descendant, the row that directly touches the edge from below.
								while (rowAhead.getRowCount() > 0) {
									rowAhead = rowAhead.getRow(0);
								}
								rowAfter = rowAhead;
								return true;
							}
							// When no level has a following row, the edge is the table's bottom;
							// it is still accepted, but rowAfter stays null.
							return true;
						}
					}
					// the right edge of an inner column
					EdgeItem targetColumn = grid.getGroup().columnAt(x, y);
					if (targetColumn != null) {
						Rectangle2D columnBounds = targetColumn.getBounds();
						if (hitTestEdge(new Box2(columnBounds.getX(), columnBounds.getY(), columnBounds.getWidth(), columnBounds.getHeight()), x, y, getSnapDistance()) == EDGE_RIGHT) {
							activeEdge = EDGE_RIGHT;
							EdgeItem columnLevel = targetColumn;
							while (!columnLevel.getColumns().isEmpty()) {
								List columnChildren = columnLevel.getColumns();
								columnLevel = (EdgeItem) columnChildren.get(columnChildren.size() - 1);
							}
							columnBefore = columnLevel;

							// the first innermost column right of the edge
							EdgeItem columnAhead = null;
							// Climbs the parent chain until a level has a next column, then
							// descends through first children below.
							EdgeParent columnCursor = columnLevel;
							while (columnCursor instanceof EdgeItem) {
								EdgeItem columnRef = (EdgeItem) columnCursor;
								int index = columnRef.getIndex();
								if (columnRef.getParent().getColumnCount() > index + 1) {
									columnAhead = columnRef.getParent().getColumn(index + 1);
									break;
								}
								columnCursor = columnRef.getParent();
							}
							if (columnAhead != null) {
								while (columnAhead.getColumnCount() > 0) {
									columnAhead = columnAhead.getColumn(0);
								}
								columnAfter = columnAhead;
								return true;
							}
							// No column follows at any level, so columnAfter stays null and only
							// columnBefore is resized.
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns whether the modifiers of the specified mouse-event activate resizing the row or column on the other
	 * side of the edge as well.
	 */
	protected boolean isDragEvent(Mouse2DEvent me) {
		// Tests a single modifier bit of the event; the result becomes startResize's dragMode,
		// which lets the neighbouring row or column be resized too.
		return (me.getModifiers() & 0x40) != 0;
	}


	// returns the EDGE_ constant of the box edge near the given point
	private byte hitTestEdge(Box2 box, double x, double y, double dist) {
		Box2 rb = new Box2(box.originX - dist, box.originY - dist, 2.0 * dist, box.height + 2 * dist);
		if (rb.containsPoint(x, y)) {
			return EDGE_LEFT;
		}
		rb = new Box2(box.originX + box.width - dist, box.originY - dist, 2.0 * dist, box.height + 2 * dist);
		if (rb.containsPoint(x, y)) {
			return EDGE_RIGHT;
		}

		rb = new Box2(box.originX - dist, box.originY - dist, box.width + 2 * dist, 2.0 * dist);
		if (rb.containsPoint(x, y)) {
			return EDGE_TOP;
		}
		rb = new Box2(box.originX - dist, box.originY + box.height - dist, box.width + 2 * dist, box.height + 2 * dist);
		if (rb.containsPoint(x, y)) {
			return EDGE_BOTTOM;
		}
		return EDGE_NONE;
	}

	/**
	 * Clears only the hit state; deltas, start bounds and previews are left for startResize and
	 * cancelResize to handle.
	 */
	private void reset() {
		rowBefore = null;
		rowAfter = null;
		columnBefore = null;
		columnAfter = null;
		activeEdge = EDGE_NONE;
		activeTable = null;
		resizingBoth = false;
	}

	// computes the range in which the dragged edge may be moved
	private void computeLimits() {
		minDelta = -Double.MAX_VALUE;
		maxDelta = Double.MAX_VALUE;
		switch (activeEdge) {
			case EDGE_TOP:
				if (rowBefore != null) {
					maxDelta = getRowUpperLimit(rowBefore, grid);
				}
				break;
			case EDGE_LEFT:
				if (columnBefore != null) {
					maxDelta = getColumnLeftLimit(columnBefore, grid);
				}
				break;
			case EDGE_BOTTOM:
				if (rowBefore != null) {
					// The lower-limit helpers return the allowed shrink as a positive amount, so
					// it is negated to bound upward or leftward movement.
					minDelta = -getRowLowerLimit(rowBefore, grid);
				}
				if (resizingBoth && rowAfter != null) {
					maxDelta = getRowUpperLimit(rowAfter, grid);
				}
				break;
			case EDGE_RIGHT:
				if (columnBefore != null) {
					minDelta = -getColumnRightLimit(columnBefore, grid);
				}
				if (resizingBoth && columnAfter != null) {
					maxDelta = getColumnLeftLimit(columnAfter, grid);
				}
				break;
		}
	}

	/**
	 * Starts from how far the row may shrink, its extent minus the placer's minimum, then stops
	 * the top edge before it passes content. Measures from the row top plus the top inset. Example
	 * in SPLIT: extent 60 and auto-adjust 20 give 40; row top 100 with inset 10 gives 110; a node
	 * at y 125 cuts the limit to 15.
	 */
	private double getRowUpperLimit(RowItem row, Cell cell) {
		double maxDeltaY = row.getExtent() - tracker.getAutoAdjust(row);
		Bounds insets = row.getInsets();
		Graph graph = view.getGraph();
		if (graph != null && cell != null) {
			double mipoY = row.getBounds().getMinY();
			if (insets != null) {
				mipoY += insets.top;
			}
			byte mode = getMode();
			if (MODE_FIXED == mode) {
				// In FIXED mode content only limits the edge when the row is the first child at
				// every ancestor level, so its top is the table's top.
				boolean topMost = true;
				LayoutNode po = row;
				while (po instanceof RowItem) {
					RowItem ro = (RowItem) po;
					po = ro.getParent();
					topMost &= (ro.getIndex() == 0);
					if (!topMost) {
						break;
					}
				}
				if (topMost) {
					Rectangle2D boundaryRect = unionCellBounds(cell);
					// A union rectangle without positive width and height means no content was
					// found, and no content bound is applied.
					if (boundaryRect.getWidth() > 0 && boundaryRect.getHeight() > 0) {
						// Content already above the inner top edge allows no downward movement at
						// all, so the limit becomes 0.
						if (boundaryRect.getY() < mipoY) {
							return 0.0;
						} else if (maxDeltaY > boundaryRect.getY() - mipoY) {
							maxDeltaY = boundaryRect.getY() - mipoY;
						}
					}
				}
				return maxDeltaY;
			}

			NodeCursor cursor = row.getContent().cursor();
			while (cursor.hasNext()) {
				NodeRealizer r = graph.getNodeRealizer(cursor.current());
				double cp = 0.0;
				// PROPORTIONAL lets the edge reach a node's centre, while SPLIT stops it at the
				// node's top.
				if (MODE_PROPORTIONAL == mode) {
					cp = r.getCenterY();
				} else if (MODE_SPLIT == mode) {
					cp = r.getY();
				}
				if (cp < mipoY) {
					return 0.0;
				} else if (cp - mipoY < maxDeltaY) {
					maxDeltaY = cp - mipoY;
				}
				cursor.next();
			}
		}
		return maxDeltaY;
	}

	/**
	 * Mirror of getRowUpperLimit for the bottom edge: it measures from the row bottom minus the
	 * bottom inset, and SPLIT uses each node's bottom. The result is a positive shrink amount.
	 */
	private double getRowLowerLimit(RowItem row, Cell cell) {
		double minDeltaY = row.getExtent() - tracker.getAutoAdjust(row);
		Bounds insets = row.getInsets();
		Graph graph = view.getGraph();
		if (graph != null && cell != null) {
			double mapoY = row.getBounds().getMaxY();
			if (insets != null) {
				mapoY -= insets.bottom;
			}
			byte mode = getMode();
			if (MODE_FIXED == mode) {
				boolean bottomMost = true;
				LayoutNode po = row;
				while (po instanceof RowItem) {
					RowItem ro = (RowItem) po;
					po = ro.getParent();
					// po already refers to the parent here, so the row's index is compared with
					// the last index among its siblings.
					bottomMost &= (ro.getIndex() == po.getRowCount() - 1);
					if (!bottomMost) {
						break;
					}
				}
				if (bottomMost) {
					Rectangle2D boundaryRect = unionCellBounds(cell);
					if (boundaryRect.getWidth() > 0 && boundaryRect.getHeight() > 0) {
						if (boundaryRect.getMaxY() > mapoY) {
							return 0.0;
						} else if (minDeltaY > mapoY - boundaryRect.getMaxY()) {
							minDeltaY = mapoY - boundaryRect.getMaxY();
						}
					}
				}
				return minDeltaY;
			}
			NodeCursor cursor = row.getContent().cursor();
			while (cursor.hasNext()) {
				NodeRealizer r = graph.getNodeRealizer(cursor.current());
				double cp = 0.0;
				if (mode == MODE_PROPORTIONAL) {
					cp = r.getCenterY();
				} else if (mode == MODE_SPLIT) {
					cp = r.getY() + r.getHeight();
				}
				if (cp > mapoY) {
					return 0.0;
				} else if (mapoY - cp < minDeltaY) {
					minDeltaY = mapoY - cp;
				}
				cursor.next();
			}
		}
		return minDeltaY;
	}

	/**
	 * Column version of getRowUpperLimit: the left edge, measured from min X plus the left inset,
	 * may move right by at most the shrinkable extent or up to the nearest content, using node
	 * centres in PROPORTIONAL and left sides in SPLIT.
	 */
	private double getColumnLeftLimit(EdgeItem column, Cell cell) {
		double maxDeltaX = column.getExtent() - tracker.getAutoAdjust(column);
		Bounds insets = column.getInsets();
		Graph graph = view.getGraph();
		if (graph != null && cell != null) {
			double mapoX = column.getBounds().getMinX();
			if (insets != null) {
				mapoX += insets.left;
			}
			byte mode = getMode();
			if (MODE_FIXED == mode) {
				boolean left = true;
				EdgeParent po = column;
				while (po instanceof EdgeItem) {
					EdgeItem co = (EdgeItem) po;
					po = co.getParent();
					left &= (co.getIndex() == 0);
					if (!left) {
						break;
					}
				}
				if (left) {
					Rectangle2D boundaryRect = unionCellBounds(cell);
					if (boundaryRect.getWidth() > 0 && boundaryRect.getHeight() > 0) {
						if (boundaryRect.getX() < mapoX) {
							return 0.0;
						} else if (maxDeltaX > boundaryRect.getX() - mapoX) {
							maxDeltaX = boundaryRect.getX() - mapoX;
						}
					}
				}
				return maxDeltaX;
			}
			NodeCursor cursor = column.getContent().cursor();
			while (cursor.hasNext()) {
				Node3 r = cursor.current();
				double cp = 0.0;
				if (mode == MODE_PROPORTIONAL) {
					cp = graph.getNodeRealizer(r).getCenterX();
				} else if (mode == MODE_SPLIT) {
					cp = graph.getNodeRealizer(r).getX();
				}
				if (cp < mapoX) {
					return 0.0;
				} else if (cp - mapoX < maxDeltaX) {
					maxDeltaX = cp - mapoX;
				}
				cursor.next();
			}
		}
		return maxDeltaX;
	}

	/**
	 * Column version of getRowLowerLimit, measured from max X minus the right inset; SPLIT stops
	 * at the right side of the nodes.
	 */
	private double getColumnRightLimit(EdgeItem column, Cell cell) {
		double minDeltaX = column.getExtent() - tracker.getAutoAdjust(column);
		Bounds insets = column.getInsets();
		Graph graph = view.getGraph();
		if (graph != null && cell != null) {
			double mapoX = column.getBounds().getMaxX();
			if (insets != null) {
				mapoX -= insets.right;
			}
			byte mode = getMode();
			if (MODE_FIXED == mode) {
				boolean right = true;
				EdgeParent po = column;
				while (po instanceof EdgeItem) {
					EdgeItem co = (EdgeItem) po;
					po = co.getParent();
					// Checks that the column is the last child at each level, with po already
					// being its parent.
					right &= (co.getIndex() == po.getColumnCount() - 1);
					if (!right) {
						break;
					}
				}
				if (right) {
					Rectangle2D boundaryRect = unionCellBounds(cell);
					if (boundaryRect.getWidth() > 0 && boundaryRect.getHeight() > 0) {
						if (boundaryRect.getMaxX() > mapoX) {
							return 0.0;
						} else if (minDeltaX > mapoX - boundaryRect.getMaxX()) {
							minDeltaX = mapoX - boundaryRect.getMaxX();
						}
					}
				}
				return minDeltaX;
			}

			NodeCursor cursor = column.getContent().cursor();
			while (cursor.hasNext()) {
				Node3 r = cursor.current();
				double cp = 0.0;
				if (mode == MODE_PROPORTIONAL) {
					cp = graph.getNodeRealizer(r).getCenterX();
				} else if (mode == MODE_SPLIT) {
					cp = graph.getNodeRealizer(r).getX() + graph.getNodeRealizer(r).getWidth();
				}
				if (cp > mapoX) {
					return 0.0;
				} else if (mapoX - cp < minDeltaX) {
					minDeltaX = mapoX - cp;
				}
				cursor.next();
			}
		}
		return minDeltaX;
	}

	/**
	 * Returns a model rectangle that combines the bounds of all realizers which are associated with this cell.
	 *
	 * @param cell The cell to check for.
	 * @return A model rectangle that combines the bounds of all realizers which are associated with this cell.
	 */
	private Rectangle2D unionCellBounds(Cell cell) {
		// Starts from a rectangle of negative size; callers skip the result unless both its width
		// and height end up positive.
		Rectangle2D.Double rect = new Rectangle2D.Double(0.0, 0.0, -1.0, -1.0);
		Graph graph = view.getGraph();
		GraphEditorHelper controller = graph.getController();
		if (controller != null) {
			Node3 r = cell.getDrawing();
			// Nodes are only collected when the cell's drawing node belongs to this graph and the
			// controller contains it; otherwise the empty rectangle is returned.
			if (r != null && r.getOwner() == graph && controller.contains(r)) {
				NodeCursor cursor = controller.cursorOf(r);
				while (cursor.hasNext()) {
					NodeRealizer r2 = graph.getNodeRealizer(cursor.current());
					//each node gets expanded unconditionally
					r2.expandBounds(rect);
					cursor.next();
				}
			}
		}
		return rect;
	}

	/**
	 * Re-runs the hit test at the press point so that the edge and item fields describe this press
	 * before any limit is computed.
	 */
	protected void startResize(double x, double y, boolean dragMode) {
		if (!containsPoint(x, y)) {
			cancelResize();
		}
		if (grid == null) {
			cancelResize();
		}
		pressX = x;
		pressY = y;
		deltaX = 0;
		deltaY = 0;
		// Both sides are resized only when a neighbour exists and either the modifier is held or
		// the mode is FIXED, so in FIXED mode every inner edge moves both of its neighbours.
		resizingBoth = (dragMode || MODE_FIXED == getMode()) && (columnAfter != null || rowAfter != null);
		computeLimits();
		// Rows take precedence over columns; a press where neither was found throws instead of
		// starting an empty resize.
		if (rowBefore != null) {
			rowStartBounds = rowBefore.getBounds();
			// The before item is previewed in rowFeedback and the after item in columnFeedback,
			// for rows and columns alike.
			rowFeedback.setDelegate(createRowFeedback(rowBefore, rowStartBounds));
			if (resizingBoth) {
				rowEndBounds = rowAfter.getBounds();
				columnFeedback.setDelegate(createRowFeedback(rowAfter, rowEndBounds));
			}
		} else if (columnBefore != null) {
			rowStartBounds = columnBefore.getBounds();
			rowFeedback.setDelegate(createColumnFeedback(columnBefore, rowStartBounds));
			if (resizingBoth) {
				rowEndBounds = columnAfter.getBounds();
				columnFeedback.setDelegate(createColumnFeedback(columnAfter, rowEndBounds));
			}
		} else {
			throw new IllegalStateException("A resize action was started although no row or column was set to be resized.");
		}
		view.addPreview(rowFeedback);
		if (resizingBoth) {
			view.addPreview(columnFeedback);
		}
		// With guides on, the repaint region is the table preview; otherwise only the previews of
		// the resized items are repainted.
		if (isShowingGuides()) {
			tableBounds = new Rectangle2D.Double(grid.getX(), grid.getY(), grid.getWidth(), grid.getHeight());
			tableFeedback.setDelegate(createTableFeedback(grid.getGroup(), tableBounds));
			view.addPreview(tableFeedback);
			view.repaint((Rectangle2D) tableFeedback.getBounds());
		} else {
			view.repaint((Rectangle2D) rowFeedback.getBounds());
			if (resizingBoth) {
				view.repaint((Rectangle2D) columnFeedback.getBounds());
			}
		}
	}

	protected void updateResize(double x, double y) {
		// Both offsets are clamped with the same limits, but each edge reads only the axis it
		// moves along. Example: press at y 200, drag to y 230 and maxDelta 15 give deltaY 15.
		deltaX = Math.min(Math.max(x - pressX, minDelta), maxDelta);
		deltaY = Math.min(Math.max(y - pressY, minDelta), maxDelta);
		switch (activeEdge) {
			case EDGE_TOP:
				// The top edge moves by deltaY while the bottom stays fixed, so the height shrinks
				// by the same amount.
				rowFeedback.setDelegate(createRowFeedback(rowBefore, new Rectangle2D.Double(rowStartBounds.getX(), rowStartBounds.getY() + deltaY, rowStartBounds.getWidth(), rowStartBounds.getHeight() - deltaY)));
				if (isShowingGuides()) {
					tableFeedback.setDelegate(createTableFeedback(activeTable, new Rectangle2D.Double(tableBounds.getX(), tableBounds.getY() + deltaY, tableBounds.getWidth(), tableBounds.getHeight() - deltaY)));
				}
				break;
			case EDGE_LEFT:
				rowFeedback.setDelegate(createColumnFeedback(columnBefore, new Rectangle2D.Double(rowStartBounds.getX() + deltaX, rowStartBounds.getY(), rowStartBounds.getWidth() - deltaX, rowStartBounds.getHeight())));
				if (isShowingGuides()) {
					tableFeedback.setDelegate(createTableFeedback(activeTable, new Rectangle2D.Double(tableBounds.getX() + deltaX, tableBounds.getY(), tableBounds.getWidth() - deltaX, tableBounds.getHeight())));
				}
				break;
			case EDGE_BOTTOM:
				rowFeedback.setDelegate(createRowFeedback(rowBefore, new Rectangle2D.Double(rowStartBounds.getX(), rowStartBounds.getY(), rowStartBounds.getWidth(), rowStartBounds.getHeight() + deltaY)));
				if (resizingBoth) {
					// The after row's top follows the edge and its height shrinks by deltaY, so
					// the two rows keep their combined height; the table guide is left unchanged
					// in this case.
					columnFeedback.setDelegate(createRowFeedback(rowAfter, new Rectangle2D.Double(rowEndBounds.getX(), rowEndBounds.getY() + deltaY, rowEndBounds.getWidth(), rowEndBounds.getHeight() - deltaY)));
				} else if (isShowingGuides()) {
					tableFeedback.setDelegate(createTableFeedback(activeTable, new Rectangle2D.Double(tableBounds.getX(), tableBounds.getY(), tableBounds.getWidth(), tableBounds.getHeight() + deltaY)));
				}
				break;
			case EDGE_RIGHT:
				rowFeedback.setDelegate(createColumnFeedback(columnBefore, new Rectangle2D.Double(rowStartBounds.getX(), rowStartBounds.getY(), rowStartBounds.getWidth() + deltaX, rowStartBounds.getHeight())));
				if (resizingBoth) {
					columnFeedback.setDelegate(createColumnFeedback(columnAfter, new Rectangle2D.Double(rowEndBounds.getX() + deltaX, rowEndBounds.getY(), rowEndBounds.getWidth() - deltaX, rowEndBounds.getHeight())));
				} else if (isShowingGuides()) {
					tableFeedback.setDelegate(createTableFeedback(activeTable, new Rectangle2D.Double(tableBounds.getX(), tableBounds.getY(), tableBounds.getWidth() + deltaX, tableBounds.getHeight())));
				}
				break;
		}
		view.getGraph().updateLabels();
	}


	/**
	 * Commits first and then clears the state, previews and cursor through cancelResize, which
	 * also ends the mode.
	 */
	protected void endResize(double x, double y) {
		commitResize();
		cancelResize();
	}

	protected void commitResize() {
		// The graph is taken from the owner of the grid's drawing node, and all changes run
		// between beginUpdate and endUpdate; endUpdate sits in finally so it is called even if
		// applying the resize throws.
		Node3 row = grid.getDrawing();
		Graph graph = (Graph) row.getOwner();
		if (graph != null && (rowBefore != null || columnBefore != null)) {
			graph.beginUpdate();
			try {
				graph.applyNodeCursor(new ElementList(row).cursor());
				NodeRealizer cell = cursorOwner(graph, row);
				// When the owner is the grid itself the recorded items are used directly; for
				// another Cell they are first looked up in that cell's structure, sharing one list
				// between the before and after lookups.
				if (cell == grid) {
					if (rowBefore != null) {
						applyRowResize(graph, grid, rowBefore, rowAfter);
					} else if (columnBefore != null) {
						applyColumnResize(graph, grid, columnBefore, columnAfter);
					}
				} else if (cell instanceof Cell) {
					Cell ti = (Cell) cell;
					if (rowBefore != null) {
						ArrayList r = new ArrayList();
						RowItem ro = NodePlacer.findNodeInChainList(rowBefore, ti, r);
						RowItem ro2 = rowAfter == null ? null : NodePlacer.findNodeInChainList(rowAfter, ti, r);
						applyRowResize(graph, ti, ro, ro2);
					} else if (columnBefore != null) {
						ArrayList c = new ArrayList();
						EdgeItem co = NodePlacer.findEdgeInChainList(columnBefore, ti, c);
						EdgeItem co2 = columnAfter == null ? null : NodePlacer.findEdgeInChainList(columnAfter, ti, c);
						applyColumnResize(graph, ti, co, co2);
					}
				}
			} finally {
				graph.endUpdate();
			}
		}
	}

	/**
	 * FIXED mode changes extents directly; the other modes delegate to the placer.
	 */
	private void applyColumnResize(Graph graph, Cell cell, EdgeItem column, EdgeItem columnAfter) {
		if (MODE_FIXED == getMode()) {
			switch (activeEdge) {
				case EDGE_LEFT:
					// Dragging the left edge right by deltaX shrinks the column by deltaX. If the
					// column is first in its parent, every ancestor column shrinks too, and if it
					// is first at every level the cell's left side moves. Example: extent 80 and
					// deltaX 10 give 70, and a cell at x 0 with width 300 becomes x 10 with width
					// 290.
					column.setExtent(column.getExtent() - deltaX);
					if (column.getIndex() == 0) {
						boolean l = true;
						EdgeParent parent = column.getParent();
						while (parent instanceof EdgeItem) {
							EdgeItem c = (EdgeItem) parent;
							c.setExtent(c.getExtent() - deltaX);
							parent = c.getParent();
							l &= (c.getIndex() == 0);
						}
						if (l) {
							setCellBounds(cell, cell.getX() + deltaX, cell.getY(), cell.getWidth() - deltaX, cell.getHeight());
						}
					}
					break;
				case EDGE_RIGHT:
					// Grows the column; if it is last among its siblings the ancestors grow too,
					// and if it is last at every level the cell widens by deltaX.
					column.setExtent(column.getExtent() + deltaX);
					if (column.getIndex() == column.getParent().getColumnCount() - 1) {
						boolean r = true;
						EdgeParent parent = column.getParent();
						while (parent instanceof EdgeItem) {
							EdgeItem c = (EdgeItem) parent;
							c.setExtent(c.getExtent() + deltaX);
							parent = c.getParent();
							r &= (c.getIndex() == parent.getColumnCount() - 1);
						}
						if (r) {
							setCellBounds(cell, cell.getX(), cell.getY(), cell.getWidth() + deltaX, cell.getHeight());
						}
					}
					if (resizingBoth) {
						// The neighbour gives up the width the column gained; its ancestors shrink
						// only when it is a first child, so that no parent's extent lags behind
						// the sum of its children.
						columnAfter.setExtent(columnAfter.getExtent() - deltaX);
						if (columnAfter.getIndex() == 0) {
							EdgeParent parent = columnAfter.getParent();
							while (parent instanceof EdgeItem) {
								EdgeItem c = (EdgeItem) parent;
								c.setExtent(c.getExtent() - deltaX);
								parent = c.getParent();
							}
						}
					}
					break;
			}
			return;
		}
		switch (activeEdge) {
			case EDGE_LEFT:
				// Contents and nodes are collected inside the cell's bounds before those bounds
				// move, so the collection uses the old position; they are then shifted by deltaX
				// together with the cell's x.
				tracker.resizeEdgeTo(column, column.getExtent() - deltaX, true);
				ElementList elements1 = new ElementList();
				tracker.collectInside(cell.getDrawing(), cell.getBounds(), elements1);
				BendList bends = new BendList();
				tracker.collectNodesInside(graph, cell.getBounds(), bends);
				cell.setBounds(cell.getX() + deltaX, cell.getY(), cell.getWidth(), cell.getHeight());
				tracker.translateElements(graph, elements1, bends, deltaX, 0.0);
				break;
			case EDGE_RIGHT:
				// Grows the column left of the edge; with resizingBoth the column right of it
				// shrinks by the same deltaX.
				tracker.resizeEdgeTo(column, column.getExtent() + deltaX, false);
				if (resizingBoth) {
					tracker.resizeEdgeTo(columnAfter, columnAfter.getExtent() - deltaX, true);
				}
				break;
		}
	}

	/**
	 * Row counterpart of applyColumnResize: FIXED edits the row and ancestor extents and, for a
	 * row that is outermost at every level, the cell bounds; the other modes resize through the
	 * placer and shift the enclosed elements when the top edge moves.
	 */
	private void applyRowResize(Graph graph, Cell cell, RowItem rowBefore, RowItem rowAfter) {
		if (MODE_FIXED == getMode()) {
			switch (activeEdge) {
				case EDGE_TOP:
					// Moving the top edge down by deltaY shrinks the row by deltaY; the cell's top
					// moves only when the row is first at every level.
					rowBefore.setExtent(rowBefore.getExtent() - deltaY);
					if (rowBefore.getIndex() == 0) {
						boolean l = true;
						LayoutNode po = rowBefore.getParent();
						while (po instanceof RowItem) {
							RowItem ro = (RowItem) po;
							ro.setExtent(ro.getExtent() - deltaY);
							po = ro.getParent();
							l &= (ro.getIndex() == 0);
						}
						if (l) {
							setCellBounds(cell, cell.getX(), cell.getY() + deltaY, cell.getWidth(), cell.getHeight() - deltaY);
						}
					}
					break;
				case EDGE_BOTTOM:
					rowBefore.setExtent(rowBefore.getExtent() + deltaY);
					if (rowBefore.getIndex() == rowBefore.getParent().getRowCount() - 1) {
						boolean r = true;
						LayoutNode po = rowBefore.getParent();
						while (po instanceof RowItem) {
							RowItem ro = (RowItem) po;
							ro.setExtent(ro.getExtent() + deltaY);
							po = ro.getParent();
							r &= (ro.getIndex() == po.getRowCount() - 1);
						}
						if (r) {
							setCellBounds(cell, cell.getX(), cell.getY(), cell.getWidth(), cell.getHeight() + deltaY);
						}
					}
					if (resizingBoth) {
						// The row below the edge shrinks by what the row above it gained; its
						// ancestors follow only when it is a first child.
						rowAfter.setExtent(rowAfter.getExtent() - deltaY);
						if (rowAfter.getIndex() == 0) {
							LayoutNode po = rowAfter.getParent();
							while (po instanceof RowItem) {
								RowItem ro = (RowItem) po;
								ro.setExtent(ro.getExtent() - deltaY);
								po = ro.getParent();
							}
						}
					}
					break;
			}
			return;
		}
		switch (activeEdge) {
			case EDGE_TOP:
				// The elements are collected before the cell's y changes, so they are found at
				// their old place and then moved by deltaY.
				tracker.resizeNodeTo(rowBefore, rowBefore.getExtent() - deltaY, true);
				ElementList elements1 = new ElementList();
				tracker.collectInside(cell.getDrawing(), cell.getBounds(), elements1);
				BendList bends = new BendList();
				tracker.collectNodesInside(graph, cell.getBounds(), bends);
				cell.setBounds(cell.getX(), cell.getY() + deltaY, cell.getWidth(), cell.getHeight());
				tracker.translateElements(graph, elements1, bends, 0.0, deltaY);
				break;
			case EDGE_BOTTOM:
				tracker.resizeNodeTo(rowBefore, rowBefore.getExtent() + deltaY, false);
				if (resizingBoth) {
					tracker.resizeNodeTo(rowAfter, rowAfter.getExtent() - deltaY, true);
				}
				break;
		}
	}


	// sets the cell bounds while the group is closed and routing is switched off
	private void setCellBounds(Cell ti, double x, double y, double w, double h) {
		Group tableCell = ti.asGroup();
		boolean tableOpen = tableCell != null && tableCell.isOpen();
		if (tableOpen) {
			tableCell.setOpen(false);
		}
		try {
			boolean wasRouted = ti.isRouting();
			if (wasRouted) {
				ti.setRouting(false);
			}
			try {
				ti.setBounds(x, y, w, h);
			} finally {
				if (wasRouted) {
					ti.setRouting(wasRouted);
				}
			}
		} finally {
			if (tableOpen) {
				tableCell.setOpen(tableOpen);
			}
		}
	}

	/**
	 * Holders that never received a delegate are skipped, so calling this when no preview was
	 * shown only resets the state and finishes.
	 */
	private void cancelResize() {
		reset();
		if (rowFeedback.getDelegate() != null) {
			rowFeedback.setDelegate((Boundable) null);
			view.removePreview(rowFeedback);
		}
		if (columnFeedback.getDelegate() != null) {
			columnFeedback.setDelegate((Boundable) null);
			view.removePreview(columnFeedback);
		}
		if (tableFeedback.getDelegate() != null) {
			tableFeedback.setDelegate((Boundable) null);
			view.removePreview(tableFeedback);
		}
		view.getGraph().updateLabels();
		finish();
	}

	/**
	 * One marker is reused for the table. The larger inset chooses its style: with a top inset of
	 * 20 and a left inset of 0 it uses offset 20 without the second line; otherwise it uses the
	 * left inset with the second line.
	 */
	protected Boundable createTableFeedback(GroupItem t, Rectangle2D outer) {
		if (tableFeedbackShape == null) {
			tableFeedbackShape = new BarMarker();
		}
		if (t != null) {
			Bounds insets = t.getInsets();
			if (insets.top > insets.left) {
				tableFeedbackShape.setSecondLine(false);
				tableFeedbackShape.setOffset(insets.top);
			} else {
				tableFeedbackShape.setSecondLine(true);
				tableFeedbackShape.setOffset(insets.left);
			}
		}
		tableFeedbackShape.setBounds(outer.getX(), outer.getY(), outer.getWidth(), outer.getHeight());
		return tableFeedbackShape;
	}

	/**
	 * The marker is chosen by identity with rowBefore or rowAfter, and any other row gets null. A
	 * row with insets shows the second line offset by its left inset.
	 */
	protected Boundable createRowFeedback(RowItem r, Rectangle2D outer) {
		BarMarker feedback = null;
		if (r != null && r == rowBefore) {
			if (rowFeedbackShape == null) {
				rowFeedbackShape = new BarMarker();
			}
			feedback = rowFeedbackShape;
		} else if (r != null && r == rowAfter) {
			if (columnFeedbackShape == null) {
				columnFeedbackShape = new BarMarker();
			}
			feedback = columnFeedbackShape;
		} else {
			return null;
		}
		if (r.getInsets() != null) {
			feedback.setSecondLine(true);
			feedback.setOffset(r.getInsets().left);
		}
		feedback.setBounds(outer.getX(), outer.getY(), outer.getWidth(), outer.getHeight());
		return feedback;
	}

	/**
	 * Shares the two markers with the row previews, chosen by identity with columnBefore or
	 * columnAfter; a column with insets draws offset by its top inset without the second line.
	 */
	protected Boundable createColumnFeedback(EdgeItem c, Rectangle2D outer) {
		BarMarker feedback = null;
		if (c != null && c == columnBefore) {
			if (rowFeedbackShape == null) {
				rowFeedbackShape = new BarMarker();
			}
			feedback = rowFeedbackShape;
		} else if (c != null && c == columnAfter) {
			if (columnFeedbackShape == null) {
				columnFeedbackShape = new BarMarker();
			}
			feedback = columnFeedbackShape;
		} else {
			return null;
		}
		if (c.getInsets() != null) {
			feedback.setSecondLine(false);
			feedback.setOffset(c.getInsets().top);
		}
		feedback.setBounds(outer.getX(), outer.getY(), outer.getWidth(), outer.getHeight());
		return feedback;
	}

	/**
	 * Returns the mode used to determine how neighboured rows or columns are resized.
	 *
	 * @return MODE_PROPORTIONAL, MODE_SPLIT or MODE_FIXED
	 * @see #setMode(byte)
	 */
	public byte getMode() {
		return resizeMode;
	}

	/**
	 * Sets the mode that is used to determine how neighboured rows or columns are resized.
	 *
	 * @param mode MODE_PROPORTIONAL, MODE_SPLIT or MODE_FIXED
	 * @see #getMode()
	 */
	public void setMode(byte mode) {
		// Any value other than the three MODE_ constants is rejected with an exception and the
		// mode is kept.
		switch (mode) {
			case MODE_PROPORTIONAL:
			case MODE_SPLIT:
			case MODE_FIXED:
				resizeMode = mode;
				break;
			default:
				throw new IllegalArgumentException();
		}
	}

	/**
	 * Returns whether the bounds of the whole table are shown as feedback while resizing.
	 *
	 * @return default: true
	 * @see #setShowingGuides(boolean)
	 */
	public boolean isShowingGuides() {
		return guidesVisible;
	}

	/**
	 * Enables or disables that the bounds of the whole table are shown as feedback while resizing.
	 *
	 * @param guides default: true
	 * @see #isShowingGuides()
	 */
	public void setShowingGuides(boolean guides) {
		guidesVisible = guides;
	}

	/**
	 * Returns the sensitive pick range at both sides of the cell edges used to interact with the tool.
	 *
	 * @return the default is 5.0d
	 * @see #setSnapDistance(double)
	 */
	public double getSnapDistance() {
		return snapDistance;
	}

	/**
	 * Sets the sensitive pick range at both sides of the cell edges used to interact with the tool.
	 *
	 * @param snapDistance the default is 5.0d
	 * @see #getSnapDistance()
	 */
	public void setSnapDistance(double snapDistance) {
		this.snapDistance = snapDistance;
	}

	/**
	 * Resets the view cursor to the move cursor before the base class ends the mode.
	 */
	public void finish() {
		view.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
		super.finish();
	}

	/**
	 * Returns <code>true</code> when the primary button is pressed and the mouse-event hits a resizable edge;
	 * <code>false</code> otherwise.
	 *
	 * @param event the mouse-event to check
	 * @return whether the event starts a resize
	 */
	public boolean accepts(Mouse2DEvent event) {
		// Running containsPoint here also records the edge that a following press will resize.
		return isPressedPrimary(event) && containsPoint(event.getX(), event.getY());
	}

	/**
	 * Updates the resize action according to the given mouse-event.
	 *
	 * @param event the mouse-event to handle
	 */
	public void update(Mouse2DEvent event) {
		// A press or release counts only with the primary button, drags are always applied, and
		// any other event id cancels the resize.
		switch (event.getId()) {
			case MouseEvent.MOUSE_PRESSED:
				if (isPrimaryButton(event)) {
					startResize(event.getX(), event.getY(), isDragEvent(event));
				}
				break;
			case MouseEvent.MOUSE_DRAGGED:
				updateResize(event.getX(), event.getY());
				break;
			case MouseEvent.MOUSE_RELEASED:
				if (isPrimaryButton(event)) {
					endResize(event.getX(), event.getY());
				}
				break;
			default:
				cancelResize();
		}
	}

	/**
	 * Determines and returns the cursor shape for the specified mouse-event.
	 *
	 * @param event the mouse-event to check
	 * @return the cursor shape to use for the event
	 */
	public Cursor cursorFor(Mouse2DEvent event) {
		// containsPoint overwrites the hit state fields as a side effect; null is returned when no
		// edge is under the pointer.
		if (containsPoint(event.getX(), event.getY())) {
			switch (activeEdge) {
				case EDGE_TOP:
				case EDGE_BOTTOM:
					return Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
				case EDGE_LEFT:
				case EDGE_RIGHT:
					return Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
			}
		}
		return null;
	}
}
