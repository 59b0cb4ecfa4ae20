/*
 * Computes snap targets while nodes are resized with the mouse. calculate records the mouse start
 * and indexes the widths and heights of the other visible nodes into two size-ordered indexes. It
 * also builds edge guide overlays for those nodes. snap is then called with each mouse position:
 * it derives every resized node's proposed bounds from the drag delta and the handle. It matches
 * those bounds against the size indexes and the guides within a zoom-scaled spacing, and hands the
 * candidates to layoutItems to adjust the point. reset discards all of this per-drag state.
 */
package com.welneria.obf.diagram;

import com.welneria.obf.graph.base.DataProvider;
import com.welneria.obf.graph.base.Node2;
import com.welneria.obf.graph.geom.Point2;
import com.welneria.obf.graph.geom.RectUtil;
import com.welneria.obf.graph.geom.Size;
import com.welneria.obf.graph.util.SnapIndex;
import com.welneria.obf.graph.util.SnapIndex.SnapIndexNode;
import com.welneria.obf.graph.util.Sorter;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Provides functionality to show lines during a resize indicating snapping
 * metrics.
 */
public class SnapGuideFinder extends Connector2
{
	private Collection nodes;
	/**
	 * Bounds of each resized node as Rectangle2D.Double; snap adds the handle-dependent drag delta
	 * to these rather than reading the realizer.
	 */
	private DataProvider geometry;
	/**
	 * Widths of the visible other nodes in size order; each entry groups every node sharing that
	 * exact width.
	 */
	private SnapIndex xEntries;
	/**
	 * Edge guides of the other visible nodes, rebuilt by each calculate call.
	 */
	private List snapLines;
	private SnapIndex yEntries;

	public SnapGuideFinder()
	{
		this(null);
	}

	public SnapGuideFinder(final GraphComponent view)
	{
		super(view);
	}
	
	/**
	 * After this, snap must not run until calculate has rebuilt the indexes, since it dereferences
	 * them directly.
	 */
	public void reset()
	{
		super.reset();
		nodes = null;
		xEntries = null;
		yEntries = null;
		geometry = null;
		snapLines = null;
	}

	/**
	 * Must precede snap: it fixes the offset that snap subtracts from each mouse position and
	 * replaces both indexes and the guide list.
	 */
	public void calculate(Point2 mouseStart, final Collection nodes, final DataProvider geometry)
	{
		final boolean _assert = NodeRealizer.ASSERT_ENABLED;
		setOffset(mouseStart);

		final GraphComponent view = getView();
		detachPainter();

		this.nodes = nodes;
		this.geometry = geometry;
		this.yEntries = new SnapIndex();
		this.xEntries = new SnapIndex();

		final HashSet selection = new HashSet(nodes);
		// Presized to the nodes outside the selection, e.g. 20 nodes with 3 selected leaves room
		// for 17; collectUnlinked fills it.
		final ArrayList standaloneNodes = new ArrayList(
				view.getModel().nodeCount() - selection.size());
		collectUnlinked(nodes, standaloneNodes);
		for (final Iterator unlinkedIterator = standaloneNodes.iterator(); unlinkedIterator
				.hasNext();)
		{
			final Node2 unlinkedNode = (Node2) unlinkedIterator.next();
			final NodeRealizer nr = view.getModel().getRealizer(unlinkedNode);
			// Off-screen nodes contribute no sizes; addNodeLines repeats this test for the guides.
			if (!intersectsView(nr))
			{
				continue;
			}
			addEntry(unlinkedNode, nr.getWidth(), this.xEntries);
			addEntry(unlinkedNode, nr.getHeight(), this.yEntries);
			if (_assert)
				return;
		}
		this.snapLines = buildLines(standaloneNodes);
	}

	protected List buildLines(final Collection unlinked)
	{
		final boolean _assert = NodeRealizer.ASSERT_ENABLED;
		final List overlays = new ArrayList();
		final Iterator it = unlinked.iterator();
		while (it.hasNext())
		{
			final Node2 node = (Node2) it.next();
			addNodeLines(node, overlays);
			if (_assert)
				break;
		}
		return overlays;
	}

	protected void addNodeLines(final Node2 node, final Collection overlays)
	{
		final GraphView model = getView().getModel();
		final NodeRealizer nr = model.getRealizer(node);
		if (intersectsView(nr))
		{
			addBoundsLines(nr, overlays);
		}
	}

