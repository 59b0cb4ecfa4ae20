/*
 * Reroutes grouped edges of a layered drawing through inserted bundle nodes, then rebuilds the
 * original edge paths from them. assignTracks walks each pair of neighbouring layers. It inserts a
 * layer of forward bundle nodes after the upper layer for edges sharing a source group, and a
 * layer of backward bundle nodes before the lower layer for edges sharing a target group. It links
 * bundles of one group across layers with connector edges and removes the original edges.
 * finishRouting runs after assignTracks: it reinserts the original edges, stitches their points
 * from the bundle edges' layouts through the Bundle chains and the two index maps, and deletes the
 * bundle nodes. smoothEdges cuts corners of grouped edges with a special routing style on its own,
 * and reset drops the bundle state.
 */
package layout.hierarchic.constraints;

import app.base.BendCursor;
import app.base.CellCursor;
import app.base.Chain;
import app.base.DataProvider;
import app.base.Edge;
import app.base.EdgeCursor;
import app.base.EdgeMarks;
import app.base.Node2;
import app.geom.Point2;
import app.layout.DecodeContext;
import app.layout.EdgeLayout;
import app.layout.PortConstraint;
import app.layout.PortSide;
import app.util.BendLookup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Edge router that begins bundles of edges between layers,
 * and later completes the bundles when the corresponding ends of the bundles appear.
 */
class EdgeRouter {

	/**
	 * Tolerance in coordinate units: a segment is mostly vertical only if its x offset is below
	 * this, and mostly horizontal only if its y offset is below it.
	 */
	private static final double EPSILON = 0.51;
	/**
	 * Divides the edge size in smoothEdge before it is scaled into the corner cut distance r.
	 */
	private static final double SQRT2 = Math.sqrt(2.0);

	/**
	 * Bundles in creation order, kept from assignTracks for finishRouting, which walks the forward
	 * ones first and the backward ones second.
	 */
	private Chain forwardBundles;
	private Chain backwardBundles;
	/**
	 * Maps each bundle node to its Bundle; nextForward and previousBackward use these maps to step
	 * from a node on a path to the bundle that owns it, and previousBackward uses forwardIndex to
	 * find where its walk must stop.
	 */
	private Map forwardIndex;
	private Map backwardIndex;

	/**
	 * Supplies the lane for each new bundle node when track selection is enabled; when it is null,
	 * lanes are never assigned.
	 */
	private TrackAllocator trackAllocator;

	public EdgeRouter() {
	}

	TrackAllocator getTrackAllocator() {
		return trackAllocator;
	}

	void setTrackAllocator(TrackAllocator trackAllocator) {
		this.trackAllocator = trackAllocator;
	}

