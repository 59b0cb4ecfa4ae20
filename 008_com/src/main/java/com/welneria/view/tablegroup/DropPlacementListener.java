/*
 * Shows a preview rectangle while something is dragged over the graph component and, on drop,
 * inserts a new row into a table group node where the preview pointed. dragEnter adds the feedback
 * figure, dragOver moves and resizes it, and drop or dragExit end in reset, which removes it.
 * dragOver and drop return early when no figure is set, so they rely on dragEnter having run
 * first. updateTarget turns a world point into the target container and insert index; dragOver
 * uses that to snap the preview, and drop passes it to insertNewRow through the NestedLayout. The
 * new row takes this listener's height and insets unless autoLayout is on, in which case the
 * preview uses the table's row height and insets and the inserted row is not resized.
 */
package com.welneria.view.tablegroup;

import com.welneria.obf.graph.base.Node2;
import com.welneria.obf.graph.base.NodeList2;
import com.welneria.obf.graph.geom.Insets2;
import com.welneria.obf.diagram.Drawable;
import com.welneria.obf.diagram.GraphComponent;
import com.welneria.obf.diagram.GraphView;
import com.welneria.obf.diagram.HitInfo;
import com.welneria.obf.diagram.NodeRealizer;

import java.awt.Point;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.List;