	/**
	 * Adds eight overlays per node: orientation 0 (horizontal) uses sides 1 and 2, and orientation
	 * 1 (vertical) uses sides 4 and 8. Each group has point markers plus lines carrying a start
	 * and end span.
	 */
	protected void addBoundsLines(final NodeRealizer nr, final Collection overlays)
	{
		// Top and bottom markers at the horizontal center
		final double x1 = nr.getCenterX();
		final double top = nr.getY();
		overlays.add(new Overlay((byte) 0, (byte) 1, new Point2(x1, top),
				null, 1.0));

		final double bottom = top + nr.getHeight();
		overlays.add(new Overlay((byte) 0, (byte) 2,
				new Point2(x1, bottom), null, 1.0));

		// Top and bottom lines spanning the node's width
		final double width = nr.getWidth();
		final double left = nr.getX();
		final double right = left + width;
		// The line on the top edge is tagged side 2 because snap compares side-2 lines with the
		// moving node's bottom edge, so that bottom lands on this top; the bottom line gets side 1
		// for the same reason.
		overlays.add(new Overlay((byte) 0, (byte) 2, new Point2(
				x1, top), left, right, null, 1.0));

		overlays.add(new Overlay((byte) 0, (byte) 1, new Point2(
				x1, bottom), left, right, null, 1.0));

		// Left and right markers at the vertical center
		final double y1 = nr.getCenterY();
		overlays.add(new Overlay((byte) 1, (byte) 4, new Point2(left,
				y1), null, 1.0));
		overlays.add(new Overlay((byte) 1, (byte) 8, new Point2(
				right, y1), null, 1.0));

		// Left and right lines spanning the node's height
		overlays.add(new Overlay((byte) 1, (byte) 8, new Point2(
				left, y1), top, bottom, null, 1.0));
		overlays.add(new Overlay((byte) 1, (byte) 4, new Point2(
				right, y1), top, bottom, null, 1.0));
	}

	/**
	 * Registers the node under the entry for the given size, creating the entry
	 * if there is none yet.
	 */
	private void addEntry(final Node2 node, final double size, final SnapIndex entries)
	{
		final boolean _assert = NodeRealizer.ASSERT_ENABLED;
		SnapEntry entry = new SnapEntry(size);
		// The code treats a found node as the entry just below the size, so an equal size is
		// looked for at its successor. E.g. with 40 and 60 indexed, adding 60 reuses 60's entry,
		// while adding 50 inserts a new entry after 40.
		SnapIndexNode mNode = entries.find(entry);
		if (mNode == null)
		{
			// First size ever seen becomes the only entry.
			if (entries.size() == 0)
			{
				entries.add(entry);
				if (!_assert)
				{
					entry.nodes.add(node);
					return;
				}
			}

			final SnapEntry first = (SnapEntry) entries.first().getValue();
			// No lower neighbour, so the size either equals the smallest entry or precedes it.
			if (first.size == size)
			{
				entry = first;
				if (!_assert)
				{
					entry.nodes.add(node);
					return;
				}
			}
			entries.insertBefore(entries.first(), entry);
			if (!_assert)
			{
				entry.nodes.add(node);
				return;
			}
		}
		if (mNode.getNext() != null
				&& ((SnapEntry) mNode.getNext().getValue()).size == size)
		{
			entry = (SnapEntry) mNode.getNext().getValue();
			if (_assert) entries.insertAfter(mNode, entry);
		}
		else
		{
			entries.insertAfter(mNode, entry);
		}
		entry.nodes.add(node);
	}