	/**
	 * Tests whether every edge of the bundle is tagged with a kind of type 1.
	 */
	private static boolean isSimple(Bundle bundle, LayoutFlags.Tags t) {
		// Without tags no bundle counts as simple, so no connector or bundle edge is tagged
		// SIMPLE.
		if (t == null) {
			return false;
		}
		for (BendCursor it = bundle.edges.cursor(); it.hasNext(); it
				.advance()) {

			// An edge without a kind fails the test just like one of another type.
			LayoutFlags.Kind kind = (LayoutFlags.Kind) t.get(it.current());

			if (kind == null || kind.getType() != 1) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Inserts bundle layers next to each layer and routes grouped edges
	 * through bundle nodes. The original edges are removed from the graph.
	 */
	public void assignTracks(DecodeContext ctx, LayerSequence sequence,
			ElementLookup lookup, HierarchyContext hierarchy, EdgeMarks marks,
			BendLookup bendLookup, LayoutFlags.Tags tags) {

		// Bundle nodes get lanes only when the context provides an enabled EdgeSelection under
		// TRACK_KEY and a track allocator is set.
		DataProvider trackProvider = ctx.getDataProvider(LayoutFlags.TRACK_KEY);
		EdgeSelection selectedTracks = trackProvider != null
				? (EdgeSelection) trackProvider.get(ctx) : null;
		boolean selectTracks = selectedTracks != null && selectedTracks.isEnabled()
				&& trackAllocator != null;

		// When an active filter is present, edges it marks as fixed are left out of every bundle
		// and stay in the graph.
		FixedEdgeFilter fixedEdges = FixedEdgeFilter.of(ctx);
		boolean selectFixedEdges = fixedEdges != null && fixedEdges.isActive();

		forwardIndex = new HashMap();
		backwardIndex = new HashMap();
		// Each bundled original edge is collected once, with edgeSet guarding against an edge that
		// sits in both a forward and a backward bundle, so that it can be removed after all layers
		// are processed.
		List allEdges = new ArrayList(255);
		Set edgeSet = new HashSet();

		forwardBundles = new Chain();
		backwardBundles = new Chain();

		// group key -> forward bundle that still has pending edges
		Map forwardTracks = new HashMap();
		// group key -> last backward bundle created for that key
		Map backwardTracks = new HashMap();

		// For each layer pair these hold the group key to bundle map and the bundles in first-seen
		// order; both are cleared before each grouping pass.
		Map bundles = new HashMap();
		List allBundles = new ArrayList(255);

		// Reusable buffers for the current edge's port constraints: source-end ones go to the edge
		// into the bundle node, target-end ones to the edge out of it, and the rest to tails,
		// heads or connectors.
		List commanBendsUp = new ArrayList();
		List commonBendsDown = new ArrayList();
		List commonBendsOther = new ArrayList();

		// sequence.size() is read on every pass because layers are inserted inside the loop.
		// Example: with layers L0 and L1 at i = 0, a forward layer goes in at 1 and a backward
		// layer at 2, leaving i at 2. The loop step then moves i to 3, which is L1 again, so an
		// inserted layer is never used as a source layer.
		for (int i = 0; i < sequence.size() - 1; i++) {
			Layer sourceLayer = sequence.getLayer(i);
			Layer targetLayer = sequence.getLayer(i + 1);

			// bundle the edges leaving the source layer by their source group
			bundles.clear();
			allBundles.clear();
			for (CellCursor cellit = sourceLayer.getNodes().firstCell(); cellit != null; cellit = cellit.next()) {
				for (Edge edge = ((Node2) cellit.value()).firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
					// Any edge going down to a later layer counts, not only one ending in
					// targetLayer; edges within the layer or going up are skipped.
					if (lookup.lookupNodeData(edge.target()).getLayerIndex() > sourceLayer.getIndex()
							&& (!selectFixedEdges || !fixedEdges.isFixed(edge))) {
						Object key = lookup.lookupEdgeData(edge).getSourceGroup();
						// Edges without a source group are not bundled in this pass.
						if (key != null) {
							Bundle bundle = (Bundle) bundles.get(key);
							if (bundle == null) {
								bundle = new Bundle(key);
								bundles.put(key, bundle);
								allBundles.add(bundle);
							}
							bundle.edges.add(edge);
						}
					}
				}
			}

			if (bundles.size() > 0) {
				// i is advanced before the insertion, so the new forward layer sits right after
				// sourceLayer and the loop later steps over it.
				i++;
				Layer bundleLayer = sequence.insertLayer((byte) 2, i);
				// Bundles are processed from the last created to the first.
				for (int i1 = allBundles.size() - 1; i1 >= 0; i1--) {
					Bundle bundle = (Bundle) allBundles.get(i1);
					boolean simple = isSimple(bundle, tags);
					forwardBundles.add(bundle);
					Node2 track = hierarchy.createBundleNode(bundleLayer, bundle.key);
					bundle.track = track;
					forwardIndex.put(track, bundle);

					// forwardTracks holds only bundles with a non-empty pending list, so a hit
					// means edges of this group from an upper layer still wait for their backward
					// bundle.
					Bundle sourceBundle = (Bundle) forwardTracks.get(bundle.key);
					if (sourceBundle != null) {
						// continue the bundle of a previous layer and take over its pending edges
						Edge firstPending = sourceBundle.pending.isEmpty() ? null
								: (Edge) sourceBundle.pending.iterator().next();
						// This connector is the only link between the two forward bundle nodes. It
						// is recorded as firstEdge of the old bundle and lastEdge of the new one,
						// which nextForward relies on.
						Edge connector = hierarchy.createConnector(sourceBundle.track, track, firstPending);
						// The connector takes the largest weight among the edges leaving the old
						// bundle node.
						for (EdgeCursor cursor = sourceBundle.track.outEdges(); cursor.hasNext(); cursor.advance()) {
							updateWeight(connector, cursor.edge(), lookup, hierarchy);
						}
						if (simple) {
							tags.set(connector, LayoutFlags.Kind.SIMPLE);
						}
						bundle.lastEdge = connector;
						sourceBundle.firstEdge = connector;
						bundle.prev = sourceBundle;
						sourceBundle.next = bundle;
						// Pending edges move to the new bundle, skipping any it already holds. The
						// old bundle's lists are then dropped, and the new bundle, now holding the
						// pending edges, replaces it in forwardTracks below.
						for (Edge pendingEdge : (List<Edge>) sourceBundle.pending) {
							if (bundle.visited.add(pendingEdge)) {
								bundle.pending.add(pendingEdge);
							}
						}
						sourceBundle.pending.clear();
						sourceBundle.pending = null;
						sourceBundle.visited.clear();
						sourceBundle.visited = null;
					}

					Lane minSourceLane = null;
					Lane maxSourceLane = null;
					Lane minTargetLane = null;
					Lane maxTargetLane = null;
					Edge bundleEdge = null;
					commanBendsUp.clear();
					for (CellCursor cell = bundle.edges.firstCell(); cell != null; cell = cell.next()) {
						Edge edge = (Edge) cell.value();
						boolean reversed = lookup.lookupEdgeData(edge).isReversed();
						commonBendsOther.clear();
						Node2 source = edge.source();
						// One bundle edge into the bundle node is shared by a run of consecutive
						// edges with the same source. A change of source first flushes the
						// collected source-end constraints onto the previous bundle edge.
						if (bundleEdge == null || source != bundleEdge.source()) {
							if (commanBendsUp.size() > 0 && bundleEdge != null) {
								marks.set(bundleEdge, commanBendsUp.toArray(new PortConstraint[commanBendsUp.size()]));
								commanBendsUp.clear();
							}
							bundleEdge = hierarchy.createEdge(source, track, edge, true, false);
							updateWeight(bundleEdge, edge, lookup, hierarchy);
							if (simple) {
								tags.set(bundleEdge, LayoutFlags.Kind.SIMPLE);
							}
							// Records the lowest and highest lane index among the distinct
							// sources.
							if (selectTracks) {
								NodeData nodeData = lookup.lookupNodeData(source);
								if (nodeData != null) {
									Lane lane = nodeData.getLane();
									if (lane != null) {
										int index = lane.getIndex();
										if (minSourceLane == null || minSourceLane.getIndex() > index) {
											minSourceLane = lane;
										}
										if (maxSourceLane == null || maxSourceLane.getIndex() < index) {
											maxSourceLane = lane;
										}
									}
								}
							}
						} else {
							// Merged edges raise the shared bundle edge to their largest weight.
							updateWeight(bundleEdge, edge, lookup, hierarchy);
						}

						if (marks != null) {
							PortConstraint[] constraints = (PortConstraint[]) bendLookup.get(edge);
							if (constraints != null && constraints.length > 0) {
								// Constraints on the edge's source end (its target end when the
								// edge is reversed) are gathered for the bundle edge; all others
								// go to the tail if the edge leaves the bundle here.
								for (int k = constraints.length - 1; k >= 0; k--) {
									PortSide side = constraints[k].getSide();
									if (!reversed && (side.isSourceSide() || side.isSourceGroup())
											|| reversed && (side.isTargetSide() || side.isTargetGroup())) {
										commanBendsUp.add(constraints[k]);
									} else {
										commonBendsOther.add(constraints[k]);
									}
								}
							}
						}

						// An edge without a target group ends its bundled run here and gets a tail
						// from the bundle node to its real target. An edge with a target group
						// stays pending, added only once thanks to visited, until a backward
						// bundle connects it.
						if (lookup.lookupEdgeData(edge).getTargetGroup() == null) {
							// the edge leaves the bundle here
							Edge tail = hierarchy.createEdge(track, edge.target(), edge, false, true);
							updateWeight(tail, edge, lookup, hierarchy);
							// edgeMap lets nextForward pick this tail when rebuilding the edge's
							// path.
							bundle.edgeMap.put(edge, tail);
							if (tags != null) {
								tags.set(tail, (LayoutFlags.Kind) tags.get(edge));
							}
							if (commonBendsOther.size() > 0) {
								marks.set(tail, commonBendsOther.toArray(new PortConstraint[commonBendsOther.size()]));
							}
						} else if (bundle.visited.add(edge)) {
							bundle.pending.add(edge);
						}

						if (selectTracks) {
							NodeData nodeData = lookup.lookupNodeData(edge.target());
							if (nodeData != null) {
								Lane lane = nodeData.getLane();
								if (lane != null) {
									int index = lane.getIndex();
									if (minTargetLane == null || minTargetLane.getIndex() > index) {
										minTargetLane = lane;
									}
									if (maxTargetLane == null || maxTargetLane.getIndex() < index) {
										maxTargetLane = lane;
									}
								}
							}
						}
						if (edgeSet.add(edge)) {
							allEdges.add(edge);
						}
					}
					// Flushes the constraints of the last run of same-source edges.
					if (commanBendsUp.size() > 0 && bundleEdge != null) {
						marks.set(bundleEdge, commanBendsUp.toArray(new PortConstraint[commanBendsUp.size()]));
						commanBendsUp.clear();
					}
					// Only bundles with open edges stay reachable by key; a later forward bundle
					// with the same key, or a backward bundle, consumes them.
					if (!bundle.pending.isEmpty()) {
						forwardTracks.put(bundle.key, bundle);
					}
					// Lane choice is the middle of the target lane range, clamped into the source
					// lane range. Example: target lanes 2 to 6 give 4, and with source lanes 0 to
					// 1 it is clamped to 1. With no target lanes the lowest source lane is used,
					// and with neither no lane is set.
					if (selectTracks) {
						int laneIndex;
						if (minTargetLane != null) {
							laneIndex = (minTargetLane.getIndex() + maxTargetLane.getIndex()) / 2;
							if (minSourceLane != null) {
								if (laneIndex < minSourceLane.getIndex()) {
									laneIndex = minSourceLane.getIndex();
								} else if (laneIndex > maxSourceLane.getIndex()) {
									laneIndex = maxSourceLane.getIndex();
								}
							}
						} else if (minSourceLane != null) {
							laneIndex = minSourceLane.getIndex();
						} else {
							laneIndex = -1;
						}
						if (laneIndex > -1) {
							Lane lane = trackAllocator.getLane(laneIndex);
							if (lane != null) {
								((LayoutFlags.NodeInfo) lookup.lookupNodeData(track)).setLane(lane);
							}
						}
					}
				}
			}

			// bundle the edges entering the target layer by their target group
			bundles.clear();
			allBundles.clear();
			// Backward grouping mirrors the forward pass: edges entering targetLayer from any
			// earlier layer, keyed by target group.
			for (CellCursor cellit = targetLayer.getNodes().firstCell(); cellit != null; cellit = cellit.next()) {
				for (Edge edge = ((Node2) cellit.value()).firstInEdge(); edge != null; edge = edge.nextInEdge()) {
					if (lookup.lookupNodeData(edge.source()).getLayerIndex() < targetLayer.getIndex()
							&& (!selectFixedEdges || !fixedEdges.isFixed(edge))) {
						Object key = lookup.lookupEdgeData(edge).getTargetGroup();
						if (key != null) {
							Bundle bundle = (Bundle) bundles.get(key);
							if (bundle == null) {
								bundle = new Bundle(key);
								bundles.put(key, bundle);
								allBundles.add(bundle);
							}
							bundle.edges.add(edge);
						}
					}
				}
			}

			if (bundles.size() > 0) {
				i++;
				// Inserted at the advanced i, which places the backward layer directly before
				// targetLayer and after the forward layer, if one was inserted.
				Layer bundleLayer = sequence.insertLayer((byte) 3, i);
				for (int i1 = allBundles.size() - 1; i1 >= 0; i1--) {
					Bundle bundle = (Bundle) allBundles.get(i1);
					boolean simple = isSimple(bundle, tags);
					backwardBundles.add(bundle);
					Node2 track = hierarchy.createBundleNode(bundleLayer, bundle.key);
					bundle.track = track;
					backwardIndex.put(track, bundle);

					// Backward bundles of one key are chained from upper to lower layer through
					// prev and next. The chain is only linked here; connectors between its nodes
					// are created later, and only where a grouped source edge needs them.
					Bundle targetBundle = (Bundle) backwardTracks.get(bundle.key);
					if (targetBundle != null) {
						targetBundle.next = bundle;
						bundle.prev = targetBundle;
					}
					backwardTracks.put(bundle.key, bundle);

					Lane minSourceLane = null;
					Lane maxSourceLane = null;
					Lane minTargetLane = null;
					Lane maxTargetLane = null;
					Edge bundleEdge = null;
					commonBendsDown.clear();
					for (CellCursor cell = bundle.edges.firstCell(); cell != null; cell = cell.next()) {
						commonBendsOther.clear();
						commanBendsUp.clear();
						Edge edge = (Edge) cell.value();
						boolean reversed = lookup.lookupEdgeData(edge).isReversed();
						Node2 target = edge.target();
						// One bundle edge runs from the bundle node to each run of consecutive
						// edges with the same target; a change of target flushes the target-end
						// constraints onto the previous one.
						if (bundleEdge == null || target != bundleEdge.target()) {
							if (commonBendsDown.size() > 0 && bundleEdge != null) {
								marks.set(bundleEdge, commonBendsDown.toArray(new PortConstraint[commonBendsDown.size()]));
								commonBendsDown.clear();
							}
							bundleEdge = hierarchy.createEdge(track, target, edge, false, true);
							updateWeight(bundleEdge, edge, lookup, hierarchy);
							if (simple) {
								tags.set(bundleEdge, LayoutFlags.Kind.SIMPLE);
							}
							if (selectTracks) {
								NodeData nodeData = lookup.lookupNodeData(target);
								if (nodeData != null) {
									Lane lane = nodeData.getLane();
									if (lane != null) {
										int index = lane.getIndex();
										if (minTargetLane == null || minTargetLane.getIndex() > index) {
											minTargetLane = lane;
										}
										if (maxTargetLane == null || maxTargetLane.getIndex() < index) {
											maxTargetLane = lane;
										}
									}
								}
							}
						} else {
							updateWeight(bundleEdge, edge, lookup, hierarchy);
						}

						if (marks != null) {
							PortConstraint[] constraints = (PortConstraint[]) bendLookup.get(edge);
							if (constraints != null && constraints.length > 0) {
								// Three-way split: target-end constraints go to the bundle edge,
								// source-end ones to the head, and the rest to the head or to the
								// connector from the forward bundle.
								for (int k = constraints.length - 1; k >= 0; k--) {
									PortSide side = constraints[k].getSide();
									if (!reversed && (side.isTargetSide() || side.isTargetGroup())
											|| reversed && (side.isSourceSide() || side.isSourceGroup())) {
										commonBendsDown.add(constraints[k]);
									} else if (!reversed && (side.isSourceSide() || side.isSourceGroup())
											|| reversed && (side.isTargetSide() || side.isTargetGroup())) {
										commanBendsUp.add(constraints[k]);
									} else {
										commonBendsOther.add(constraints[k]);
									}
								}
							}
						}

						Object sourceKey = lookup.lookupEdgeData(edge).getSourceGroup();
						Bundle current = bundle;
						// An edge without a source group joins the backward bundle directly,
						// through a head edge from its source weighted by the largest edge leaving
						// the bundle node.
						if (sourceKey == null) {
							// the edge enters the bundle here
							Edge head = hierarchy.createEdge(edge.source(), current.track, edge, true, false);
							for (EdgeCursor cursor = current.track.outEdges(); cursor.hasNext(); cursor.advance()) {
								updateWeight(head, cursor.edge(), lookup, hierarchy);
							}
							if (tags != null) {
								tags.set(head, (LayoutFlags.Kind) tags.get(edge));
							}
							current.edgeMap.put(edge, head);
							// The head receives the source-end constraints plus the others; when
							// both lists are empty it gets no marks.
							if (commonBendsOther.size() > 0) {
								if (commanBendsUp.size() > 0) {
									commanBendsUp.addAll(commonBendsOther);
									marks.set(head, commanBendsUp.toArray(new PortConstraint[commanBendsUp.size()]));
								} else {
									marks.set(head, commonBendsOther.toArray(new PortConstraint[commonBendsOther.size()]));
								}
							} else if (commanBendsUp.size() > 0) {
								marks.set(head, commanBendsUp.toArray(new PortConstraint[commanBendsUp.size()]));
							}
						} else {
							// connect the forward bundle of the source group to this backward bundle chain
							Bundle sourceBundle = (Bundle) forwardTracks.get(sourceKey);
							// The edge's forward bundle is the one holding it as pending under its
							// source key; that bundle's layer index bounds how far up the backward
							// chain the walk may go.
							int sourceLevel = lookup.lookupNodeData(sourceBundle.track).getLayerIndex();
							// Climbs the backward chain while the previous bundle node lies below
							// the forward bundle's layer, creating any missing connector from the
							// previous node to the current one. Example: a forward bundle at layer
							// 1 and backward bundles at layers 5 and 8 of one key. Starting at 8,
							// the node at 5 is below 1, so a connector from 5 to 8 is made and
							// current moves to 5; its prev is null, so the walk stops there.
							while (current.prev != null) {
								if (lookup.lookupNodeData(current.prev.track).getLayerIndex() <= sourceLevel) {
									break;
								}
								if (current.lastEdge == null) {
									current.lastEdge = current.prev.firstEdge = hierarchy.createConnector(
											current.prev.track, current.track, edge);
									// The connector takes the largest weight among the edges
									// entering the current bundle node.
									for (EdgeCursor cursor = current.track.inEdges(); cursor.hasNext(); cursor.advance()) {
										updateWeight(current.lastEdge, cursor.edge(), lookup, hierarchy);
									}
									if (simple) {
										tags.set(current.lastEdge, LayoutFlags.Kind.SIMPLE);
									}
								}
								current = current.prev;
							}
							// Edges of the same group pair share one connector from the forward
							// node to the backward node. An existing connector keeps its
							// constraints and gains this edge's other-side ones.
							Edge connector = sourceBundle.track.getEdgeTo(current.track);
							if (connector == null) {
								connector = hierarchy.createConnector(sourceBundle.track, current.track, edge);
								for (EdgeCursor cursor = sourceBundle.track.outEdges(); cursor.hasNext(); cursor.advance()) {
									updateWeight(connector, cursor.edge(), lookup, hierarchy);
								}
								if (simple) {
									tags.set(connector, LayoutFlags.Kind.SIMPLE);
								}
								if (commonBendsOther.size() > 0) {
									marks.set(connector, commonBendsOther.toArray(new PortConstraint[commonBendsOther.size()]));
								}
							} else if (commonBendsOther.size() > 0) {
								PortConstraint[] existing = (PortConstraint[]) marks.get(connector);
								if (existing != null) {
									for (int k = existing.length - 1; k >= 0; k--) {
										commonBendsOther.add(existing[k]);
									}
								}
								marks.set(connector, commonBendsOther.toArray(new PortConstraint[commonBendsOther.size()]));
							}
							// Both bundles map the edge to the connector so both walks in
							// finishRouting meet it: the forward walk crosses it and the backward
							// walk stops before it.
							sourceBundle.edgeMap.put(edge, connector);
							current.edgeMap.put(edge, connector);
							sourceBundle.pending.remove(edge);
							sourceBundle.visited.remove(edge);
							// Once no edge waits on the forward bundle it is no longer reachable
							// by key, so a later forward bundle of the same key starts a fresh
							// chain.
							if (sourceBundle.pending.isEmpty()) {
								forwardTracks.remove(sourceKey);
							}
						}

						if (selectTracks) {
							NodeData nodeData = lookup.lookupNodeData(edge.source());
							if (nodeData != null) {
								Lane lane = nodeData.getLane();
								if (lane != null) {
									int index = lane.getIndex();
									if (minSourceLane == null || minSourceLane.getIndex() > index) {
										minSourceLane = lane;
									}
									if (maxSourceLane == null || maxSourceLane.getIndex() < index) {
										maxSourceLane = lane;
									}
								}
							}
						}
						if (edgeSet.add(edge)) {
							allEdges.add(edge);
						}
					}
					if (commonBendsDown.size() > 0 && bundleEdge != null) {
						marks.set(bundleEdge, commonBendsDown.toArray(new PortConstraint[commonBendsDown.size()]));
						commonBendsDown.clear();
					}
					// Same lane rule with the roles swapped: the middle of the source lane range,
					// clamped into the target lane range.
					if (selectTracks) {
						int laneIndex;
						if (minSourceLane != null) {
							laneIndex = (minSourceLane.getIndex() + maxSourceLane.getIndex()) / 2;
							if (minTargetLane != null) {
								if (laneIndex < minTargetLane.getIndex()) {
									laneIndex = minTargetLane.getIndex();
								} else if (laneIndex > maxTargetLane.getIndex()) {
									laneIndex = maxTargetLane.getIndex();
								}
							}
						} else if (minTargetLane != null) {
							laneIndex = minTargetLane.getIndex();
						} else {
							laneIndex = -1;
						}
						if (laneIndex > -1) {
							Lane lane = trackAllocator.getLane(laneIndex);
							if (lane != null) {
								((LayoutFlags.NodeInfo) lookup.lookupNodeData(track)).setLane(lane);
							}
						}
					}
				}
			}
		}

		// Original edges are removed only after all layers are processed, since every grouping
		// pass reads them through the nodes' edge lists.
		for (int i = allEdges.size() - 1; i >= 0; i--) {
			ctx.removeEdge((Edge) allEdges.get(i));
		}
	}

	/**
	 * Restores the bundled edges, composes their paths from the routed bundle
	 * edges and removes the bundle nodes.
	 */
	public void finishRouting(DecodeContext ctx, LayerSequence sequence, ElementLookup lookup) {
		// Reused buffer of one edge's inner points, kept in path order for forward bundles and in
		// reverse order for backward ones.
		List points = new ArrayList(50);

		// Forward bundles are handled first: they reinsert and clear each edge, so the backward
		// pass can append its part of the route after the points set here.
		for (CellCursor bundleCell = forwardBundles.firstCell(); bundleCell != null; bundleCell = bundleCell.next()) {
			Bundle bundle = (Bundle) bundleCell.value();
			for (CellCursor cell = bundle.edges.firstCell(); cell != null; cell = cell.next()) {
				Edge edge = (Edge) cell.value();
				EdgeLayout layout;
				// An edge seen more than once is reinserted and cleared only on its first visit;
				// later visits add to its existing points.
				if (!ctx.containsEdge(edge)) {
					ctx.reinsertEdge(edge);
					layout = ctx.getEdgeLayout((Object) edge);
					layout.clearPoints();
				} else {
					layout = ctx.getEdgeLayout((Object) edge);
				}
				// The walk starts at the edge from the original source into this bundle node, then
				// follows nextForward through tails, connectors and bundle-to-bundle links.
				Edge part = bundle.track.getEdgeFrom(edge.source());
				points.clear();
				while (part != null) {
					EdgeLayout partLayout = ctx.getEdgeLayout((Object) part);
					// The end points of the first and last parts become the edge's own source and
					// target points; each junction at a bundle node contributes that part's end
					// point instead.
					if (part.source() == edge.source()) {
						layout.setSourcePoint(partLayout.getSourcePoint());
					} else {
						points.add(ctx.getSourcePoint(part));
					}
					for (int k = 0; k < partLayout.pointCount(); k++) {
						points.add(partLayout.getPoint(k));
					}
					if (part.target() == edge.target()) {
						layout.setTargetPoint(partLayout.getTargetPoint());
					} else {
						points.add(ctx.getTargetPoint(part));
					}
					// The walk stops at the original target, at a node that is not a forward
					// bundle node, or when no next part exists.
					part = nextForward(part.target(), edge);
				}
				// Starting from the edge's source point, each point equal to the one before it is
				// skipped.
				Point2 last = ctx.getSourcePoint(edge);
				for (int k = 0; k < points.size(); k++) {
					Point2 p = (Point2) points.get(k);
					if (!last.equals(p)) {
						layout.addPoint(p.x, p.y);
					}
					last = p;
				}
			}
		}

		for (CellCursor bundleCell = backwardBundles.firstCell(); bundleCell != null; bundleCell = bundleCell.next()) {
			Bundle bundle = (Bundle) bundleCell.value();
			for (CellCursor cell = bundle.edges.firstCell(); cell != null; cell = cell.next()) {
				Edge edge = (Edge) cell.value();
				EdgeLayout layout;
				if (!ctx.containsEdge(edge)) {
					ctx.reinsertEdge(edge);
					layout = ctx.getEdgeLayout((Object) edge);
					layout.clearPoints();
				} else {
					layout = ctx.getEdgeLayout((Object) edge);
				}
				// Mirror walk from the original target back through previousBackward, reading
				// bends in reverse so the list can be replayed from its end.
				Edge part = bundle.track.getEdgeTo(edge.target());
				points.clear();
				// collect the points backwards, from the target towards the source
				while (part != null) {
					EdgeLayout partLayout = ctx.getEdgeLayout((Object) part);
					if (part.target() == edge.target()) {
						layout.setTargetPoint(partLayout.getTargetPoint());
					} else {
						points.add(ctx.getTargetPoint(part));
					}
					for (int k = partLayout.pointCount() - 1; k >= 0; k--) {
						points.add(partLayout.getPoint(k));
					}
					if (part.source() == edge.source()) {
						layout.setSourcePoint(partLayout.getSourcePoint());
					} else {
						points.add(ctx.getSourcePoint(part));
					}
					part = previousBackward(part.source(), edge);
				}
				// Continues from the last point the forward pass added, so the two halves join
				// without repeating a junction point when they match.
				Point2 last = layout.pointCount() > 0 ? layout.getPoint(layout.pointCount() - 1)
						: ctx.getSourcePoint(edge);
				for (int k = points.size() - 1; k >= 0; k--) {
					Point2 p = (Point2) points.get(k);
					if (!last.equals(p)) {
						layout.addPoint(p.x, p.y);
					}
					last = p;
				}
			}
		}

		// Bundle nodes are removed last, because the walks above read their edges; the containment
		// check skips nodes already gone.
		for (CellCursor cell = forwardBundles.firstCell(); cell != null; cell = cell.next()) {
			Node2 node = ((Bundle) cell.value()).track;
			if (ctx.containsNode(node)) {
				ctx.removeNode(node);
			}
		}
		for (CellCursor cell = backwardBundles.firstCell(); cell != null; cell = cell.next()) {
			Node2 node = ((Bundle) cell.value()).track;
			if (ctx.containsNode(node)) {
				ctx.removeNode(node);
			}
		}
	}

	/**
	 * Raises the weight of the first edge to the weight of the second edge if
	 * the latter is larger.
	 */
	private static void updateWeight(Edge edge, Edge incoming,
			ElementLookup lookup, HierarchyContext hierarchy) {
		// Example: a bundle edge of weight 1 and an incoming edge of weight 3 set it to 3, and a
		// later incoming 2 leaves it at 3, so the result is the maximum over all merged edges.
		double weight = lookup.lookupEdgeData(incoming).getWeight();
		if (weight > lookup.lookupEdgeData(edge).getWeight()) {
			hierarchy.setWeight(edge, weight);
		}
	}

	/**
	 * True when the edge's routing style has routing code 1 or 2; a missing lookup, edge data or
	 * style counts as false.
	 */
	private static boolean isSpecialEdge(ElementLookup lookup, Edge edge) {
		if (lookup != null && lookup.lookupEdgeData(edge) != null
				&& lookup.lookupEdgeData(edge).getRoutingStyle() != null) {
			byte code = lookup.lookupEdgeData(edge).getRoutingStyle().getRouting().getCode();
			return code == 1 || code == 2;
		}
		return false;
	}

	private static double routingValue(ElementLookup lookup, Edge edge) {
		if (lookup != null && lookup.lookupEdgeData(edge) != null
				&& lookup.lookupEdgeData(edge).getRoutingStyle() != null) {
			return lookup.lookupEdgeData(edge).getRoutingStyle().getValue();
		}
		return 0.0;
	}

	/**
	 * Up means y decreases from p1 to p2 and down means it increases; both require a mostly
	 * vertical segment.
	 */
	private static boolean isBendingUp(Point2 p1, Point2 p2) {
		return (isMostlyVertical(p1, p2)) && (p1.y > p2.y);
	}

	private static boolean isBendingDown(Point2 p1, Point2 p2) {
		return (isMostlyVertical(p1, p2)) && (p1.y < p2.y);
	}

	/**
	 * Both tests are strict, so a zero-length segment is neither vertical nor horizontal. Example:
	 * (0,0) to (0.3,10) is vertical, but (0,0) to (0.6,10) is not, because 0.6 exceeds EPSILON.
	 */
	private static boolean isMostlyVertical(Point2 p1, Point2 p2) {
		double dx = Math.abs(p1.getX() - p2.getX());
		return dx < Math.abs(p1.getY() - p2.getY()) && dx < EPSILON;
	}

	private static boolean isMostlyHorizontal(Point2 p1, Point2 p2) {
		double dx = Math.abs(p1.getX() - p2.getX());
		double dy = Math.abs(p1.getY() - p2.getY());
		return dx > dy && dy < EPSILON;
	}

	/**
	 * Smoothes the grouped edges that are routed with a special style.
	 * 
	 * @param ctx
	 *            the edge router context.
	 * @param lookup
	 *            the element lookup.
	 * @param smoothingScale
	 *            the scale for the smoothing distance.
	 */
	public void smoothEdges(DecodeContext ctx, ElementLookup lookup,
			SmoothingScale smoothingScale) {
		// Only edges that leave their layer, belong to a source or target group and use routing
		// code 1 or 2 are smoothed; self-loops are skipped.
		for (EdgeCursor edges = ctx.edges(); edges.hasNext(); edges.advance()) {
			Edge edge = edges.edge();
			EdgeData edgeData = lookup.lookupEdgeData(edge);
			if (!edge.isSelfLoop() && !endsAligned(edge, lookup)
					&& (edgeData.getSourceGroup() != null || edgeData.getTargetGroup() != null)
					&& isSpecialEdge(lookup, edge)) {
				smoothEdge(edge, ctx, lookup, smoothingScale);
			}
		}
	}

	/**
	 * tests if the source and the target of the edge are in the same layer.
	 */
	private static boolean endsAligned(Edge edge, ElementLookup lookup) {
		return lookup.lookupNodeData(edge.source()).getLayerIndex() == lookup
				.lookupNodeData(edge.target()).getLayerIndex();
	}

	/**
	 * Adds a point to the chain.
	 * 
	 * Ensures that the point is not equal to the last point in the chain. -- if
	 * it is, the point is not added to the chain.
	 * 
	 * @param chain
	 *            the chain.
	 * @param p
	 *            the point.
	 */
	private static void addPoint(Chain chain, Point2 p) {
		// Duplicates are dropped only against the last point, not against earlier ones.
		if (chain.isEmpty() || !chain.last().equals(p)) {
			chain.add(p);
		}
	}

	/**
	 * Adds a point to the chain.
	 * 
	 * Ensures that the point is not equal to the last point in the chain -- if
	 * it is, the point is not added to the chain.
	 * 
	 * @param chain
	 *            the chain.
	 * @param x
	 *            the x value of the point.
	 * @param y
	 *            the y value of the point.
	 */
	private static void addPointCoords(Chain chain, double x, double y) {
		Point2 last;
		last = (Point2) chain.last();
		// A null last point is handled like an empty chain.
		if ((last == null || last.x != x) || last.y != y) {
			chain.add(new Point2(x, y));
		}
	}

	/**
	 * Smoothes an edge by cutting its corners.
	 * 
	 * @param edge
	 *            the edge to smooth.
	 * @param ctx
	 *            the edge router context.
	 */
	private static void smoothEdge(Edge edge, DecodeContext ctx,
			ElementLookup lookup, SmoothingScale smoothingScale) {
		Chain src = ctx.getPath(edge);
		// Paths with fewer than four points are left unchanged, since the window below needs prev
		// plus three further points.
		if (src.size() < 4) {
			return;
		}

		Point2[] points = (Point2[]) src.toArray(new Point2[src.size()]);
		boolean special = isSpecialEdge(lookup, edge);
		// r is the corner cut distance: the edge size divided by the square root of two, then
		// scaled. Corners are cut at full r only where the segments are long enough relative to
		// it.
		double r = smoothingScale.scale(LayoutFlags.sizeOf(lookup
				.lookupEdgeData(edge)) / SQRT2);
		Chain dst = new Chain();
		Point2 prev = points[0];
		// middle point kept over from a horizontal run
		Point2 held = null;
		// When set, the next pass reuses held as p1, which skips the middle point of a straight
		// horizontal run.
		boolean use3Points = false;
		int i = 1;
		// Sliding window: prev is the last kept or shifted point and p1 to p3 follow it; dst
		// receives the rewritten path with consecutive duplicates removed.
		while (i + 2 < points.length) {
			Point2 p1 = use3Points ? held : points[i];
			Point2 p2 = points[i + 1];
			Point2 p3 = points[i + 2];
			use3Points = false;
			boolean handled = false;

			// Two vertical steps: a straight descent emits prev and advances to p1; a descent that
			// turns upward emits prev but keeps it, dropping p1; other vertical pairs emit nothing
			// and keep prev.
			if (isMostlyVertical(prev, p1) && isMostlyVertical(p1, p2)) {
				if (isBendingDown(prev, p1) && isBendingDown(p1, p2)) {
					addPoint(dst, prev);
					prev = p1;
				} else if (isBendingDown(prev, p1) && isBendingUp(p1, p2)) {
					addPoint(dst, prev);
				}
				handled = true;
			} else if (isMostlyHorizontal(p1, p2) && isMostlyHorizontal(p2, p3)) {
				// Three points on a horizontal run: nothing is emitted, and p1 is carried into the
				// next pass in place of the middle point.
				held = p1;
				use3Points = true;
				handled = true;
			} else if (special) {
				// smoothEdges only passes edges that satisfy isSpecialEdge, so this branch handles
				// every corner the straight cases above leave. For a vertical-then-horizontal
				// corner, dy is the vertical drop into the corner and dx the horizontal run after
				// it.
				if (isMostlyVertical(prev, p1) && isMostlyHorizontal(p1, p2)) {
					double dy = Math.abs(prev.y - p1.y);
					double dx = Math.abs(p1.x - p2.x);

					if (isBendingDown(prev, p1)) {
						Point2 p4 = i + 3 < points.length ? points[i + 3] : null;
						// A short up-then-down jog after the horizontal run is skipped by taking
						// p4 as p3 and advancing i, so the shape is treated as a single down,
						// across, down step.
						if (isBendingUp(p2, p3) && p4 != null && isBendingDown(p3, p4)) {
							p3 = p4;
							i++;
						}

						if (isBendingDown(p2, p3)) {
							// Down, across, down with room for both corners: both corners are cut
							// by r. Example: prev (0,0), p1 (0,100), p2 (60,100), p3 (60,200) and
							// r = 10 emit (0,0), (0,90), (10,100) and (50,100), then prev becomes
							// (60,110) and is emitted.
							if (dx >= 3.0 * r && dy >= 2.0 * r) {
								addPoint(dst, prev);
								addPointCoords(dst, p1.x, p1.y - r);
								if (p1.x < p2.x) {
									addPointCoords(dst, p1.x + r, p1.y);
									addPointCoords(dst, p2.x - r, p2.y);
								} else {
									addPointCoords(dst, p1.x - r, p1.y);
									addPointCoords(dst, p2.x + r, p2.y);
								}
								prev = new Point2(p2.x, p2.y + r);
								addPoint(dst, prev);
							} else {
								// Without enough room the run is halved. If the drop is shorter
								// than half the run, both corners use 80 percent of the drop;
								// otherwise one diagonal replaces the run. Example: prev (0,0), p1
								// (0,100), p2 (20,100) and r = 10 give r2 = 10, so (0,90) is added
								// and prev becomes (20,110), a 45 degree cut.
								double r2 = dx / 2.0;
								addPoint(dst, prev);
								double rise = Math.abs(prev.y - p1.y);
								if (r2 > rise) {
									double rc = rise * 0.8;
									addPointCoords(dst, p1.x, p1.y - rc);
									if (p1.x < p2.x) {
										addPointCoords(dst, p1.x + rc, p1.y);
										addPointCoords(dst, p2.x - rc, p2.y);
									} else {
										addPointCoords(dst, p1.x - rc, p1.y);
										addPointCoords(dst, p2.x + rc, p2.y);
									}
									prev = new Point2(p2.x, p2.y + rc);
									addPoint(dst, prev);
								} else {
									addPointCoords(dst, p1.x, p1.y - r2);
									prev = new Point2(p2.x, p2.y + r2);
								}
							}
							handled = true;
							// The extra step consumes p2, whose corner has already been cut.
							i++;
						}
					}

					// A single vertical-to-horizontal corner is cut by r when the drop is at least
					// 2r and the run at least 3r; the new prev sits r past p1 along the run.
					if (!handled && dy >= 2.0 * r && dx >= 3.0 * r) {
						addPoint(dst, prev);
						if (prev.y < p1.y) {
							addPointCoords(dst, p1.x, p1.y - r);
						} else {
							addPointCoords(dst, p1.x, p1.y + r);
						}
						if (p1.x < p2.x) {
							prev = new Point2(p1.x + r, p1.y);
						} else {
							prev = new Point2(p1.x - r, p1.y);
						}
						addPoint(dst, prev);
						handled = true;
					}
				} else if (isMostlyHorizontal(prev, p1) && isMostlyVertical(p1, p2)) {
					double dx = Math.abs(prev.x - p1.x);
					double dy = Math.abs(p1.y - p2.y);

					// Horizontal-then-vertical corner, cut by r only when the run exceeds 2r and
					// the drop exceeds 3r; both tests are strict, unlike the case above.
					if (dx > 2.0 * r && dy > 3.0 * r) {
						addPoint(dst, prev);
						if (prev.x < p1.x) {
							addPointCoords(dst, p1.x - r, p1.y);
						} else {
							addPointCoords(dst, p1.x + r, p1.y);
						}
						if (p1.y < p2.y) {
							prev = new Point2(p1.x, p1.y + r);
						} else {
							prev = new Point2(p1.x, p1.y - r);
						}
						addPoint(dst, prev);
						handled = true;
					}
				}
			}

			// No rule matched: prev is kept and the window moves on to p1 unchanged.
			if (!handled) {
				addPoint(dst, prev);
				prev = p1;
			}

			// On the last window prev and the remaining points are flushed; the bound check is
			// needed because i may have advanced inside this pass.
			if (i + 3 >= points.length) {
				addPoint(dst, prev);
				addPoint(dst, points[i + 1]);
				if (i + 2 < points.length) {
					addPoint(dst, points[i + 2]);
				}
			}
			i++;
		}

		ctx.setPath(edge, dst);
	}

	/**
	 * Returns the next edge in the chain.
	 */
	private Edge nextForward(Node2 source, Edge incoming) {
		// Reaching the original target ends the walk.
		if (source == incoming.target()) {
			return null;
		}

		// Only forward bundle nodes continue the walk; a backward bundle node or any other node
		// ends it and leaves the rest to the backward pass.
		Bundle bundle = (Bundle) forwardIndex.get(source);

		if (bundle == null) {
			return null;
		}

		// Uses the edge's own tail or connector if it left this bundle here, otherwise the
		// connector to the next forward bundle of the same key.
		Edge edge = (Edge) bundle.edgeMap.get(incoming);

		if (edge == null) {
			edge = bundle.firstEdge;
		}

		return edge;
	}

	/**
	 * Returns the previous edge in the chain.
	 */
	private Edge previousBackward(Node2 target, Edge incoming) {
		// Reaching the original source ends the backward walk.
		if (target == incoming.source()) {
			return null;
		}

		Bundle bundle = (Bundle) backwardIndex.get(target);

		if (bundle == null) {
			return null;
		}

		// Uses the edge's own head or connector if this bundle recorded one, otherwise the
		// connector from the previous backward bundle.
		Edge edge = (Edge) bundle.edgeMap.get(incoming);

		if (edge == null) {
			edge = bundle.lastEdge;
		}

		// A connector leaving a forward bundle node was already added by the forward pass, so the
		// backward walk stops before it.
		if (edge != null && forwardIndex.containsKey(edge.source())) {
			return null;
		}

		return edge;
	}

	/**
	 * Resets this edge router.
	 * 
	 * @param ctx
	 *            the edge router context.
	 */
	public void reset(DecodeContext ctx) {
		// finishRouting needs a new assignTracks call after this; the track allocator is kept.
		forwardIndex = null;
		backwardIndex = null;

		forwardBundles = null;
		backwardBundles = null;
	}

	/**
	 * One bundle node with the original edges routed through it, linked to other bundles of the
	 * same group key.
	 */
	static final class Bundle {
		public Object key;
		/**
		 * Original edges grouped into this bundle, in discovery order.
		 */
		public Chain edges;
		/**
		 * Grouped edges still waiting for a backward bundle, with visited preventing the same edge
		 * from being added twice; both are set to null when a later forward bundle takes them
		 * over.
		 */
		public List pending;
		public Set visited;
		/**
		 * Bundle node created in the inserted layer.
		 */
		public Node2 track;
		/**
		 * Connector to the next bundle of the chain and connector from the previous one, used when
		 * an edge has no entry of its own in edgeMap.
		 */
		public Edge firstEdge;
		public Edge lastEdge;
		/**
		 * Neighbouring bundles of the same key, in layer order.
		 */
		public Bundle prev;
		public Bundle next;
		/**
		 * Maps an original edge to the edge that carries it into or out of this bundle: a tail, a
		 * head or a connector.
		 */
		public Map edgeMap;

		public Bundle(Object key) {
			this.edges = new Chain();
			this.pending = new ArrayList();
			this.visited = new HashSet();
			this.edgeMap = new HashMap();
			this.key = key;
		}
	}
}