public class DropPlacementListener
		implements DropTargetListener
{

	private GraphComponent graph;
	/**
	 * Holds the preview figure while a drag is in progress; a null figure means no drag is being
	 * tracked, which dragOver and drop check first.
	 */
	private DropFeedback.Feedback feedback;
	/**
	 * Created lazily and reused for every preview update, so each pointer move only changes its
	 * bounds and insets.
	 */
	private DropFeedback.Preview preview;

	private double dropWidth;
	private double minHeight;
	private double dropHeight;
	private Insets2 insets;
	/**
	 * Deepest nesting level a drop may target; the default Integer.MAX_VALUE puts no limit on it.
	 */
	private int maxLevel;

	private NestedLayout layout;

	/**
	 * Target state written by updateTarget and cleared by reset; insertIndex is a child position
	 * inside targetContainer, where the container's row count means append.
	 */
	private TableGroupNodeRealizer targetRealizer;
	private TableGroupNodeRealizer.RowContainer targetContainer;
	private int insertIndex;

	/**
	 * When true the preview takes the table's row height and insets, and insertNewRow leaves
	 * minimum height, insets and height of the new row alone.
	 */
	private boolean autoLayout;

	public DropPlacementListener(final GraphComponent graph)
	{
		this.graph = graph;
		// The drop height starts at the minimum height of 10, and the preview is 100 wide until it
		// snaps to a row.
		this.minHeight = 10;
		this.dropHeight = minHeight;
		this.dropWidth = 100;
		// Insets2 takes top, left, bottom, right, as the copy in insertNewRow shows, so the
		// default is a left inset of 10.
		this.insets = new Insets2(0,10,0,0);
		this.maxLevel = Integer.MAX_VALUE;
		this.layout = new NestedLayout();
		this.feedback = new DropFeedback.Feedback();
	}

	public NestedLayout getLayout()
	{
		return layout;
	}

	public void setLayout(final NestedLayout layout)
	{
		this.layout = layout;
	}

	/**
	 * Updates the one shared preview figure with the given bounds and insets and returns it.
	 */
	protected Drawable createPreview(final Rectangle2D bounds, final Insets2 insets)
	{
		if (this.preview == null)
		{
			this.preview = new DropFeedback.Preview();
		}
		this.preview.setBounds(bounds.getX(), bounds.getY(),
				bounds.getWidth(), bounds.getHeight());
		this.preview.setInsets(insets);
		return this.preview;
	}

	public void dragEnter(final DropTargetDragEvent dtde)
	{
		// Drag locations are in view coordinates; the preview is placed in world coordinates at
		// the pointer with the default size.
		final Point p = dtde.getLocation();
		final double x = graph.worldXOf(p.x);
		final double y = graph.worldYOf(p.y);
		feedback.setFigure(createPreview(
				new Rectangle2D.Double(x, y, dropWidth, dropHeight), insets));
		graph.addSelection(feedback);
		graph.refresh();
	}

	public void dragOver(final DropTargetDragEvent dtde)
	{
		// No figure means dragEnter has not run or the drag was reset, so there is nothing to
		// move.
		if (feedback.getFigure() == null)
		{
			return;
		}

		final Point p = dtde.getLocation();
		final double x = graph.worldXOf(p.x);
		final double y = graph.worldYOf(p.y);
		final HitInfo hi = new HitInfo(graph, x, y, true);

		// Without a table group node under the pointer the preview just follows the pointer at the
		// default size and insets.
		double nx = x;
		double ny = y;
		double nw = dropWidth;
		double nh = dropHeight;
		Insets2 ins = this.insets;

		// An edge hit counts as its source node, so dragging over an edge can target the node it
		// leaves from.
		final Node2 node = findTarget(hi);
		if (node != null)
		{
			final GraphView view = graph.getModel();
			final NodeRealizer realizer = resolveRealizer(view, node);
			if (realizer instanceof TableGroupNodeRealizer)
			{
				targetRealizer = (TableGroupNodeRealizer) realizer;
				// Sets targetContainer and insertIndex, which the branches below read to snap the
				// preview onto a row boundary.
				updateTarget(targetRealizer, x, y);
				if (autoLayout)
				{
					nh = targetRealizer.getRowHeight();
					ins = targetRealizer.getRowInsets();
				}
				if (targetContainer instanceof TableGroupNodeRealizer.Table)
				{
					final List rows = targetContainer.getChildRows();
					// Snaps to the top of the row at insertIndex, or to the bottom of the last row
					// when insertIndex equals the row count; with three rows and insertIndex 3,
					// index is 2 and yo is that row's height.
					final int index = rows.size() > insertIndex ? insertIndex : insertIndex - 1;
					final TableGroupNodeRealizer.Row2 r2 = (TableGroupNodeRealizer.Row2) rows.get(index);
					final Rectangle2D r2b = r2.getBounds();
					final double yo = rows.size() > insertIndex ? 0 : r2b.getHeight();
					nx = r2b.getX();
					ny = r2b.getY() + yo;
					nw = r2b.getWidth();
				}
				else
				{
					final TableGroupNodeRealizer.Row2 r2 = (TableGroupNodeRealizer.Row2) targetContainer;
					final List rows = r2.getChildRows();
					// An empty nested row has no boundary to snap to, so the preview fills the
					// row's content area inside its insets and is at least as tall as that area.
					if (rows.isEmpty())
					{
						final Rectangle2D r2b = r2.getBounds();
						final Insets2 ins2 = r2.getInsets();
						if (ins2 != null)
						{
							// Example: a row 40 high with top and bottom insets of 5 gives 30,
							// which replaces a drop height of 10.
							final double hhh = r2b.getHeight() - ins2.top - ins2.bottom;
							nx = r2b.getX() + ins2.left;
							ny = r2b.getY() + ins2.top;
							nw = r2b.getWidth() - ins2.left - ins2.right;
							if (hhh > nh)
							{
								nh = hhh;
							}
						}
						else
						{
							nx = r2b.getX();
							ny = r2b.getY();
							nw = r2b.getWidth();
							if (r2b.getHeight() > nh)
							{
								nh = r2b.getHeight();
							}
						}
					}
					else
					{
						// Same snapping rule as the table branch, applied to the nested row's
						// children.
						final int index = rows.size() > insertIndex ? insertIndex : insertIndex - 1;
						final TableGroupNodeRealizer.Row2 r2x = (TableGroupNodeRealizer.Row2) rows.get(index);
						final Rectangle2D r2xb = r2x.getBounds();
						final double yo = rows.size() > insertIndex ? 0 : r2xb.getHeight();
						nx = r2xb.getX();
						ny = r2xb.getY() + yo;
						nw = r2xb.getWidth();
					}
				}
			}
			else
			{
				// A hit node that is not a table group node clears the realizer, but the preview
				// still follows the pointer.
				targetRealizer = null;
			}
		}

		feedback.setFigure(createPreview(
				new Rectangle2D.Double(nx, ny, nw, nh), ins));
		graph.refresh();
	}

	private Node2 findTarget(final HitInfo hi)
	{
		if (hi.hasNode())
		{
			return hi.getNode();
		}
		else if (hi.hasEdge())
		{
			return hi.getEdge().getSourceNode();
		}
		else
		{
			return null;
		}
	}

	public void dropActionChanged(final DropTargetDragEvent dtde)
	{
	}

	public void dragExit(final DropTargetEvent dtde)
	{
		reset();
	}

	public void drop(final DropTargetDropEvent dtde)
	{
		// Without a figure no drag is being tracked; reset still clears any leftover target state.
		if (feedback.getFigure() == null)
		{
			reset();
			return;
		}

		final Point p = dtde.getLocation();
		final double x = graph.worldXOf(p.x);
		final double y = graph.worldYOf(p.y);

		// The target is worked out again from the drop point rather than reused from the last
		// dragOver.
		final HitInfo hi = new HitInfo(graph, x, y, true);
		final Node2 node = findTarget(hi);
		if (node != null)
		{
			final GraphView view = this.graph.getModel();
			final NodeRealizer realizer = resolveRealizer(view, node);
			if (realizer instanceof TableGroupNodeRealizer)
			{
				targetRealizer = (TableGroupNodeRealizer) realizer;
				updateTarget(targetRealizer, x, y);
				if (targetContainer != null)
				{
					// The insertion runs in one update bracket, and finally closes it even when
					// inserting throws.
					view.beginUpdate();
					try {
						final NodeList2 nodes = new NodeList2(node);
						view.fireNodesChanged(nodes.getStyle());

						// The realizer is resolved again after the change notice; if a different
						// table realizer comes back, findEquivalentMarker maps the container
						// chosen on the old one onto it before inserting.
						final NodeRealizer realizer2 = resolveRealizer(view, node);
						if (realizer2 == targetRealizer)
						{
							insertNewRow(targetContainer);
						}
						else if (realizer2 instanceof TableGroupNodeRealizer)
						{
							insertNewRow(NestedLayout.findEquivalentMarker(
									targetContainer,
									(TableGroupNodeRealizer) realizer2));
						}
					} finally {
						view.endUpdate();
					}
				}
			}
		}
		
		// Reached on every path once a figure was present, so the feedback is removed whether or
		// not a row was inserted.
		reset();
	}

	private void insertNewRow(final TableGroupNodeRealizer.RowContainer rc)
	{
		// Height of the container row before the insert, or -1 when the container is the table.
		double oldh = -1;
		if (rc instanceof TableGroupNodeRealizer.Row2)
		{
			oldh = ((TableGroupNodeRealizer.Row2) rc).getHeight();
		}
		final TableGroupNodeRealizer.Row2 row = layout.insertRow(rc, insertIndex);
		if (!autoLayout)
		{
			// Each row gets its own Insets2 instance, so later changes to this listener's insets
			// object do not reach rows already inserted.
			row.setMinHeight(getMinHeight());
			final Insets2 ins = getInsets();
			if (ins != null)
			{
				row.setInsets(
						new Insets2(ins.top, ins.left, ins.bottom, ins.right));
			}
			// When the new row is the container's only child it grows to fill the parent's content
			// height; example: drop height 10, old parent height 50 and insets 5 and 5 give rit
			// 10, and since 20 is below 50 the row gets 40.
			if (rc.getRowCount() == 1)
			{
				final Insets2 rins = ((TableGroupNodeRealizer.Row2) rc).getInsets();
				final double rit = rins != null ?
						rins.top + rins.bottom : 0;
				final double nh = (dropHeight + rit >= oldh) ?
						dropHeight : (oldh - rit);
				layout.resizeRow(row, nh, false);
			}
			else
			{
				layout.resizeRow(row, dropHeight, false);
			}
		}
	}

	/**
	 * Removes the feedback only when a figure is shown, then always clears the target so the next
	 * drag starts at insert index 0.
	 */
	private void reset()
	{
		if (feedback.getFigure() != null)
		{
			feedback.setFigure(null);
			graph.removeNode(feedback);
			graph.refresh();
		}
		targetRealizer = null;
		targetContainer = null;
		insertIndex = 0;
	}

	/**
	 * Chooses where a drop at (x, y) lands on table h: beside the hit row, inside it, or at a
	 * table level position when no row is hit.
	 */
	private void updateTarget(final TableGroupNodeRealizer h,
			final double x, final double y)
	{
		final TableGroupNodeRealizer.Row2 rendRow = h.getTable().getRowAt(x, y);
		if (rendRow != null)
		{
			// Level 1 is a row directly in the table; each enclosing row adds one.
			int level = 1;
			TableGroupNodeRealizer.RowContainer p = rendRow.getParent();;
			while ((p instanceof TableGroupNodeRealizer.Row2))
			{
				level++;
				p = ((TableGroupNodeRealizer.Row2) p).getParent();
			}
			TableGroupNodeRealizer.Row2 row = rendRow;
			// Example: with maxLevel 2 and a hit row at level 4, the loop climbs two parents to
			// the level 2 ancestor.
			if (level > this.maxLevel)
			{
				// reduce nesting level to fit limit
				for (int i = level - this.maxLevel; i > 0; i--)
				{
					row = (TableGroupNodeRealizer.Row2) row.getParent();
				}
				level = this.maxLevel;
			}
			final Rectangle2D rr = row.getBounds();
			final Insets2 ins = row.getInsets();

			// At the level limit, or with the pointer in the row's left inset, the drop becomes a
			// sibling, before the row in its upper half and after it in its lower half; otherwise
			// it becomes a child, first when above the top inset and last otherwise.
			if (level == this.maxLevel
					|| (ins != null && x < (rr.getX() + ins.left)))
			{
				this.targetContainer = row.getParent();
				if (y < rr.getY() + (rr.getHeight() / 2))
				{
					this.insertIndex = row.getIndex();
				}
				else
				{
					this.insertIndex = row.getIndex() + 1;
				}
			}
			else
			{
				this.targetContainer = row;
				if (ins != null && y < (rr.getY() + ins.top))
				{
					this.insertIndex = 0;
				}
				else
				{
					this.insertIndex = row.getRowCount();
				}
			}
		}
		else
		{
			final TableGroupNodeRealizer.Table tab = h.getTable();
			this.targetContainer = tab;
			this.insertIndex = 0;
			// Counts rows whose vertical midpoint lies above the pointer, starting at the node's
			// top plus its header offset; example: top 0, offset 20 and rows 30 and 40 high give
			// midpoints 35 and 80, so y 50 yields index 1.
			double rh = h.getY() + h.getHeaderTop();
			for (final Iterator it = tab.getChildRows().iterator(); it.hasNext();)
			{
				final TableGroupNodeRealizer.Row2 row = (TableGroupNodeRealizer.Row2) it.next();
				final double rMid = rh + (row.getHeight() / 2);
				if (y < rMid)
				{
					break;
				}
				this.insertIndex++;
				rh += row.getHeight();
			}
		}
	}

	// convenience methods

	public double getDropHeight()
	{
		return dropHeight;
	}

	public void setDropHeight(final double dropHeight)
	{
		// Never below the minimum height; example: minimum 10 and a request of 5 store 10.
		this.dropHeight = Math.max(dropHeight, getMinHeight());;
	}

	public double getMinHeight()
	{
		return minHeight;
	}

	public void setMinHeight(final double minHeight)
	{
		this.minHeight = minHeight;
		// Raising the minimum above the drop height lifts the drop height with it; lowering it
		// leaves the drop height as is.
		if (minHeight > getDropHeight())
		{
			setDropHeight(minHeight);
		}
	}

	public Insets2 getInsets()
	{
		return insets;
	}

	public void setInsets(final Insets2 insets)
	{
		this.insets = insets;
	}

	public int getMaxLevel()
	{
		return maxLevel;
	}

	public void setMaxLevel(final int maxLevel)
	{
		// Zero and negative levels are ignored and the previous limit stays.
		if (maxLevel > 0)
		{
			this.maxLevel = maxLevel;
		}
	}

	public boolean isAutoLayout()
	{
		return autoLayout;
	}

	public void setAutoLayout(final boolean boolVal)
	{
		this.autoLayout = boolVal;
	}

	public double getDropWidth()
	{
		return dropWidth;
	}

	public void setDropWidth(final double dropWidth)
	{
		this.dropWidth = dropWidth;
	}

	private static NodeRealizer resolveRealizer(final GraphView view, final Node2 node)
	{
		// dragOver and drop both use this one lookup, and drop compares two of its results to
		// notice a replaced realizer.
		return NestedLayout.resolveSource(view, node);
	}

}