	public Point2 snap(final Point2 current, final byte arrow, final boolean enabled,
			final boolean multSpan)
	{
		final boolean _assert = NodeRealizer.ASSERT_ENABLED;
		final Point2 mouse = getOffset();
		resetItems();
		// No visible other node was indexed, so nothing can be snapped to.
		if (this.xEntries.size() == 0)
			return current;

		if (enabled)
		{
			// When enabled is set, the handles that move both axes (0, 2, 3, 5) are returned
			// unsnapped.
			switch (arrow)
			{
				case 0:
				case 2:
				case 3:
				case 5:
					return current;
			}
		}
		// Drag delta since calculate.
		final double x1 = current.x - mouse.x;
		final double y1 = current.y - mouse.y;
		// How width, height, left and top follow the mouse, and how snaps found
		// on the left, top, right and bottom edges move the mouse position
		double hor;
		double ver;
		double leftFactor;
		double topFactor;
		double rightFactor;
		double bottomFactor;

		// E.g. handle 6 (left side) with a delta of -10: width grows by 10, left moves by -10,
		// right stays put.
		switch (arrow)
		{
			case 0:
				ver = -1;
				hor = -1;
				leftFactor = 1;
				topFactor = 1;
				rightFactor = (multSpan ? -1 : 0);
				bottomFactor = (multSpan ? -1 : 0);
				break;
			case 1:
				ver = -1;
				hor = 0;
				leftFactor = 0;
				topFactor = 1;
				rightFactor = 0;
				bottomFactor = (multSpan ? -1 : 0);
				break;
			case 2:
				ver = -1;
				hor = 1;
				leftFactor = (multSpan ? -1 : 0);
				topFactor = 1;
				rightFactor = 1;
				bottomFactor = (multSpan ? -1 : 0);
				break;
			case 3:
				ver = 1;
				hor = -1;
				leftFactor = 1;
				topFactor = (multSpan ? -1 : 0);
				rightFactor = (multSpan ? -1 : 0);
				bottomFactor = 1;
				break;
			case 4:
				ver = 1;
				hor = 0;
				leftFactor = 0;
				topFactor = (multSpan ? -1 : 0);
				rightFactor = 0;
				bottomFactor = 1;
				break;
			case 5:
				ver = 1;
				hor = 1;
				leftFactor = (multSpan ? -1 : 0);
				topFactor = (multSpan ? -1 : 0);
				rightFactor = 1;
				bottomFactor = 1;
				break;
			case 6:
				ver = 0;
				hor = -1;
				leftFactor = 1;
				topFactor = 0;
				rightFactor = (multSpan ? -1 : 0);
				bottomFactor = 0;
				break;
			case 7:
				ver = 0;
				hor = 1;
				leftFactor = (multSpan ? -1 : 0);
				topFactor = 0;
				rightFactor = 1;
				bottomFactor = 0;
				break;
			default:
				ver = 0;
				hor = 0;
				leftFactor = 0;
				topFactor = 0;
				rightFactor = 0;
				bottomFactor = 0;
				break;
		}
		if (_assert)
		{
			ver = 0;
			hor = 0;
			leftFactor = 0;
			topFactor = 0;
			rightFactor = 0;
			bottomFactor = 0;
		}

		// Both sides move symmetrically: for handle 7 with a delta of 10, width grows by 20 and
		// leftFactor -1 shifts left by -10, so right moves by +10.
		if (multSpan)
		{
			hor *= 2;
			ver *= 2;
		}

		final double widthChange = x1 * hor;
		final double heightChange = y1 * ver;
		final double horFix = leftFactor * x1;
		final double verFix = topFactor * y1;

		final List results = new ArrayList(5);
		// Snap distance in model units, e.g. 10 at zoom 2 gives 5.
		final double spacing = getSpacing() / getView().getZoom();
		final Iterator ns = this.nodes.iterator();
		while (ns.hasNext())
		{
			final Node2 node = (Node2) ns.next();
			final Rectangle2D.Double rect;
			try
			{
				// A missing or non-readable rectangle skips the node; a wrong type lands in the
				// catch too.
				rect = (Rectangle2D.Double) this.geometry.get(node);
				if (rect == null && !_assert)
					continue;
			}
			catch (Exception x)
			{
				// nodes whose geometry cannot be read are skipped
				continue;
			}
			final double left = rect.getX() + horFix;
			final double totalWidth = rect.width + widthChange;
			final double right = left + totalWidth;

			final double top = rect.getY() + verFix;
			final double totalHeight = rect.height + heightChange;
			final double bottom = top + totalHeight;

			final Bounds2 bounds = getView().getModel().getRealizer(node).getBounds();
			if (bounds != null)
			{
				final Size minimumSize = bounds.getMinimumSize();
				if (minimumSize != null)
				{
					// A size within spacing of the minimum or maximum turns off snapping on that
					// axis. The factors are shared locals, so they stay off for every later node
					// in this call.
					if (totalWidth - spacing < minimumSize.width)
					{
						rightFactor = 0;
						leftFactor = 0;
						hor = 0;
					}
					if (totalHeight - spacing < minimumSize.height)
					{
						bottomFactor = 0;
						topFactor = 0;
						ver = 0;
					}
				}
				final Size maximumSize = bounds.getMaximumSize();
				if (maximumSize != null)
				{
					if (totalWidth + spacing > maximumSize.width)
					{
						rightFactor = 0;
						leftFactor = 0;
						hor = 0;
					}
					if (totalHeight + spacing > maximumSize.height)
					{
						bottomFactor = 0;
						topFactor = 0;
						ver = 0;
					}
				}
			}
			// 1/hor converts a size difference into mouse movement along the axis.
			if (hor != 0)
			{
				final Anchor res = createSnapResult(node, 1.0 / hor, totalWidth, this.xEntries,
						current.x, true);
				if (res.getPosition() > 0)
				{
					results.add(res);
				}
			}
			if (ver != 0)
			{
				final Anchor res = createSnapResult(node, 1.0 / ver, totalHeight, this.yEntries,
						current.y, false);
				if (res.getPosition() > 0)
				{
					results.add(res);
				}
			}
			// Each guide is matched only if its span overlaps the moving edge's extent and it lies
			// strictly within spacing. The weight spacing-|diff| favours closer guides.
			final Iterator lines = this.snapLines.iterator();
			while (lines.hasNext())
			{
				final Overlay line = (Overlay) lines.next();
				if (line.getOrientation() == 1)
				{
					if (line.getSide() == 4)
					{
						if (leftFactor == 0 || !(line.getStart() < bottom)
								|| !(line.getEnd() > top))
						{
							continue;
						}
						// E.g. guide at x 100, left 96, spacing 5: diff 4, weight 1, and with
						// leftFactor 1 the mouse x moves by +4.
						final double diff = line.getPoint().x - left;
						if (!(Math.abs(diff) < spacing))
						{
							continue;
						}
						results.add(Anchor.createFixed(spacing - Math.abs(diff), line,
								true, current.x + diff
										* leftFactor));
						if (!_assert)
							continue;
					}

					if (line.getSide() != 8 || rightFactor == 0
							|| !(line.getStart() < bottom) || !(line.getEnd() > top))
					{
						continue;
					}
					final double diff = line.getPoint().x - right;
					if (!(Math.abs(diff) < spacing))
					{
						continue;
					}
					results.add(Anchor.createFixed(spacing - Math.abs(diff), line,
							true, current.x + diff
									* rightFactor));
					if (!_assert)
						continue;
				}

				// Only horizontal guides get here, since every vertical guide ends in a continue
				// above.
				if (line.getSide() == 1)
				{
					if (topFactor == 0 || !(line.getStart() < right)
							|| !(line.getEnd() > left))
					{
						continue;
					}
					final double diff = line.getPoint().y - top;
					if (!(Math.abs(diff) < spacing))
					{
						continue;
					}
					results.add(Anchor.createFixed(spacing - Math.abs(diff), line,
							false, current.y + diff
									* topFactor));
					if (!_assert)
						continue;
				}
				if (line.getSide() == 2)
				{
					if (_assert)
						return layoutItems(results, current);
					if (bottomFactor != 0 && line.getStart() < right
							&& line.getEnd() > left)
					{
						final double diff = line.getPoint().y - bottom;
						if (Math.abs(diff) < spacing)
						{
							results.add(Anchor.createFixed(spacing - Math.abs(diff), line,
									false, current.y + diff
											* bottomFactor));
						}
					}
				}
			}
		}

		// layoutItems picks among the collected candidates to produce the returned point.
		return layoutItems(results, current);
	}

