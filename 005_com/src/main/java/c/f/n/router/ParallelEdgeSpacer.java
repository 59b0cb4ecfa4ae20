package c.f.n.router;

import app.geom.Point2;
import app.geom.Segment2;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.GraphObject;
import app.graph.NodePredicate;
import app.layout.DecodeContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
* Spaces parallel edge groups into lanes by giving the bend
* segments of grouped edges a shared span and writing the rebuilt
* routes. Group data is looked up with {@link Config#PARALLEL_KEY}.
*
*/
class ParallelEdgeSpacer extends PenaltyBase {
	private NodePredicate lookup;

	/**
	 * Resolved once and cached until reset. A null result is not cached, so the lookup is retried
	 * on every call.
	 */
	private NodePredicate resolveLookup() {
		if (lookup == null) {
			lookup = routerContext().decodeContext().predicateFor(Config.PARALLEL_KEY);
		}
		return lookup;
	}

	/**
	 * Clears the cached predicate so the next run resolves it against its own decode context.
	 */
	protected void reset() {
		this.lookup = null;
	}

	/**
	* Builds parallel edge groups and writes a rebuilt route for each member.
	* @param step the execution step provider
	*/
	protected void spaceParallelEdges(RoutingStep step) {
		// Config.bail is read once per method. When it is set, every loop below stops after its
		// first pass.
		final boolean bail = Config.bail;
		super.spaceParallelEdges(step);

		final DecodeContext context = this.routerContext().decodeContext();
		final NodePredicate groupLookup = this.resolveLookup();
		final ParallelGroups.EdgeGroup group = (groupLookup != null)
				? (ParallelGroups.EdgeGroup) groupLookup.get(step.request().key()) : null;
		// No group entry for this request key means the edge is not in a parallel bundle, and its
		// route is left alone.
		if (group == null) {
			return;
		}
		final EdgeList candidates = new EdgeList();
		for (int i = 0; i < group.getEdges().size(); ++i) {
			final Edge sibling = (Edge) group.getEdges().get(i);
			final boolean blocked = this.routerContext().measure().isBlocked(sibling, (GraphObject) context);
			if (bail) {
				break;
			}
			if (!blocked && Config.isCandidate(sibling, context)) {
				candidates.add(sibling);
			}
		}
		// Spacing needs at least two unblocked candidates, so a lone edge keeps its route.
		if (candidates.size() <= 1) {
			return;
		}
		final ArrayList infos = new ArrayList(candidates.size());
		final EdgeCursor cursor = candidates.cursor();
		while (cursor.hasMore()) {
			infos.add(new SegmentInfo(cursor.current(), context));
			cursor.advance();
			if (bail) {
				break;
			}
		}
		// Starts at segment 0. The recursion narrows the groups one segment at a time.
		this.spaceGroups(infos, 0);
		final RouteWriter writer = this.step().writer();
		// Every candidate gets a rebuilt route written, including those whose widths were never
		// merged.
		for (int j = 0; j < infos.size(); ++j) {
			final SegmentInfo info = (SegmentInfo) infos.get(j);
			final PathRoute route = SegmentInfo.buildRoute(info, this.routerContext());
			writer.write(info.edge, route);
			if (bail) {
				break;
			}
		}
	}

	/**
	* Recursively partitions and resizes lane bundles.
	* @param group the edges sharing the same segment
	* @param segIdx the segment index within each path
	*/
	private void spaceGroups(final ArrayList group, final int segIdx) {
		final boolean bail = Config.bail;
		// Each part shares kind and offset at every segment up to segIdx, so edges stay bundled
		// only while their earlier segments coincide. Paths without a segment at segIdx are
		// dropped, so the recursion always ends.
		final ArrayList parts = this.groupByDistance(group, segIdx);
		for (int i = 0; i < parts.size(); ++i) {
			final ArrayList part = (ArrayList) parts.get(i);
			this.mergeWidths(part, segIdx);
			this.spaceGroups(part, segIdx + 1);
			if (bail) {
				break;
			}
		}
	}

	/**
	* Partitions edges at the given segment by kind and offset proximity.
	* @param group the edges to partition
	* @param segIdx the segment index to examine
	* @return list of sub-groups with at least two members that share similar geometry
	*/
	private ArrayList groupByDistance(final ArrayList group, final int segIdx) {
		final boolean bail = Config.bail;
		final ArrayList sorted = new ArrayList(group.size());
		for (int i = 0; i < group.size(); ++i) {
			final SegmentInfo info = (SegmentInfo) group.get(i);
			// Paths too short to have this segment leave the bundle here.
			if (info.pieces.length > segIdx) {
				sorted.add(info);
			}
			if (bail) {
				break;
			}
		}
		// Sorting by kind, then by offset, puts matching segments next to each other so that one
		// linear pass can split them.
		Collections.sort(sorted, new Comparator() {
			private final int index=segIdx;
			public int compare(final Object a, final Object b) {
				final SegmentInfo infoA = (SegmentInfo) a;
				final SegmentInfo infoB = (SegmentInfo) b;
				// primary sort by segment kind
				int cmp = infoA.kinds[this.index] - infoB.kinds[this.index];
				if (cmp != 0) {
					return cmp;
				}
				// secondary sort by offset along the relevant axis
				final double delta = infoA.offsets[this.index] - infoB.offsets[this.index];
				if (delta == 0.0) {
					return 0;
				}
				return (delta < 0.0) ? -1 : 1;
			}
		});
		final ArrayList result = new ArrayList();
		SegmentInfo previous = null;
		ArrayList current = new ArrayList();
		for (int j = 0; j < sorted.size(); ++j) {
			if (bail) {
				return result;
			}
			final SegmentInfo curr = (SegmentInfo) sorted.get(j);
			// Only consecutive offsets are compared, so a run can drift. Offsets 0, 8e-7 and
			// 1.6e-6 of one kind stay in one sub-group, even though the ends differ by more than
			// 1e-6.
			if (previous != null
					&& (curr.kinds[segIdx] != previous.kinds[segIdx] || Math.abs(curr.offsets[segIdx] - previous.offsets[segIdx]) >= 1.0E-6)) {
				// A run of a single edge is discarded; only runs of two or more are returned.
				if (current.size() >= 2) {
					result.add(current);
					current = new ArrayList();
				} else {
					current.clear();
				}
			}
			current.add(curr);
			previous = curr;
		}
		if (current.size() >= 2) {
			result.add(current);
		}
		return result;
	}

	/**
	* Merges the spans of a sub-group and assigns the result to every member.
	* @param group the edges in the current sub-group
	* @param segIdx the segment index to update
	*/
	private void mergeWidths(final ArrayList group, final int segIdx) {
		final boolean bail = Config.bail;
		// All members share the kind at segIdx, so testing the first decides for the whole
		// sub-group. Axis-parallel segments keep their widths.
		if (!((SegmentInfo) group.get(0)).isBend(segIdx)) {
			return;
		}
		Span merged = null;
		// A span already enclosed by the running result is skipped, and one that encloses it
		// replaces it. Anything else is combined with Span.merge.
		for (int i = 0; i < group.size(); ++i) {
			final Span span = ((SegmentInfo) group.get(i)).widths[segIdx];
			if (merged != null && !span.encloses(merged)) {
				if (!merged.encloses(span)) {
					merged = Span.merge(merged, span);
				}
			} else {
				merged = span;
			}
			if (bail) {
				break;
			}
		}
		// Every member receives the same Span instance.
		for (int j = 0; j < group.size(); ++j) {
			final SegmentInfo info = (SegmentInfo) group.get(j);
			info.widths[segIdx] = merged;
			if (bail) {
				break;
			}
		}
	}

	/**
	* Captures the path metadata used while computing lane widths.
	*/
	static class SegmentInfo {
		final Edge edge;
		final Segment2[] pieces;
		final byte[] kinds;
		final Span[] widths;
		final double[] offsets;
		static final byte TURN_LEFT = 0;
		static final byte TURN_RIGHT = 1;
		static final byte STRAIGHT = 2;
		static final byte BEND = 3;

		/**
		* Constructs the segment metadata for the provided edge.
		* @param edge the edge to inspect
		* @param ctx the decoding context with measurement data
		*/
		SegmentInfo(final Edge edge, final DecodeContext ctx) {
			final boolean bail = Config.bail;
			this.edge = edge;
			// Each array below is indexed like pieces.
			this.pieces = Config.pointsOf(edge, ctx);
			this.kinds = new byte[this.pieces.length];
			this.widths = new Span[this.pieces.length];
			this.offsets = new double[this.pieces.length];
			for (int i = 0; i < this.pieces.length; ++i) {
				final Segment2 piece = this.pieces[i];
				final boolean horizontal = Config.isHorizontal(piece);
				if (horizontal || Config.isVertical(piece)) {
					// Horizontal pieces are tagged TURN_LEFT and vertical ones TURN_RIGHT. The
					// offset is the coordinate the piece keeps constant: y for horizontal, x for
					// vertical.
					this.kinds[i] = (horizontal ? TURN_LEFT : TURN_RIGHT);
					this.offsets[i] = (horizontal ? piece.start().y() : piece.start().x());
					this.adjustWidth(i);
				} else {
					// A first piece that is not axis-parallel would read kinds[-1] below, so
					// pieces[0] must be horizontal or vertical.
					if (Config.needsBend(piece.layer())) {
						this.kinds[i] = STRAIGHT;
					} else {
						this.kinds[i] = BEND;
					}
					// the offset is taken across the axis of the preceding segment
					this.offsets[i] = ((this.kinds[i - 1] == TURN_LEFT) ? piece.start().x() : piece.start().y());
				}
				if (bail) {
					break;
				}
			}
		}

		/**
		* Sets the span of a bend segment that lies between two axis-parallel segments.
		*
		* @param idx the index of the axis-parallel segment following the bend
		*/
		private void adjustWidth(final int idx) {
			final boolean bail = Config.bail;
			// Only a bend framed by axis-parallel pieces on both sides gets a width here. Example:
			// horizontal, then a bend from (10,0) to (14,5), then horizontal gives the span 10 to
			// 14.
			if (idx > 1 && isBend(idx - 1) && !isBend(idx - 2)) {
				// same orientation on both sides: the span covers the bend segment
				if (this.kinds[idx] == this.kinds[idx - 2]) {
					final Segment2 seg = this.pieces[idx - 1];
					if (this.kinds[idx] == TURN_LEFT) {
						this.widths[idx - 1] = new Span(seg.start().x(), seg.end().x());
					} else {
						this.widths[idx - 1] = new Span(seg.start().y(), seg.end().y());
					}
				} else {
					// otherwise the span is a single point
					final double offset = (this.kinds[idx] == TURN_LEFT) ? this.pieces[idx].start().y()
							: this.pieces[idx].start().x();
					this.widths[idx - 1] = new Span(offset, offset);
				}
			}
		}

		/**
		* Checks if the segment is neither horizontal nor vertical.
		* @param segIdx the segment index
		* @return true when the segment is a bend segment
		*/
		public boolean isBend(final int segIdx) {
			return this.kinds[segIdx] == BEND || this.kinds[segIdx] == STRAIGHT;
		}

		/**
		* Builds a new path route with adjusted span widths.
		* @param ctx the routing context
		* @return the reconstructed path route
		*/
		private PathRoute buildPath(final RouterContext ctx) {
			final boolean bail = Config.bail;
			final List drains = new ArrayList(this.pieces.length);
			final List path = new ArrayList(this.pieces.length);
			// pieces must hold at least one segment. The route starts at the first piece's start
			// and always ends at the last piece's end.
			Point2 last = this.pieces[0].start();
			for (int i = 1; i < this.pieces.length; ++i) {
				final Point2 first = this.pieces[i].start();
				// Each case adds a leg ending at the new last point and records in drains how far
				// it lies from the original start. Example: width 12 against start x 10 gives 2.
				switch (this.kinds[i]) {
				case TURN_LEFT: {
					// With an axis-parallel first piece isBend(0) is false, so kinds[i - 2] is
					// never read at i = 1.
					if (this.isBend(i - 1) && this.kinds[i - 2] == TURN_RIGHT) {
						break;
					}
					Point2 a = new Point2(last.x(), first.y());
					path.add(new Segment2(last, a));
					drains.add(new Double(Math.abs(last.x() - first.x())));
					last = a;
					break;
				}
				case TURN_RIGHT: {
					if (this.isBend(i - 1) && this.kinds[i - 2] == TURN_LEFT) {
						break;
					}
					Point2 b = new Point2(first.x(), last.y());
					path.add(new Segment2(last, b));
					drains.add(new Double(Math.abs(last.y() - first.y())));
					last = b;
					break;
				}
				default: {
					// A bend reaching here needs a width from adjustWidth or mergeWidths. The leg
					// runs along the preceding segment's axis to that width.
					final double width = this.widths[i].value();
					final boolean shift = this.kinds[i - 1] == TURN_LEFT;
					Point2 c = shift ? new Point2(width, last.y()) : new Point2(last.x(), width);
					path.add(new Segment2(last, c));
					final double delta = shift ? (width - first.x()) : (width - first.y());
					drains.add(new Double(Math.abs(delta)));
					last = c;
					break;
				}
				}
				if (bail) {
					break;
				}
			}
			path.add(new Segment2(last, this.pieces[this.pieces.length - 1].end()));

			final Segment2[] route = (Segment2[]) path.toArray(new Segment2[path
					.size()]);
			return new PathRoute(this.edge, route, drains, ctx);
		}


		static PathRoute buildRoute(final SegmentInfo info, final RouterContext ctx) {
			return info.buildPath(ctx);
		}
	}
}
