/*
 * Cuts a wide graph layout into bands along the x axis at positions no node or edge point spans,
 * places the bands one below another, and reroutes every edge that crosses a cut. applyLayout
 * drives the work: it runs an optional core layouter, sweeps the sorted x stops of nodes and
 * edges, and builds bands either at a fixed width or by bisecting the width until the layout's
 * width-to-height ratio nears the target. It then assigns edge cells to bands, splits edges at
 * each band boundary, sizes and offsets the bands, routes detours, moves the nodes and finally
 * runs an orthogonal port layouter. In stacked mode every odd band is turned by 180 degrees, so
 * detours go around the left or right side; otherwise they loop below the band. The Band objects,
 * the per-edge NodeCell arrays and the node-to-band array are shared state that each step reads
 * and extends, so the steps depend on the order applyLayout calls them in.
 */
package app.layout;

import app.geom.Angles;
import app.geom.Point2;
import app.linked.ChainList;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.ListCell;
import app.linked.Node3;
import app.linked.NodeCursor;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BandLayout extends AbstractLayouter {

	/**
	 * Gap added between stacked bands and around edge detours.
	 */
	private double padding = 10;
	private boolean stacked = true;
	private boolean fixedWidth = false;
	/**
	 * Target width-to-height ratio, used when fixedWidth is false.
	 */
	private double aspectRatio = 1.0;
	/**
	 * Band width used by buildBands when fixedWidth is true.
	 */
	private double targetWidth = 500;
	private boolean mirrored = false;

	/**
	 * Distance between parallel edge tracks where edges cross a band boundary; n crossings take (n
	 * - 1) * spacing.
	 */
	double spacing = 5;

	public double getSpacing() {
		return spacing;
	}

	public void setSpacing(double spacing) {
		this.spacing = spacing;
	}

	public boolean isMirrored() {
		return mirrored;
	}

	public void setMirrored(boolean mirrored) {
		this.mirrored = mirrored;
	}

	public double getPadding() {
		return this.padding;
	}

	public void setPadding(double padding) {
		this.padding = padding;
	}

	public boolean isStacked() {
		return stacked;
	}

	public boolean isFixedWidth() {
		return fixedWidth;
	}

	public void setFixedWidth(boolean fixedWidth) {
		this.fixedWidth = fixedWidth;
	}

	public double getAspectRatio() {
		return aspectRatio;
	}

	public void setAspectRatio(double aspectRatio) {
		this.aspectRatio = aspectRatio;
	}

	public double getTargetWidth() {
		return targetWidth;
	}

	public void setTargetWidth(double targetWidth) {
		this.targetWidth = targetWidth;
	}

	public void setStacked(boolean stacked) {
		this.stacked = stacked;
	}

	@Override
	public boolean accepts(LayoutGraph graph) {
		// With no core layouter every graph is accepted.
		return getCoreLayouter() == null || getCoreLayouter().accepts(graph);
	}

	@Override
	public void applyLayout(LayoutGraph graph) {
		if (getCoreLayouter() != null) {
			getCoreLayouter().applyLayout(graph);
		}

		// The core layouter runs even for an empty graph, but band splitting needs at least one
		// node.
		if (graph == null || graph.nodeCount() <= 0) {
			return;
		}

		Pass mirrorH = null;
		Pass mirrorV = null;

		double ratio = aspectRatio;

		// Two Pass transforms are applied up front and undone in reverse order at the end, and the
		// target ratio is inverted, for example 2.0 becomes 0.5.
		if (mirrored) {
			mirrorH = new Pass((byte) 2);
			mirrorV = new Pass((byte) 1);
			mirrorH.apply(graph);
			mirrorV.apply(graph);
			ratio = 1 / aspectRatio;
		}

		Rectangle bounds = graph.getBoundingBox();
		double bbRatio = (double) bounds.width / (double) bounds.height;

		// Splitting happens only when forced by fixedWidth or when the current layout is wider
		// than the target ratio; otherwise only the optional mirroring is applied and undone.
		if (fixedWidth || ratio < bbRatio) {

			NodeCell[][] cells = new NodeCell[graph.edgeSlotCount()][];

			ChainList chain = buildChain(graph, cells);
			chain.sortNatural();

			List vspans = new ArrayList();

			// level counts how many node spans overlap the current stop; a span of x values starts
			// when it rises from 0 and ends when it drops back to 0.
			int level = 0;
			double vstart = ((LayoutPoint) chain.peekFirst()).pos;
			Marker startMarker = null;

			for (ListCell c = chain.firstNode(); c != null; c = c.next()) {
				LayoutPoint p = (LayoutPoint) c.value();

				// kind 0 opens a node's span, kind 1 closes it
				if (p.kind == 0) {
					// Only the first opening of an overlapping group starts a span; a start marker
					// is linked in right after it.
					if (level++ == 0) {
						startMarker = new Marker(p.pos, true);
						chain.addAfter(startMarker, c);
						vstart = p.pos;
					}
				} else {
					// The end marker records its position in the matching start marker, which is
					// then cleared.
					if (--level == 0) {
						startMarker.endPos = p.pos;
						startMarker = null;
						c = chain.addBefore(new Marker(p.pos, false), c);
						vspans.add(new double[] { vstart, p.pos });
					}
				}
			}
			// With a single span every x position is covered by some node, so there is no place to
			// cut and the graph is left as laid out.
			if (vspans.size() > 1) {
				addBands(graph, cells, chain);
				chain.sortNatural();

				Band[] nodeBands = new Band[graph.nodeSlotCount()];
				Band[] bands;

				if (fixedWidth) {
					bands = buildBands(chain, cells, nodeBands, targetWidth);
				} else {
					bands = fitBands(chain, cells, nodeBands, ratio);
				}

				// linkBands must follow band building, because buildBands fills nodeBands and
				// insertWaypoints reads the band of each end cell.
				linkBands(graph, nodeBands, cells);
				insertWaypoints(graph, cells, bands);
				// assignOffsets collects crossing cells into bands, which resizeBands then sorts
				// and uses for bounds, so it must come first.
				assignOffsets(graph, cells);
				resizeBands(bands);
				computeBandPositions(bands);
				// Edge routing runs before placeNodes, so the end points it reads are still in the
				// unshifted coordinates the band bounds use.
				routeEdges(graph, cells, bands, nodeBands);
				placeNodes(bands, graph);
				new OrthogonalPortLayouter().applyLayout(graph);
			}
		}

		if (mirrored) {
			mirrorV.restore(graph);
			mirrorH.restore(graph);
		}
	}

	/**
	 * Bisects the band width between 50 and the total x extent plus 1000, keeping whichever width
	 * gave a ratio closest to the target relative to it. Example: with aMin 50 and aMax 2050 the
	 * first probe is 1050; if it yields a ratio above the target, aMax becomes 1050. The search
	 * stops after 20 probes or once the interval is under 10.
	 */
	private Band[] fitBands(ChainList chain, NodeCell[][] cells, Band[] bands, double ratio) {

		double aMin = 50;

		Band[] result = buildBands(chain, cells, bands, aMin);
		Rectangle2D.Double bnds = boundsOf(result);
		double aMinRatio = bnds.width / bnds.height;

		// Even the narrowest width yields a layout wider than the target, so nothing better is
		// possible.
		if (ratio < aMinRatio) {
			return result;
		}

		double aMax = ((Stop) chain.lastNode().value()).pos - ((Stop) chain.firstNode().value()).pos + 1000.0;

		result = buildBands(chain, cells, bands, aMax);
		bnds = boundsOf(result);
		double aMaxRatio = bnds.width / bnds.height;

		// Even the widest width yields a layout taller than the target.
		if (ratio > aMaxRatio) {
			return result;
		}

		double best = aMax;
		double vratio = aMaxRatio;

		if (Math.abs(aMinRatio / ratio - 1) < Math.abs(aMaxRatio / ratio - 1)) {
			best = aMin;
			vratio = aMinRatio;
		}

		for (int i = 0; i < 20; i++) {
			double a = aMax * 0.5 + aMin * 0.5;
			result = buildBands(chain, cells, bands, a);
			bnds = boundsOf(result);
			double a_ratio = bnds.width / bnds.height;

			if (Math.abs(a_ratio / ratio - 1) < Math.abs(vratio / ratio - 1)) {
				vratio = a_ratio;
				best = a;
			}
			if (a_ratio > ratio) {
				aMax = a;
			} else {
				aMin = a;
			}

			if (aMax - aMin < 10) {
				break;
			}

		}
		// Bands are rebuilt with the best width, because the last probe may not be the best one
		// and buildBands refills the shared nodeBands array on each call.
		return buildBands(chain, cells, bands, best);
	}

	/**
	 * Measures the bounding box the bands would have once placed, without keeping the placement.
	 * Each band is widened by room for its open cells, spacing * count + padding; in stacked mode
	 * odd bands grow to the left, because they are mirrored.
	 */
	private Rectangle2D.Double boundsOf(Band[] bands) {
		computeBandPositions(bands);
		// Starts as an empty rectangle with negative size.
		Rectangle2D.Double bnds = new Rectangle2D.Double(0, 0, -1, -1);
		for (int i = 0; i < bands.length; i++) {
			Band band = bands[i];
			Rectangle2D.Double r2 = (Rectangle2D.Double) band.bounds.clone();
			r2.x += band.dx;
			r2.y += band.dy;

			if (band.openCells != null && band.openCells.size() > 0) {

				if (!stacked) {
					r2.width += (spacing * band.openCells.size() + padding);
				} else {
					if ((i & 1) == 1) {
						r2.x -= (spacing * band.openCells.size() + padding);
						r2.width += (spacing * band.openCells.size() + padding);
					} else {
						r2.width += (spacing * band.openCells.size() + padding);
					}
				}
			}

			// In non-stacked mode a band also needs room for the edges leaving the previous band,
			// on the left for even bands and on the right for odd ones.
			if (i > 0 && !stacked) {
				Band pband = bands[i - 1];
				if (pband.openCells != null && pband.openCells.size() > 0) {

					if ((i & 1) == 0) {
						r2.x -= (spacing * pband.openCells.size() + padding);
						r2.width += (spacing * pband.openCells.size() + padding);
					} else {
						r2.width += (spacing * pband.openCells.size() + padding);
					}

				}
			}

			Angles.union(bnds, r2, bnds);
		}

		// Offsets are reset, since computeBandPositions only assigns offsets to bands with
		// non-negative width and never to band 0, so stale values would carry into the next probe.
		for (int i = 0; i < bands.length; i++) {
			Band band = bands[i];
			band.dy = 0;
			band.dx = 0;
		}

		return bnds;
	}

	/**
	 * Each node contributes two stops, kind 0 at its left x and kind 1 at its right x.
	 */
	private ChainList buildChain(LayoutGraph graph, NodeCell[][] cells) {
		ChainList chain = new ChainList();
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			Node3 v = nc.node();
			NodeBounds bounds = graph.getNodeLayout(v);
			chain.add(new LayoutPoint(v, bounds.getX(), 0));
			chain.add(new LayoutPoint(v, bounds.getX() + bounds.getWidth(), 1));
		}

		return chain;
	}

	/**
	 * Builds one cell array per edge of length bends + 2: index 0 is the source end (type 0),
	 * indices 1 to bends hold the bends (type 1) and the last index holds the target end (type 2).
	 * Every cell also joins the sweep chain. The index passed to a bend cell is its 0-based bend
	 * number, and the target cell gets the bend count.
	 */
	private void addBands(final LayoutGraph graph, NodeCell[][] cells, final ChainList chain) {
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			Edge e = ec.edge();
			NodeCell[] c2 = new NodeCell[graph.getEdgeLayout(e).pointCount() + 2];
			cells[e.index()] = c2;

			// cell types: 0 source end, 1 bend, 2 target end
			chain.add(c2[0] = new NodeCell(e, graph.getSourcePointAbs(e), 0, 0));
			ChainList x = graph.getPoints(e);

			int i = 0;
			for (ListCell p = x.firstNode(); p != null; p = p.next(), i++) {
				Point2 bp = (Point2) p.value();
				NodeCell cellp = new NodeCell(e, bp, i, 1);
				c2[i + 1] = cellp;
				chain.add(cellp);
			}
			chain.add(c2[i + 1] = new NodeCell(e, graph.getTargetPointAbs(e), i, 2));
		}

	}

	private void placeNodes(Band[] bands, LayoutGraph graph) {

		// Band 0 is never moved, since its offsets stay zero.
		for (int i = 1; i < bands.length; i++) {
			Band b = bands[i];

			// Unmirrored bands only translate their nodes by the band offset.
			if (!stacked || (i & 1) == 0) {

				double x = b.dx;
				double y = b.dy;

				for (ListCell c = b.nodes.firstNode(); c != null; c = c.next()) {
					Node3 v = (Node3) c.value();
					NodeBounds vb = graph.getNodeLayout(v);
					vb.setLocation(vb.getX() + x, vb.getY() + y);
				}

			} else {

				// mirror the nodes inside the band and flip their port offsets
				for (ListCell c = b.nodes.firstNode(); c != null; c = c.next()) {
					Node3 v = (Node3) c.value();
					NodeBounds vb = graph.getNodeLayout(v);
					// Turns the node by 180 degrees inside the band bounds. Example: with bounds x
					// 100 to 300 and a node at x 120 of width 40, the new x is 100 + dx + (300 -
					// 160) = 240 + dx.
					vb.setLocation(b.bounds.x + b.dx + (b.bounds.getMaxX() - (vb.getX() + vb.getWidth())), b.dy
							+ b.bounds.y + (b.bounds.y + b.bounds.height) - (vb.getY() + vb.getHeight()));

					// Port offsets are negated so the edge ends stay on the same side of the
					// turned node.
					for (Edge e = v.firstInEdge(); e != null; e = e.nextInEdge()) {
						Point2 t = graph.getTargetPoint(e);
						graph.setTargetPoint(e, new Point2(-t.x, -t.y));
					}

					for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
						Point2 t = graph.getSourcePoint(e);
						graph.setSourcePoint(e, new Point2(-t.x, -t.y));
					}
				}
			}
		}
	}

	/**
	 * Rebuilds each edge's bend list in final coordinates. For every pair of consecutive points in
	 * different bands, addBandEdges first inserts the detour, then the bend is translated into its
	 * band, or mirrored for odd bands in stacked mode. Index i starts at 1 because cell 0 is the
	 * source end.
	 */
	private void routeEdges(LayoutGraph graph, NodeCell[][] cells,
			Band[] bands, Band[] bands2) {

		for (EdgeCursor c = graph.edges(); c.ok(); c.next()) {
			Edge e = c.edge();
			ChainList x = graph.getPoints(e);

			ChainList newPoints = new ChainList();
			NodeCell[] c0 = cells[e.index()];
			Band b1 = c0[0].band;
			Point2 bpp = null;
			Point2 newpoint;

			bpp = graph.getSourcePointAbs(e);
			int i = 1;
			for (ListCell p = x.firstNode(); p != null; p = p.next(), i++) {

				Point2 bp = (Point2) p.value();
				Band b2 = c0[i].band;

				addBandEdges(b2, b1, bands, bpp, bp, newPoints, c0[i].slot);
				bpp = bp;
				b1 = b2;

				if (stacked) {
					if ((b2.index & 1) == 0) {
						newpoint = new Point2(bp.x + b2.dx, bp.y + b2.dy);
						newPoints.add(newpoint);
					} else {
						newpoint = new Point2(b2.bounds.x + b2.dx + (b2.bounds.getMaxX() - bp.x),
								b2.dy + b2.bounds.y + (b2.bounds.y + b2.bounds.height - bp.y));
						newPoints.add(newpoint);
					}
				} else {
					newpoint = new Point2(bp.x + b2.dx, bp.y + b2.dy);
					newPoints.add(newpoint);
				}
			}

			// The end points themselves are not added; only a detour is appended when the target
			// lies in another band than the last bend.
			Point2 bp = graph.getTargetPointAbs(e);

			Band b2 = c0[c0.length - 1].band;
			if (b2 != b1) {
				addBandEdges(b2, b1, bands, bpp, bp, newPoints,
						c0[c0.length - 1].slot);
			}

			graph.setPoints(e, newPoints);
		}
	}

	/**
	 * Splits edge segments that skip bands, so consecutive cells of an edge lie in the same or
	 * adjacent bands. A segment spanning gap bands gets |gap| - 1 new bend cells at the boundaries
	 * crossed, each with y interpolated along the segment. Example: gap 3 runs the loop for k2 = 3
	 * and 2, adding two cells. The new point goes into the edge's point list at i - 1, since cell
	 * indices are point indices shifted by the source cell, and later cells are renumbered.
	 */
	private void insertWaypoints(LayoutGraph g, NodeCell[][] bandEdges,
			Band[] bands) {

		for (EdgeCursor c = g.edges(); c.ok(); c.next()) {
			Edge e = c.edge();
			NodeCell[] cc = bandEdges[e.index()];
			NodeCell lc = cc[0];

			for (int i = 1; i < cc.length; i++) {
				NodeCell c2 = cc[i];
				Band b1 = lc.band;
				Band b2 = c2.band;
				int gap = b2.index - b1.index;
				if (gap != 0) {
					int sign = (gap > 0) ? 1 : -1;
					ArrayList list;

					// i is advanced with each insertion, so it keeps pointing at c2 and lc = cc[i]
					// below resumes from the original cell.
					for (int k2 = gap; k2 > 1; k2--, i++) {
						list = new ArrayList(Arrays.asList(cc));
						Band b = bands[lc.band.index + sign];
						// Interpolate the coordinate

						Point2 ep = NodeCell.pointOf(lc);
						Band bb = lc.band;
						double y = interpolateY(NodeCell.pointOf(c2), ep, bb);
						// Moving forward, the cut is the right limit of the band being left.
						Point2 p = new Point2(bb.limit, y);

						lc = new NodeCell(e, p, i, 1);
						lc.band = b;
						list.add(i, lc);

						ChainList points = g.getPoints(e);

						points.add(i - 1, p);
						g.setPoints(e, points);
						for (int ll = i + 1; ll < list.size(); ll++) {
							NodeCell cell = (NodeCell) list.get(ll);
							NodeCell.setIndex(cell, ll);
						}
						cc = (NodeCell[]) list.toArray(new NodeCell[list.size()]);
						bandEdges[e.index()] = cc;
					}

					for (int k2 = gap; k2 < -1; k2++, i++) {
						list = new ArrayList(Arrays.asList(cc));
						Band b = bands[lc.band.index + sign];
						// Interpolate the coordinate

						Point2 ep = (Point2) (NodeCell.pointOf(lc));
						Band bb = b;
						double y = interpolateY(NodeCell.pointOf(c2), ep, bb);
						// Moving backward, the cut is the limit of the band being entered, which
						// is the boundary with the band being left.
						Point2 p = new Point2(b.limit, y);
						lc = new NodeCell(e, p, i, 1);
						lc.band = b;
						list.add(i, lc);

						ChainList points = g.getPoints(e);

						points.add(i - 1, p);
						g.setPoints(e, points);
						for (int ll = i + 1; ll < list.size(); ll++) {
							NodeCell cell = (NodeCell) list.get(ll);
							NodeCell.setIndex(cell, ll);
						}
						cc = (NodeCell[]) list.toArray(new NodeCell[list.size()]);
						bandEdges[e.index()] = cc;
					}
				}
				lc = cc[i];
			}
		}
	}

	/**
	 * Puts the end cells of each edge into the band of their node: the last cell gets the target
	 * node's band, cell 0 the source node's band.
	 */
	private void linkBands(LayoutGraph graph, Band[] bands,
			NodeCell[][] bandEdges) {

		for (NodeCursor c = graph.nodes(); c.ok(); c.next()) {
			Node3 v = c.node();
			Band b = bands[v.index()];

			for (Edge e = v.firstInEdge(); e != null; e = e.nextInEdge()) {
				NodeCell[] cc = bandEdges[e.index()];
				cc[cc.length - 1].band = b;
			}

			for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
				NodeCell[] cc = bandEdges[e.index()];
				cc[0].band = b;
			}
		}

	}

	/**
	 * Orders the crossing cells of each band, numbers them into slots and extends the band bounds
	 * vertically over the crossing y range at both of its boundaries. The next band is also
	 * extended at its left edge. The slots are later used as lane offsets in addBandEdges.
	 */
	private void resizeBands(Band[] bands) {

		for (int i = 0; i < bands.length; i++) {
			Band band = bands[i];
			band.cells.sortBy(new Listener(this));

			int k = 0;
			double lo = Double.MAX_VALUE;
			double hi = -Double.MAX_VALUE;

			for (ListCell c = band.cells.firstNode(); c != null; c = c.next(), k++) {
				NodeCell bec = (NodeCell) c.value();
				bec.slot = k;
				hi = Math.max(hi, bec.y);
				lo = Math.min(lo, bec.y);
			}

			if (band.cells.size() > 0) {
				if (i > 0) {
					// A zero-width rectangle at the previous band's limit grows only the height
					// range at the band's left side.
					Rectangle2D.Double left = new Rectangle2D.Double(
							bands[i - 1].limit, lo, 0, hi - lo);
					Angles.union(band.bounds, left, band.bounds);

					Rectangle2D.Double right = new Rectangle2D.Double(band.limit,
							lo, 0, hi - lo);
					Angles.union(band.bounds, right, band.bounds);
				} else {
					Rectangle2D.Double right = new Rectangle2D.Double(band.limit,
							lo, 0, hi - lo);
					Angles.union(band.bounds, right, band.bounds);
				}
				if (i < bands.length - 1) {
					Rectangle2D.Double s2 = new Rectangle2D.Double(band.limit, lo,
							0, hi - lo);
					Rectangle2D.Double t2 = bands[i + 1].bounds;
					Angles.union(t2, s2, t2);
				}

			}
		}

	}

	/**
	 * For each segment that changes band, stores in the later cell the y where the segment meets
	 * the boundary and files the cell with the band on the left of that boundary, whose limit is
	 * the cut. This relies on insertWaypoints having reduced every gap to 1 or -1.
	 */
	private void assignOffsets(LayoutGraph graph, NodeCell[][] bandEdges) {

		for (EdgeCursor c = graph.edges(); c.ok(); c.next()) {
			Edge e = c.edge();
			NodeCell[] cc = bandEdges[e.index()];
			NodeCell n1 = cc[0];

			for (int i = 1; i < cc.length; i++) {

				NodeCell n2 = cc[i];
				Band b = n2.band;
				int gap = b.index - n1.band.index;
				if (gap != 0) {
					Point2 p1 = NodeCell.pointOf(n1);
					Point2 p2 = NodeCell.pointOf(n2);
					Band band = (gap > 0) ? n1.band : n2.band;
					n2.y = interpolateY(p2, p1, band);
					band.cells.add(n2);
				}
				n1 = n2;
			}
		}
	}

	/**
	 * Sets each band's index and offsets. The band's left edge is aligned with the shifted left
	 * edge of the previous band, and the band is placed below it with padding. Bands with negative
	 * width keep their offsets.
	 */
	private void computeBandPositions(Band[] bands) {
		for (int i = 1; i < bands.length; i++) {
			Band p = bands[i - 1];
			Band band = bands[i];

			band.index = i;

			if (band.bounds.width >= 0) {

				double y2 = 0;
				double x2 = 0;
				x2 = p.bounds.x + p.dx - band.bounds.x;

				if (stacked) {
					y2 = p.bounds.getMaxY() + p.dy - band.bounds.y + padding;
				} else {

					// In non-stacked mode detours run below the previous band, so its open cells
					// add (n - 1) * spacing + 2 * padding.
					if (p.openCells.size() > 0) {
						y2 = p.dy + p.bounds.getMaxY() - band.bounds.y + p.openCells.size()
								* spacing - spacing + (padding * 2);
					} else {
						y2 = p.dy + p.bounds.getMaxY() - band.bounds.y + (padding);
					}
				}
				band.dx = x2;
				band.dy = y2;
			}
		}

		if (!stacked) {
			for (int i = 1; i < bands.length; i++) {
				Band p = bands[i - 1];
				Band band = bands[i];

				if (p.openCells.size() > 0) {
					// Example: spacing 5, padding 10 and 3 open cells give 3 * 5 - 5 + 10 = 20 of
					// horizontal shift.
					double x2 = p.openCells.size() * spacing - spacing + padding;
					band.dx += x2;
				}
			}

		} else {
			for (int i = 1; i < bands.length; i++) {
				// In stacked mode, odd band i and the even band after it both shift by the room
				// for the odd band's open cells.
				Band band = (bands[(i & 1) == 1 ? i : i - 1]);
				Band band2 = bands[i];

				if (band.openCells != null && band.openCells.size() > 0) {
					double x2 = band.openCells.size() * spacing - spacing + padding;
					band2.dx += x2;
				}
			}
		}
	}

	/**
	 * Sweeps the sorted stops and starts a new band whenever the next stop lies past every stop
	 * seen so far and past the room left in the current band. The room r is the target width minus
	 * the room reserved for the open edge cells, but at least 100. Example: target 500, spacing 5,
	 * padding 10 and two open cells give y = 15 and r = 485. The open list of each band becomes
	 * its openCells when the band is closed.
	 */
	private Band[] buildBands(ChainList points, NodeCell[][] bandEdges,
			Band[] bands, double targetWidth) {

		ArrayList junk = new ArrayList();
		ChainList edges = new ChainList();
		ChainList nodes = new ChainList();

		double lo, border, cx;
		lo = -Double.MAX_VALUE;
		cx = ((Stop) points.peekFirst()).pos;
		Band band = new Band(Double.MAX_VALUE);
		junk.add(band);
		double sum = 0;
		border = cx;

		for (ListCell c = points.firstNode(); c != null; c = c.next()) {

			Stop p = (Stop) c.value();
			// A cut is allowed only strictly after the previous stop and beyond the largest extent
			// seen so far, so nothing straddles it.
			if (lo < p.pos && p.pos > border) {
				double y = 0;

				int n = nodes.size();
				if (n > 0) {
					y = n * spacing - spacing + padding;
				}

				double r = Math.max(targetWidth - sum - y, 100);

				// Cuts repeatedly at cx + r while the stop is still beyond the band's room.
				while (p.pos >= cx + r) {
					ChainList prev = nodes;
					nodes = new ChainList(nodes);

					lo = Math.max(lo, cx + r);

					cx = lo;
					sum = y;
					r = Math.max(Math.max(targetWidth - sum - y, 100), cx
							- p.maxPos() + 1);

					band.openCells = prev;
					band.limit = lo;
					band = newBand(band, junk, nodes, lo);
				}

				// A stop that starts in the band but would reach past its room gets a cut at its
				// own start, so it opens a fresh band.
				if (p.pos > cx && p.maxPos() > cx + r) {

					ChainList prev = nodes;
					nodes = new ChainList(nodes);
					
					cx = p.pos;
					sum = y;
					
					if(band.bounds.height >= 0) {
					
					r = Math.max(Math.max(targetWidth - sum - y, 100), cx - p.maxPos() + 1);

					band.openCells = prev;
					band.limit = p.pos;
					band = newBand(band, junk, nodes, p.pos);
					}
				}

			}

			border = Math.max(border, p.maxPos());
			lo = p.pos;

			p.process(edges, nodes, band, bandEdges, bands);

		}

		// The last band ends at the last stop position.
		band.limit = lo;
		bands = (Band[]) junk.toArray(new Band[junk.size()]);
		return bands;
	}

	/**
	 * Appends a band indexed by its list position. When edge cells are open, it computes the y
	 * range where they meet the old band's limit, extends the old band with a 1-wide strip there
	 * and gives the new band a 1-wide frame over the same range at lo.
	 */
	private Band newBand(Band band1, ArrayList junk, ChainList nodes, double lo) {
		Band band0 = band1;
		Band band = new Band(Double.MAX_VALUE);
		band.index = junk.size();

		junk.add(band);

		if (nodes.size() > 0) {

			double minY = Double.MAX_VALUE;
			double maxY = -Double.MAX_VALUE;

			for (ListCell c = nodes.firstNode(); c != null; c = c.next()) {
				NodeCell node = (NodeCell) c.value();

				Edge e = NodeCell.edgeOf(node);

				LayoutGraph graph = (LayoutGraph) e.getGraph();
				ChainList x = graph.getPath(e);

				Point2 bp = NodeCell.pointOf(node);
				// A source-end cell is paired with path point 1, while other cells use the path
				// point at the cell's own index.
				Point2 np = (NodeCell.typeOf(node) == 0) ? (Point2) x.get(1) : (Point2) x.get(NodeCell.indexOf(node));
				double r2 = interpolateY(bp, np, band0);
				minY = Math.min(minY, r2);
				maxY = Math.max(maxY, r2);
			}

			Rectangle2D.Double left = band0.bounds;
			Rectangle2D.Double right = new Rectangle2D.Double(band0.limit, minY, 1,
					maxY - minY);

			Angles.union(left, right, left);
			band.bounds.setFrame(lo, minY, 1, maxY - minY);
		}
		return band;
	}

	/**
	 * Returns the y where the line through bp and np meets x = band.limit. Example: np (0, 0), bp
	 * (100, 50) and limit 40 give 0 + 50 * 40 / 100 = 20. A vertical segment gives the mean of the
	 * two y values.
	 */
	private double interpolateY(Point2 bp, Point2 np, Band band) {
		double y2;
		if (bp.x != np.x) {
			y2 = (np.y + ((bp.y - np.y)
					* (band.limit - np.x) / (bp.x - np.x)));
		} else {
			y2 = (np.y + bp.y) * 0.5;
		}
		return y2;
	}

	/**
	 * Appends the detour for each boundary crossed between two bands, in final coordinates. pgap
	 * is the lane room, (cells - 1) * spacing, and subtracting offset * spacing gives each
	 * crossing its own lane. Example: 3 cells at spacing 5 put slots 0, 1 and 2 at +10, +5 and 0.
	 */
	private void addBandEdges(Band to, Band from, Band[] bands, Point2 bpp,
			Point2 bp, ChainList newPoints, int offset) {
		int gap = to.index - from.index;
		if (gap == 0) {
			return;
		}

		double xo = offset * spacing;

		if (gap > 0) {
			for (int j = from.index; j < to.index; j++) {
				Band b1 = bands[j];
				double pgap = (b1.cells.size() * spacing - spacing);
				double y3 = interpolateY(bpp, bp, b1);

				Band b2 = bands[j + 1];
				double xx1 = 0;
				double yy1 = 0;
				double xx2 = 0;
				double yy2 = 0;
				Rectangle2D.Double r3 = b1.bounds;

				if (stacked) {

					// Entering a mirrored band: leave at the cut, go right past both bands' right
					// sides, move to the mirrored y in the target band, then back to the mirrored
					// cut x.
					if ((to.index & 1) == 1) {

						xx1 = (b1.limit + b1.dx);
						yy1 = y3 + b1.dy;

						newPoints.add(new Point2(xx1, yy1));

						xx2 = Math.max(b1.bounds.getMaxX() + b1.dx + padding, b2.bounds.getMaxX() + b2.dx + padding) + pgap - xo;
						yy2 = y3 + b1.dy;

						newPoints.add(new Point2(xx2, yy2));

						xx1 = xx2;
						yy1 = b2.dy + b2.bounds.y + (b2.bounds.y + b2.bounds.height - y3);

						newPoints.add(new Point2(xx1, yy1));

						xx2 = b2.dx + b2.bounds.x + (b2.bounds.getMaxX() - b1.limit);
						yy2 = yy1;

						newPoints.add(new Point2(xx2, yy2));
					} else {

						// Leaving a mirrored band: start at the mirrored crossing, go left past
						// both bands' left sides, then move to y3 and the cut x in the next band.
						yy1 = r3.y + b1.dy + (r3.y + r3.height - y3);
						xx1 = b1.bounds.x + b1.dx + (r3.getMaxX() - b1.limit);

						newPoints.add(new Point2(xx1, yy1));

						xx2 = Math.min(b1.bounds.x + b1.dx - padding, b2.bounds.x + b2.dx - padding) - xo;
						yy2 = yy1;

						newPoints.add(new Point2(xx2, yy2));

						xx1 = xx2;
						yy1 = y3 + b2.dy;

						newPoints.add(new Point2(xx1, yy1));

						xx2 = b1.limit + b2.dx;
						yy2 = yy1;

						newPoints.add(new Point2(xx2, yy2));
					}
				} else {
					// Non-stacked detour of six points: exit right, drop below the band, run left
					// past the next band's left edge, rise to y3 and end at the cut.
					xx1 = (b1.limit + b1.dx);
					yy1 = y3 + b1.dy;

					newPoints.add(new Point2(xx1, yy1));

					xx2 = r3.getMaxX() + b1.dx + padding + pgap - xo;
					yy2 = y3 + b1.dy;

					newPoints.add(new Point2(xx2, yy2));

					xx1 = xx2;
					yy1 = b1.dy + r3.getMaxY() + padding + pgap - xo;

					newPoints.add(new Point2(xx1, yy1));

					xx2 = b2.bounds.x + b2.dx - padding - xo;
					yy2 = yy1;

					newPoints.add(new Point2(xx2, yy2));

					xx1 = xx2;
					yy1 = y3 + b2.dy;

					newPoints.add(new Point2(xx1, yy1));

					xx2 = b1.limit + b2.dx;
					yy2 = yy1;

					newPoints.add(new Point2(xx2, yy2));
				}
			}
		} else {
			// Backward crossings walk the bands from high index to low and build the same routes
			// in reverse order.
			for (int j = from.index; j > to.index; j--) {
				Band b1 = bands[j - 1];
				Band b2 = bands[j];
				double pgap = (b1.cells.size() * spacing - spacing);

				double y3 = interpolateY(bp, bpp, b1);

				double xx1 = 0;
				double yy1 = 0;
				double xx2 = 0;
				double yy2 = 0;

				if (stacked) {

					Rectangle2D.Double r3 = b1.bounds;
					if ((to.index & 1) == 1) {

						yy1 = r3.y + b1.dy + (r3.y + r3.height - y3);
						xx1 = b1.limit + b2.dx;

						newPoints.add(new Point2(xx1, y3 + b2.dy));

						xx2 = Math.min(b1.bounds.x + b1.dx, b2.bounds.x + b2.dx);
						yy2 = y3 + b2.dy;

						newPoints.add(new Point2(xx2 - padding - xo, yy2));

						xx2 = xx2 - padding - xo;

						newPoints.add(new Point2(xx2, yy1));

						xx1 = b1.dx + b1.bounds.x + (b1.bounds.getMaxX() - b1.limit);

						newPoints.add(new Point2(xx1, yy1));
					} else {

						yy2 = y3 + b1.dy;
						yy1 = b2.dy + b2.bounds.y + (b2.bounds.y + b2.bounds.height - y3);
						xx2 = Math.max(b2.bounds.getMaxX() + b2.dx, b1.bounds.getMaxX()
								+ b1.dx);

						newPoints.add(new Point2(b2.dx + b2.limit + b2.bounds.getMaxX()
								- b2.limit, yy1));

						xx1 = xx2 + padding + pgap - xo;

						newPoints.add(new Point2(xx1, yy1));

						newPoints.add(new Point2(xx1, yy2));

						xx2 = b1.limit + b1.dx;

						newPoints.add(new Point2(xx2, yy2));
					}
				} else {
					xx1 = b1.limit + b2.dx;
					yy1 = y3 + b2.dy;

					newPoints.add(new Point2(xx1, yy1));

					xx2 = b2.bounds.x + b2.dx - padding - xo;
					yy2 = y3 + b2.dy;

					newPoints.add(new Point2(xx2, yy2));

					xx1 = xx2;
					yy1 = b1.dy + b1.bounds.getMaxY() + padding + pgap - xo;

					newPoints.add(new Point2(xx1, yy1));

					xx2 = b1.bounds.getMaxX() + b1.dx + padding + pgap - xo;
					yy2 = yy1;

					newPoints.add(new Point2(xx2, yy2));

					xx1 = xx2;
					yy1 = y3 + b1.dy;

					newPoints.add(new Point2(xx1, yy1));

					xx2 = b1.limit + b1.dx;
					yy2 = yy1;

					newPoints.add(new Point2(xx2, yy2));
				}
			}
		}
	}
}