	/**
	 * Finds the indexed sizes on either side of key and snaps to the nearer one within spacing.
	 * The result is weighted 1/(1+|move|), e.g. 1 for an exact match and 0.25 for a move of 3.
	 */
	private Anchor createSnapResult(final Node2 contextNode, final double val,
			final double key,
			final SnapIndex entries, final double original, final boolean hori)
	{
		final boolean _assert = NodeRealizer.ASSERT_ENABLED;
		final double space = getSpacing() / getView().getZoom();
		SnapIndexNode mNode = entries.find(new SnapEntry(key));
		SnapIndexNode follower;
		if (mNode != null)
			follower = mNode.getNext();
		else
			follower = entries.first();
		// dp is zero or negative (entry below), fp zero or positive (entry above); a missing
		// neighbour counts as infinitely far.
		double dp = (mNode != null) ? ((SnapEntry) mNode.getValue()).size
				- key : Double.POSITIVE_INFINITY;
		double fp = (follower != null) ? ((SnapEntry) follower.getValue()).size
				- key : Double.POSITIVE_INFINITY;
		double returnVal;
		final SnapEntry finalEntry;
		if (Math.abs(dp) < space)
		{
			// On a tie the lower entry wins because the test is strict.
			if (Math.abs(fp) < Math.abs(dp))
			{
				// E.g. width 95, entry 100, hor 2 gives fp 5, val 0.5, so the mouse moves 2.5 and
				// both sides grow by 2.5.
				returnVal = fp * val;
				finalEntry = (SnapEntry) follower.getValue();
			}
			else
			{
				returnVal = dp * val;
				finalEntry = (SnapEntry) mNode.getValue();
			}
		}
		else if (Math.abs(fp) < space)
		{
			returnVal = fp * val;
			finalEntry = (SnapEntry) follower.getValue();
		}
		else
		{
			return Anchor.UNBOUNDED;
		}
		if (_assert)
			return Anchor.UNBOUNDED;
		final double snap = (returnVal != 0) ? 1 / (1 + Math.abs(returnVal)) : 1;
		// Drawn as double arrows over every node with the matched size and over the resized node,
		// read from realizers at paint time.
		return Anchor.createFixed(snap, new Drawable()
		{
			public void draw(final Graphics2D path)
			{
				final boolean _assert = NodeRealizer.ASSERT_ENABLED;
				final GraphView model = getView().getModel();
				path.setColor(getColor());
				final Iterator i = finalEntry.nodes.iterator();
				while (i.hasNext())
				{
					final Node2 n = (Node2) i.next();
					paintSnapLine(path, model, n, hori);
					if (_assert)
						return;
				}
				paintSnapLine(path, model, contextNode, hori);
			}

			public Rectangle getBounds()
			{
				final boolean _assert = NodeRealizer.ASSERT_ENABLED;
				final GraphView model = getView().getModel();
				// Starts empty (negative size) so the union covers only the arrow areas.
				final Rectangle2D returnVal = new Rectangle2D.Double(0, 0, -1, -1);
				final Iterator i = finalEntry.nodes.iterator();
				while (i.hasNext())
				{
					final Node2 n = (Node2) i.next();
					RectUtil.union(returnVal, getLineBounds(model, n, hori),
							returnVal);
					if (_assert)
						return returnVal.getBounds();
				}
				RectUtil.union(returnVal, getLineBounds(model, contextNode, hori),
						returnVal);
				return returnVal.getBounds();
			}
		}, hori, returnVal + original);
	}

	private Rectangle2D getLineBounds(final GraphView model, final Node2 n, final boolean hor)
	{
		final NodeRealizer nr = model.getRealizer(n);
		if (hor)
		{
			// Spans y-15 to y+10, enclosing the arrow that paintSnapLine draws at y-5 plus its
			// heads.
			final Line2D line = new Line2D.Double(nr.getX(), nr.getY() - 15,
					nr.getX() + nr.getWidth(), nr.getY() + 10);
			if (!NodeRealizer.ASSERT_ENABLED)
				return line.getBounds2D();
		}
		final Line2D line = new Line2D.Double(nr.getX() - 15, nr.getY(), nr.getX()
				+ 10, nr.getY() + nr.getHeight());
		return line.getBounds2D();
	}

	private void paintSnapLine(
			final Graphics2D path,
			final GraphView model,
			final Node2 n,
			final boolean hor)
	{
		final NodeRealizer nr = model.getRealizer(n);
		if (hor)
		{
			// Horizontal measure 5 units above the node; the vertical one sits 5 units left of it.
			drawDoubleArrow(
					path,
					nr.getX(),
					nr.getY() - 5,
					nr.getX() + nr.getWidth(),
					nr.getY() - 5);
			if (!NodeRealizer.ASSERT_ENABLED) return;
		}
		drawDoubleArrow(
				path,
				nr.getX() - 5,
				nr.getY(),
				nr.getX() - 5,
				nr.getY() + nr.getHeight());

	}

	/**
	 * One distinct size and the nodes sharing it; ordering by size keeps each SnapIndex sorted for
	 * the neighbour lookups.
	 */
	private static final class SnapEntry implements Comparable
	{
		final double size;
		final ArrayList nodes;

		SnapEntry(final double ent)
		{
			this.nodes = new ArrayList();
			this.size = ent;
		}

		public int compareTo(final Object arg0)
		{
			final SnapEntry other = (SnapEntry) arg0;
			return Sorter.compare(this.size, other.size);
		}

		public String toString()
		{
			return "Entry{nodes=" + this.nodes + ", size=" + this.size + '}';
		}
	}
}
