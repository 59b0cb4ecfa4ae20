/*
 * Finds nodes of degree one whose only edge has zero length and, where no constraint forbids it,
 * hides them and later puts each back beside its neighbor, the center node: in the center's layer
 * to its left or right, or in the nearest regular layer above or below. layerSameGroups collects
 * the candidates into one bucket per center, using NodeInfo records built from layer and sequence
 * constraints. placeGroups turns each bucket into a SameLayerGroup, inserts extra top or bottom
 * layers if needed, moves above and below nodes (reversing edges that point upward) and places
 * groups that cannot be reordered. orderSameLayerNodes then balances and places the reorderable
 * groups, and restoreReversedEdges reverses the remembered edges again, so the four calls depend
 * on field state set by the earlier ones.
 */
package layout.hierarchic.constraints;

import graph.base.BendCursor;
import graph.base.Config;
import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.EdgeList;
import graph.base.Graph;
import graph.base.ItemList;
import graph.base.ListCell;
import graph.base.Node2;
import graph.base.NodeCursor;
import graph.base.NodeMarks;
import graph.base.NodePredicate;
import graph.base.NodeStack;
import graph.layout.CandidateEntry;
import graph.layout.CandidateSide;
import graph.layout.DecodeContext;
import graph.layout.EdgePortKeys;
import graph.layout.FrameFlags;
import graph.layout.Layouter;
import graph.layout.PortCollection;
import graph.layout.grouping.GroupingHelper;
import graph.layout.hierarchic.HierarchicKeys;
import graph.layout.partition.PartitionKeys;
import graph.util.EdgeCollector;
import graph.util.FlagArrayFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Works in phases that share state through fields: candidate buckets from layerSameGroups,
 * reorderable groups from placeGroups and reversed edges from moveToNeighborLayer.
 */
class SameLayerAssigner {

   /**
    * Hides accepted candidates; created only in layerSameGroups when candidates were found, and
    * later used to unhide nodes one at a time or in batches.
    */
   private EdgeCollector graphHelper;

   private final StageRunner stageRunner;
   private final ElementLookup layerInfoProvider;
   private final LayerContext context;

   /**
    * Edges reversed while moving nodes into a neighbor layer; created lazily and read by
    * restoreReversedEdges.
    */
   private EdgeList reversedEdges;
   /**
    * Ids of nodes that carry a Boolean value in the sequence constraint graph's fixed provider;
    * reset to null at the end of layerSameGroups, so it only affects candidate selection.
    */
   private Config sameLayerNodes;
   /**
    * NodeInfo per candidate id; stays null when neither layer nor sequence constraints are given,
    * and every lookup checks for that.
    */
   private Config nodeInfos;
   /**
    * Set once any candidate is accepted; placeGroups and orderSameLayerNodes do nothing without
    * it.
    */
   private boolean hasCandidates;
   /**
    * Groups whose left and right nodes have no strong or fixed port candidates; filled in
    * placeGroups and consumed by orderSameLayerNodes.
    */
   private ItemList flaggedBuckets;
   /**
    * Maps each center node to the NodeStack bucket of its accepted degree-one neighbors.
    */
   private NodeMarks groupsByTarget;
   /**
    * Center nodes in the order their buckets were first created, so groups are built in a stable
    * order.
    */
   private NodeStack groupKeys;
   /**
    * True when some relative layer constraint has offset 2; together with the center lying in
    * layer 0 it keeps nodes out of the top.
    */
   private boolean hasSameLayerForward;
   /**
    * True when some relative layer constraint has offset -2; together with the center lying in the
    * last layer it keeps nodes out of the bottom.
    */
   private boolean hasSameLayerBackward;
   /**
    * Optional per-edge flag; when absent every edge counts as a candidate edge for left or right
    * placement.
    */
   private NodePredicate candidateFilter;

   SameLayerAssigner(final StageRunner stageRunner,
                     final LayerContext context,
                     final ElementLookup layerInfoProvider,
                     final DecodeContext dgr) {
      // The filter is read once here, so the provider present at construction decides for all
      // later calls.
      this.candidateFilter = dgr.getDataProvider("y.layout.hierarchic.incremental.UndirectedLayerer.SAME_LAYER_CANDIDATE_DPKEY");
      this.stageRunner = stageRunner;
      this.context = context;
      this.layerInfoProvider = layerInfoProvider;
   }

   /**
    * Builds candidate buckets and hides the accepted nodes; without an edge length provider
    * nothing is collected and the later phases stay inactive.
    */
   void layerSameGroups(final DecodeContext graph, final NodePredicate selectedElements) {
      final NodePredicate spc = graph.getDataProvider(HierarchicKeys.EDGE_LENGTH_KEY);
      if (spc == null) {
         return;
      }

      // gather all same layer candidates which have a zero length edge
      final GroupingHelper scanned = new GroupingHelper(graph);
      final NodeStack spcs = new NodeStack();
      for (final NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
         final Node2 n = nc.node();
         final int deg = n.degree();
         final Edge firstEdge = deg > 0 ? n.edges().edge() : null;
         // A node qualifies only if it is not a group node, has exactly one edge and that edge's
         // length reads as exactly 0.0.
         if (!scanned.isGroupNode(n) && deg == 1 && isZeroLength(firstEdge, spc)) {
            spcs.add(n);
         }
      }

      // Every provider below may be null; each check treats a missing provider as no restriction.
      if (!spcs.isEmpty()) {
         final NodePredicate similarEdges = graph.getDataProvider(PartitionKeys.PARTITION_ID_KEY);
         final NodePredicate ports = graph.getDataProvider(HierarchicKeys.RANK_KEY);
         final NodePredicate gatePins = graph.getDataProvider(Layouter.NODE_ID_KEY);
         final NodePredicate portCollections = graph.getDataProvider(PortCollection.DATA_KEY);
         final NodePredicate edgeCollections = graph.getDataProvider(EdgePortKeys.SOURCE_KEY);
         final NodePredicate edgeAreaProvider = graph.getDataProvider(EdgePortKeys.TARGET_KEY);

         // collect the same layer and sequence constraints of the candidates
         buildNodeInfos(graph, spcs, gatePins);

         // helper for hiding the accepted candidates
         graphHelper = new EdgeCollector(graph);

         // the buckets
         groupsByTarget = FlagArrayFactory.createNodeMarks();
         groupKeys = new NodeStack();

         final NodeStack self = new NodeStack();

         // Scans in the order candidates were found; rejected nodes stay visible and keep their
         // normal layering.
         for (final NodeCursor nc = spcs.nodes(); nc.ok(); nc.next()) {
            final Node2 n = nc.node();
            if (isSameLayerCandidate(n, scanned, gatePins, similarEdges, ports, selectedElements, portCollections, edgeCollections, edgeAreaProvider)) {
               self.add(n);
               // The only neighbor of a degree-one node is the center whose bucket receives it.
               final Node2 targetGroup = n.neighbors().node();
               NodeStack bucket = (NodeStack) groupsByTarget.get(targetGroup);
               if (bucket == null) {
                  bucket = new NodeStack();
                  groupsByTarget.set(targetGroup, bucket);
                  // Recording the key on first creation lets placeGroups iterate buckets without
                  // scanning all nodes.
                  groupKeys.add(targetGroup);
               }
               bucket.add(n);
               hasCandidates = true;
            }
         }
         // Hiding happens after bucketing, so the checks above still see the complete graph.
         graphHelper.hideNodes(self);
      }
      scanned.dispose();
      // Clears the fixed-node set so it cannot leak into a later run; nodeInfos is kept for
      // createGroup.
      sameLayerNodes = null;
   }

   /**
    * Returns false when the resolver reports a strong or fixed side for the node's edge; the node
    * must be visible for the query, so it is unhidden and hidden again around it.
    */
   private boolean isUnconstrained(final DecodeContext g, final CandidateResolver resolver, final Node2 n) {
      graphHelper.unhideNode(n, true);
      final CandidateEntry[] candidates = resolver.getCandidates(g, n.edges().edge(), true);
      graphHelper.hideNode(n);
      if (candidates != null) {
         for (int i = 0; i < candidates.length; i++) {
            final CandidateSide side = candidates[i].getSide();
            // One strong or fixed candidate is enough to stop the group from being reordered; a
            // null array counts as unconstrained.
            if (side.isStrong() || side.isFixed()) {
               return false;
            }
         }
      }
      return true;
   }

   /**
    * Builds NodeInfo records only for the candidates, keyed by idOf, and fills them from relative
    * layer constraints and the sequence constraint graph; other nodes matter only as the other end
    * of a constraint.
    */
   private void buildNodeInfos(final DecodeContext graph, final NodeStack candidates, final NodePredicate ids) {
      final NodePredicate layerConstraints = graph.getDataProvider(LayerConstraintKeys.CONSTRAINTS_KEY);
      final NodePredicate sequenceConstraints = graph.getDataProvider(SequenceConstraintKeys.CONSTRAINT_GRAPH_KEY);
      // With neither provider, nodeInfos stays null and no constraint can reject or place a
      // candidate.
      if (layerConstraints == null && sequenceConstraints == null) {
         return;
      }
      nodeInfos = FlagArrayFactory.createConfig();
      for (final NodeCursor nc = candidates.nodes(); nc.ok(); nc.next()) {
         nodeInfos.set(idOf(nc.node(), ids), new NodeInfo());
      }

      if (layerConstraints != null) {
         // The provider yields a second lookup from node id to an ItemList of constraints, not the
         // constraints themselves.
         final NodePredicate constraintsById = (NodePredicate) layerConstraints.get(graph);
         if (constraintsById != null) {
            for (final NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
               final Node2 n = nc.node();
               final Object id = idOf(n, ids);
               final ItemList constraints = (ItemList) constraintsById.get(id);
               if (constraints != null) {
                  for (final BendCursor cursor = constraints.cursor(); cursor.ok(); cursor.next()) {
                     final LayerConstraint constraint = (LayerConstraint) cursor.current();
                     if (constraint instanceof RelativeLayerConstraint) {
                        final RelativeLayerConstraint relative = (RelativeLayerConstraint) constraint;
                        final Object otherId = relative.getReference();
                        final NodeInfo info = (NodeInfo) nodeInfos.get(id);
                        final NodeInfo otherInfo = (NodeInfo) nodeInfos.get(otherId);
                        // The forward and backward flags are set for any node, candidate or not,
                        // before checking whether a candidate is involved.
                        if (relative.getOffset() == 2) {
                           hasSameLayerForward = true;
                        }
                        if (relative.getOffset() == -2) {
                           hasSameLayerBackward = true;
                        }
                        // Constraints between two non-candidates are skipped; one candidate end is
                        // enough to record it.
                        if (info != null || otherInfo != null) {
                           // Any nonzero offset ties the candidate to another layer, which later
                           // rejects it outright; offset 0 only records a same-layer partner.
                           if (relative.getOffset() != 0) {
                              if (info != null) {
                                 info.layerConstrained = true;
                              }
                              if (otherInfo != null) {
                                 otherInfo.layerConstrained = true;
                              }
                           } else {
                              if (info != null) {
                                 info.addSameLayer(otherId);
                              }
                              if (otherInfo != null) {
                                 otherInfo.addSameLayer(n);
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      }

      if (sequenceConstraints == null) {
         return;
      }
      // Sequence constraints are given as a separate graph whose nodes stand for layout node ids.
      final Graph constraintGraph = (Graph) sequenceConstraints.get(graph);
      if (constraintGraph != null) {
         // The node map goes from layout id to constraint graph node; it is inverted below so edge
         // endpoints can be turned back into ids.
         final Map map = (Map) constraintGraph.getDataProvider(ConstraintGraphKeys.NODE_MAP_KEY).get(null);
         final NodePredicate fixed = constraintGraph.getDataProvider(ConstraintGraphKeys.FIXED_KEY);
         // maps the constraint graph nodes to the ids of the layout nodes
         final HashMap map1 = new HashMap<>();
         for (final NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            final Object id = idOf(nc.node(), ids);
            map1.put(map.get(id), id);
         }
         // An edge source to target means the source comes before the target, so the source gains
         // a successor and the target a predecessor.
         for (final EdgeCursor ec = constraintGraph.edges(); ec.ok(); ec.next()) {
            final Edge edge = ec.edge();
            final Object sourceId = map1.get(edge.source());
            final Object targetId = map1.get(edge.target());
            final NodeInfo sourceInfo = (NodeInfo) nodeInfos.get(sourceId);
            if (sourceInfo != null) {
               sourceInfo.addOrdered(targetId, false);
            }
            final NodeInfo targetInfo = (NodeInfo) nodeInfos.get(targetId);
            if (targetInfo != null) {
               targetInfo.addOrdered(sourceId, true);
            }
         }
         if (fixed != null) {
            for (final NodeCursor nc = constraintGraph.nodes(); nc.ok(); nc.next()) {
               final Node2 n = nc.node();
               final Object value = fixed.get(n);
               // Any Boolean value, true or false, marks the node, so the test is for presence of
               // a value rather than its truth.
               if (Boolean.TRUE.equals(value) || Boolean.FALSE.equals(value)) {
                  if (sameLayerNodes == null) {
                     sameLayerNodes = FlagArrayFactory.createConfig();
                  }
                  sameLayerNodes.setBool(map1.get(n), true);
               }
            }
         }
      }
   }

   /**
    * Accepts n only if its neighbor is an ordinary node in the same group parent, the edge has no
    * conflicting port data, n is selected with status kind 0 when a selection exists, and
    * partition, rank, layer and sequence data agree.
    */
   private boolean isSameLayerCandidate(final Node2 n, final GroupingHelper grouping, final NodePredicate ids,
                                        final NodePredicate partitions, final NodePredicate ranks,
                                        final NodePredicate selection, final NodePredicate portCollections,
                                        final NodePredicate sourceCollections, final NodePredicate targetCollections) {
      final Edge edge = n.edges().edge();
      final Node2 other = edge.opposite(n);
      // Two degree-one nodes joined to each other have no center to attach to.
      if (other.degree() == 1) {
         return false;
      }
      if (grouping.isGroupNode(other)) {
         return false;
      }
      // Both ends must share the same group parent, or n would leave its group.
      if (grouping.getParent(n) != grouping.getParent(other)) {
         return false;
      }
      if (hasSameSideConstraints(edge)) {
         return false;
      }
      if (hasGroupsOrCandidates(edge)) {
         return false;
      }
      // A missing status also rejects the node, so only nodes explicitly marked with kind 0 pass.
      if (selection != null) {
         final HierarchicCore.NodeStatus status = (HierarchicCore.NodeStatus) selection.get(n);
         if (status == null || status.kind != 0) {
            return false;
         }
      }
      // Any non-empty edge or port collection rejects the node; only otherwise are the remaining
      // four checks run.
      if (!hasEdgeCollection(edge, sourceCollections) && !hasEdgeCollection(edge, targetCollections) && !hasPortCollection(n, portCollections)) {
         if (inDifferentPartitions(n, other, partitions)) {
            return false;
         }
         if (differentRank(n, other, ranks)) {
            return false;
         }
         if (conflictsWithLayerConstraints(n, other, ids)) {
            return false;
         }
         if (conflictsWithSequence(n, other, ids)) {
            return false;
         }
         return true;
      }
      return false;
   }

   /**
    * True only when both ends have a constraint and both point north or both point south.
    */
   private boolean hasSameSideConstraints(final Edge edge) {
      final EdgeData data = layerInfoProvider.getEdgeData(edge);
      final FrameFlags source = data.getSourceConstraint();
      final FrameFlags target = data.getTargetConstraint();
      if (source != null && target != null) {
         if (source.isNorth() && target.isNorth() || source.isSouth() && target.isSouth()) {
            return true;
         }
         return false;
      }
      return false;
   }

   /**
    * Returns true when n's order constraints involve anything other than its center, or when
    * either node is marked in the fixed set; for example predecessors [otherId] with no successors
    * passes.
    */
   private boolean conflictsWithSequence(final Node2 n, final Node2 other, final NodePredicate ids) {
      if (nodeInfos != null) {
         final Object id = idOf(n, ids);
         final NodeInfo info = (NodeInfo) nodeInfos.get(id);
         if (info != null) {
            final Object otherId = idOf(other, ids);
            // Being listed in the fixed set rules out the pair regardless of which side is marked.
            if (sameLayerNodes != null && (sameLayerNodes.getBool(otherId) || sameLayerNodes.getBool(id))) {
               return true;
            }
            final ItemList predecessors = info.getPredecessors();
            if (predecessors != null) {
               for (final BendCursor cursor = predecessors.cursor(); cursor.ok(); cursor.next()) {
                  // Compares by reference, so an id equal but not identical to otherId counts as a
                  // conflict.
                  if (cursor.current() != otherId) {
                     return true;
                  }
               }
            }
            final ItemList successors = info.getSuccessors();
            if (successors != null) {
               for (final BendCursor cursor = successors.cursor(); cursor.ok(); cursor.next()) {
                  if (cursor.current() != otherId) {
                     return true;
                  }
               }
               return false;
            }
         }
      }
      return false;
   }

   /**
    * Returns true if n has a nonzero relative layer constraint, or a same-layer partner other than
    * its center; a list holding only otherId passes.
    */
   private boolean conflictsWithLayerConstraints(final Node2 n, final Node2 other, final NodePredicate ids) {
      if (nodeInfos != null) {
         final Object id = idOf(n, ids);
         final NodeInfo info = (NodeInfo) nodeInfos.get(id);
         if (info != null) {
            if (info.layerConstrained) {
               return true;
            }
            final Object otherId = idOf(other, ids);
            final ItemList sameLayer = info.getSameLayer();
            if (sameLayer != null) {
               for (final BendCursor cursor = sameLayer.cursor(); cursor.ok(); cursor.next()) {
                  // Reference comparison, as in conflictsWithSequence.
                  if (otherId != cursor.current()) {
                     return true;
                  }
               }
               return false;
            }
         }
      }
      return false;
   }

   /**
    * Any group or candidate data on either end of the edge rejects the node.
    */
   private boolean hasGroupsOrCandidates(final Edge edge) {
      final EdgeData data = layerInfoProvider.getEdgeData(edge);
      if (data.getSourceGroup() == null && data.getTargetGroup() == null
            && data.getSourceCandidates() == null && data.getTargetCandidates() == null) {
         return false;
      }
      return true;
   }

   /**
    * A rank on n but none on the other node counts as different; no rank on n never conflicts.
    */
   private static boolean differentRank(final Node2 n, final Node2 other, final NodePredicate ranks) {
      if (ranks != null) {
         final LayerRank rank = (LayerRank) ranks.get(n);
         final LayerRank otherRank = (LayerRank) ranks.get(other);
         if (rank != null) {
            if (otherRank != null) {
               return rank.compareTo(otherRank) != 0;
            }
            return true;
         }
         return false;
      }
      return false;
   }

   /**
    * Partitions are compared by reference; a null partition on n always passes, even if the other
    * node has one.
    */
   private static boolean inDifferentPartitions(final Node2 n, final Node2 other, final NodePredicate partitions) {
      if (partitions != null) {
         final Object partition = partitions.get(n);
         final Object otherPartition = partitions.get(other);
         if (partition != null) {
            return partition != otherPartition;
         }
         return false;
      }
      return false;
   }

   /**
    * Exact comparison with 0.0, so a tiny positive length does not qualify.
    */
   private static boolean isZeroLength(final Edge edge, final NodePredicate spc) {
      return spc.getDouble(edge) == 0.0;
   }

   /**
    * The provider is queried twice; a null or empty collection counts as none.
    */
   private static boolean hasEdgeCollection(final Edge edge, final NodePredicate collections) {
      return collections != null && collections.get(edge) != null && !((Collection) collections.get(edge)).isEmpty();
   }

   private static boolean hasPortCollection(final Node2 n, final NodePredicate collections) {
      return collections != null && collections.get(n) != null && ((PortCollection) collections.get(n)).size() > 0;
   }

   /**
    * Must follow layerSameGroups, since it reads groupKeys and groupsByTarget; it also creates
    * flaggedBuckets, which orderSameLayerNodes needs.
    */
   void placeGroups(final DecodeContext graph, final LayerList layers) {
      // Without candidates flaggedBuckets stays null; orderSameLayerNodes checks hasCandidates
      // first for that reason.
      if (!hasCandidates) {
         return;
      }
      final ItemList groups = new ItemList();
      flaggedBuckets = new ItemList();
      final NodePredicate ids = graph.getDataProvider(Layouter.NODE_ID_KEY);
      final CandidateResolver resolver = CandidateResolver.create((Graph) graph);
      boolean needsBelowLayer = false;
      boolean needsAboveLayer = false;
      // Each group must know its neighbor layers before it is known whether new top or bottom
      // layers are needed.
      for (final NodeCursor nc = groupKeys.nodes(); nc.ok(); nc.next()) {
         final Node2 target = nc.node();
         final NodeStack bucket = (NodeStack) groupsByTarget.get(target);
         if (bucket != null) {
            final SameLayerGroup group = createGroup(graph, layers, resolver, ids, target, bucket);
            // The center's layer is found through the index stored in its node data.
            group.computeNeighborLayers(layers, layers.getLayer(group.centerData.getLayer()));
            // A group with above nodes but no regular layer above forces a new layer at the top;
            // the same holds for below.
            if (!group.aboveNodes.isEmpty() && group.aboveLayer == null) {
               needsAboveLayer = true;
            }
            if (!group.belowNodes.isEmpty() && group.belowLayer == null) {
               needsBelowLayer = true;
            }
            groups.add(group);
            if (group.orderable) {
               flaggedBuckets.add(group);
            }
         }
      }

      Layer aboveLayer = null;
      if (needsAboveLayer) {
         // At most one top and one bottom layer are inserted and shared by all groups that lack
         // one, both of type 0.
         aboveLayer = layers.insertLayer((byte) 0, 0);
      }
      Layer belowLayer = null;
      if (needsBelowLayer) {
         belowLayer = layers.insertLayer((byte) 0, layers.size());
      }
      // Groups with a null side get the new layer even if that side has no nodes;
      // moveToNeighborLayer ignores empty sides.
      if (needsAboveLayer || needsBelowLayer) {
         for (final BendCursor cursor = groups.cursor(); cursor.ok(); cursor.next()) {
            final SameLayerGroup group = (SameLayerGroup) cursor.current();
            if (group != null) {
               if (group.aboveLayer == null) {
                  group.aboveLayer = aboveLayer;
               }
               if (group.belowLayer == null) {
                  group.belowLayer = belowLayer;
               }
            }
         }
      }
      // All above and below nodes are moved before any same-layer placement.
      for (final BendCursor cursor = groups.cursor(); cursor.ok(); cursor.next()) {
         ((SameLayerGroup) cursor.current()).moveToNeighborLayers(graph);
      }
      // Reorderable groups are left for orderSameLayerNodes; the rest are added to the center's
      // layer now without ordering, so no handler is needed.
      for (final BendCursor cursor = groups.cursor(); cursor.ok(); cursor.next()) {
         final SameLayerGroup group = (SameLayerGroup) cursor.current();
         if (!group.orderable) {
            group.placeInSameLayer(graph, layers, null);
         }
      }
      // Indices and orders are refreshed once after all groups changed the layers.
      context.updateLayerIndices(layers);
      context.updateNodeOrder(layers);
   }

   /**
    * Balances each reorderable group and inserts its nodes next to the center, passing each
    * inserted edge to the handler; requires placeGroups to have run.
    */
   void orderSameLayerNodes(final DecodeContext graph, final LayerList layers, final SameLayerEdgeHandler handler) {
      // Short-circuit keeps a null flaggedBuckets from being touched when placeGroups returned
      // early.
      if (hasCandidates && !flaggedBuckets.isEmpty()) {
         for (final BendCursor cursor = flaggedBuckets.cursor(); cursor.ok(); cursor.next()) {
            final SameLayerGroup group = (SameLayerGroup) cursor.current();
            group.balance();
            group.placeInSameLayer(graph, layers, handler);
         }
         context.updateLayerIndices(layers);
         context.updateNodeOrder(layers);
      }
   }

   /**
    * Edges count as candidates unless the filter exists and returns false for them.
    */
   private boolean isCandidateEdge(final Edge edge) {
      return candidateFilter == null || candidateFilter.getBool(edge);
   }

   /**
    * Sorts a bucket into left, right, above and below: first nodes whose side follows from
    * constraints, then the rest, and finally marks the group reorderable only if every left and
    * right node is unconstrained.
    */
   private SameLayerGroup createGroup(final DecodeContext graph, final LayerList layers, final CandidateResolver resolver,
                                      final NodePredicate ids, final Node2 center, final NodeStack bucket) {
      final SameLayerGroup group = new SameLayerGroup(center, layers);
      final int layer = group.centerData.getLayer();
      // Above and below are blocked only where a forward or backward offset-2 constraint exists
      // and the center sits at the matching edge of the layer list.
      final boolean atBottom = hasSameLayerBackward && layer == layers.size() - 1;
      final boolean atTop = hasSameLayerForward && layer == 0;
      final HashSet set = new HashSet<>();

      // first place the nodes whose side is determined by constraints
      for (final NodeCursor nc = bucket.nodes(); nc.ok(); nc.next()) {
         final Node2 n = nc.node();
         graphHelper.unhideNode(n, true);
         final Edge edge = n.edges().edge();
         final NodeInfo info = nodeInfos != null ? (NodeInfo) nodeInfos.get(idOf(n, ids)) : null;
         final boolean candidate = isCandidateEdge(edge);
         // Same-layer partners go to the smaller side, ties to the right, and are not fixed, so
         // balance may still move them.
         if (isSameLayerPartner(center, ids, info)) {
            // Example: left 0 and right 0 puts the first partner right; the next finds left 0 <
            // right 1 and goes left.
            if (group.leftNodes.size() < group.rightNodes.size()) {
               group.leftNodes.add(n);
            } else {
               group.rightNodes.add(n);
            }
            set.add(n);
         } else if (candidate && precedes(center, ids, info)) {
            group.leftNodes.add(n);
            set.add(n);
            group.markFixed(n);
         } else if (candidate && succeeds(center, ids, info)) {
            group.rightNodes.add(n);
            set.add(n);
            group.markFixed(n);
         } else if (classifyByPortConstraint(n, group, atTop, atBottom, candidate)) {
            set.add(n);
         }
         // Hidden again so the node stays out of the graph until it is placed.
         graphHelper.hideNode(n);
      }

      // then distribute the remaining nodes
      for (final NodeCursor nc = bucket.nodes(); nc.ok(); nc.next()) {
         final Node2 n = nc.node();
         if (!set.contains(n)) {
            graphHelper.unhideNode(n, true);
            final Edge edge = n.edges().edge();
            graphHelper.hideNode(n);
            final boolean candidate = isCandidateEdge(edge);
            // Candidate edges fill an empty right side first, then an empty left side; every later
            // node goes above or below.
            if (candidate && group.rightNodes.isEmpty()) {
               group.rightNodes.add(n);
            } else if (candidate && group.leftNodes.isEmpty()) {
               group.leftNodes.add(n);
            } else if (atBottom && atTop) {
               group.rightNodes.add(n);
            } else if (atBottom) {
               group.aboveNodes.add(n);
            } else if (atTop) {
               group.belowNodes.add(n);
            } else if (group.belowNodes.size() > group.aboveNodes.size()) {
               group.aboveNodes.add(n);
            } else {
               group.belowNodes.add(n);
            }
         }
      }

      // One left or right node with a strong or fixed port candidate makes the whole group
      // non-reorderable.
      group.orderable = true;
      for (final NodeCursor nc = group.leftNodes.nodes(); nc.ok(); nc.next()) {
         if (!isUnconstrained(graph, resolver, nc.node())) {
            group.orderable = false;
            break;
         }
      }
      if (group.orderable) {
         for (final NodeCursor nc = group.rightNodes.nodes(); nc.ok(); nc.next()) {
            if (!isUnconstrained(graph, resolver, nc.node())) {
               group.orderable = false;
               break;
            }
         }
      }
      return group;
   }

   /**
    * Places n by the side constraints on its edge, at the center's end and at n's end; returns
    * false when neither end is constrained or no rule fits, leaving n for the second pass in
    * createGroup.
    */
   private boolean classifyByPortConstraint(final Node2 n, final SameLayerGroup group, final boolean atTop,
                                            final boolean atBottom, final boolean candidate) {
      final Edge edge = n.edges().edge();
      final EdgeData data = layerInfoProvider.getEdgeData(edge);
      // Picks the constraint at the end that is not n, whichever way the edge points.
      final FrameFlags centerSide = edge.source() == n ? data.getTargetConstraint() : data.getSourceConstraint();
      final FrameFlags nodeSide = edge.source() == n ? data.getSourceConstraint() : data.getTargetConstraint();
      // An absent constraint or one allowing any side counts as unconstrained.
      final boolean centerConstrained = centerSide != null && !centerSide.isAny();
      final boolean nodeConstrained = nodeSide != null && !nodeSide.isAny();
      if (!centerConstrained && !nodeConstrained) {
         return false;
      }
      // Only n's end constrained: north goes above and south below unless blocked, east goes
      // right, and everything else goes left and fixed, including a blocked north or south.
      if (!centerConstrained) {
         if (!candidate && (nodeSide.isWest() || nodeSide.isEast())) {
            return false;
         }
         // A non-candidate west or east is returned earlier, so only candidate edges reach the
         // left or right cases.
         if (nodeSide.isNorth() && !atTop) {
            group.aboveNodes.add(n);
            return true;
         }
         if (nodeSide.isSouth() && !atBottom) {
            group.belowNodes.add(n);
            return true;
         }
         if (nodeSide.isEast()) {
            group.rightNodes.add(n);
            group.markFixed(n);
            return true;
         }
         group.leftNodes.add(n);
         group.markFixed(n);
         return true;
      }
      // Only the center's end constrained: north puts n below and south above, east puts it left,
      // and the rest, including blocked north or south, goes right and fixed.
      if (!nodeConstrained) {
         if (!candidate && (centerSide.isWest() || centerSide.isEast())) {
            return false;
         }
         if (centerSide.isNorth() && !atBottom) {
            group.belowNodes.add(n);
            return true;
         }
         if (centerSide.isSouth() && !atTop) {
            group.aboveNodes.add(n);
            return true;
         }
         if (centerSide.isEast()) {
            group.leftNodes.add(n);
            group.markFixed(n);
            return true;
         }
         group.rightNodes.add(n);
         group.markFixed(n);
         return true;
      }
      // Both ends facing west or both facing east cannot sit side by side, so n goes above or
      // below.
      if (centerSide.isWest() && nodeSide.isWest() || centerSide.isEast() && nodeSide.isEast()) {
         if (atTop) {
            group.belowNodes.add(n);
            return true;
         }
         if (atBottom) {
            group.aboveNodes.add(n);
            return true;
         }
         // Above only when it holds fewer nodes than below; ties go below.
         if (group.aboveNodes.size() < group.belowNodes.size()) {
            group.aboveNodes.add(n);
            return true;
         }
         group.belowNodes.add(n);
         return true;
      }
      // Checked before the above rule, so a pair matching both conditions, such as north at the
      // center and south at n, goes below.
      if (!atBottom && (centerSide.isNorth() && !nodeSide.isNorth() || centerSide.isWest() && nodeSide.isSouth() || centerSide.isEast() && nodeSide.isSouth())) {
         group.belowNodes.add(n);
         return true;
      }
      if (!atTop && (centerSide.isSouth() && !nodeSide.isSouth() || centerSide.isWest() && nodeSide.isNorth() || centerSide.isEast() && nodeSide.isNorth())) {
         group.aboveNodes.add(n);
         return true;
      }
      // West at the center with east at n puts n right; the mirror case below puts it left; both
      // need a candidate edge and mark n fixed.
      if (candidate && centerSide.isWest() && nodeSide.isEast()) {
         group.rightNodes.add(n);
         group.markFixed(n);
         return true;
      }
      if (candidate && centerSide.isEast() && nodeSide.isWest()) {
         group.leftNodes.add(n);
         group.markFixed(n);
         return true;
      }
      // Remaining pairs, for example west and east on a non-candidate edge, are left unclassified.
      return false;
   }

   /**
    * True when the center's id is among n's same-layer partners, compared with equals.
    */
   private boolean isSameLayerPartner(final Node2 center, final NodePredicate ids, final NodeInfo info) {
      if (info != null && info.sameLayer != null) {
         final Object id = idOf(center, ids);
         for (final BendCursor cursor = info.sameLayer.cursor(); cursor.ok(); cursor.next()) {
            if (cursor.current().equals(id)) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * n precedes the center when the center is one of n's successors.
    */
   private boolean precedes(final Node2 center, final NodePredicate ids, final NodeInfo info) {
      if (info != null && info.hasSuccessor(idOf(center, ids))) {
         return true;
      }
      return false;
   }

   /**
    * n succeeds the center when the center is one of n's predecessors.
    */
   private boolean succeeds(final Node2 center, final NodePredicate ids, final NodeInfo info) {
      if (info != null && info.hasPredecessor(idOf(center, ids))) {
         return true;
      }
      return false;
   }

   /**
    * Calls reverseEdge again on every edge that moveToNeighborLayer reversed, turning each back to
    * its earlier direction.
    */
   void restoreReversedEdges(final DecodeContext graph) {
      if (reversedEdges != null) {
         for (final EdgeCursor ec = reversedEdges.edges(); ec.ok(); ec.next()) {
            stageRunner.reverseEdge(graph, layerInfoProvider, ec.edge());
         }
      }
   }

   /**
    * Copies the source's owner only when the target has none and is a NodeRecord, so an existing
    * owner is kept.
    */
   private static void copyOwner(final NodeData target, final NodeData source) {
      if (source.getOwner() != null && target.getOwner() == null && target instanceof HierarchicCore.NodeRecord) {
         ((HierarchicCore.NodeRecord) target).setOwner(source.getOwner());
      }
   }

   /**
    * Falls back to the node itself when no id provider or id exists, so keys may mix ids and
    * nodes.
    */
   private static Object idOf(final Node2 n, final NodePredicate ids) {
      return ids != null && ids.get(n) != null ? ids.get(n) : n;
   }

   /**
    * Constraint facts for one candidate; the lists are created only when first needed, so null
    * means none.
    */
   private static class NodeInfo {
      private boolean layerConstrained;
      private ItemList sameLayer;
      private ItemList predecessors;
      private ItemList successors;

      private NodeInfo() {}

      void addSameLayer(final Object other) {
         if (sameLayer == null) {
            sameLayer = new ItemList();
         }
         sameLayer.add(other);
      }

      ItemList getSameLayer() {
         return sameLayer;
      }

      void addOrdered(final Object other, final boolean predecessor) {
         if (predecessor) {
            if (predecessors == null) {
               predecessors = new ItemList();
            }
            predecessors.add(other);
         } else {
            if (successors == null) {
               successors = new ItemList();
            }
            successors.add(other);
         }
      }

      ItemList getPredecessors() {
         return predecessors;
      }

      ItemList getSuccessors() {
         return successors;
      }

      boolean hasPredecessor(final Object other) {
         return predecessors != null && predecessors.contains(other);
      }

      boolean hasSuccessor(final Object other) {
         return successors != null && successors.contains(other);
      }
   }

   /**
    * One center node with its attached nodes split by side; left and right go into the center's
    * layer, above and below into the neighbor layers.
    */
   private class SameLayerGroup {
      private final Node2 center;
      private final NodeData centerData;
      private final NodeStack rightNodes;
      private final NodeStack leftNodes;
      private final NodeStack belowNodes;
      private final NodeStack aboveNodes;
      private Layer aboveLayer;
      private Layer belowLayer;
      /**
       * True when no left or right node has a strong or fixed port candidate; only then are nodes
       * put directly beside the center.
       */
      private boolean orderable;
      /**
       * Nodes whose side comes from a constraint; balance never moves them. Created on first
       * markFixed.
       */
      private NodeMarks fixedNodes;

      /**
       * The layers argument is not stored; neighbor layers are looked up separately.
       */
      private SameLayerGroup(final Node2 center, final LayerList layers) {
         rightNodes = new NodeStack();
         leftNodes = new NodeStack();
         belowNodes = new NodeStack();
         aboveNodes = new NodeStack();
         this.center = center;
         centerData = layerInfoProvider.getNodeData(center);
      }

      /**
       * Finds the nearest type 0 layer above and below the center's layer; runs only if there are
       * above or below nodes, and leaves a side null where no such layer exists.
       */
      private void computeNeighborLayers(final LayerList layers, final Layer layer) {
         if (!aboveNodes.isEmpty() || !belowNodes.isEmpty()) {
            // With a single layer nothing exists on either side; placeGroups then supplies new
            // layers.
            if (layers.size() == 1) {
               aboveLayer = null;
               belowLayer = null;
               return;
            }
            final int index = layer.getIndex();
            // Last layer: only above can exist. Index 0 below: only below can exist.
            if (index == layers.size() - 1) {
               aboveLayer = findLayerAbove(layers, index);
               belowLayer = null;
               return;
            }
            if (index == 0) {
               aboveLayer = null;
               belowLayer = findLayerBelow(layers, index);
               return;
            }
            aboveLayer = findLayerAbove(layers, index);
            belowLayer = findLayerBelow(layers, index);
         }
      }

      /**
       * Walks toward index 0 and returns the first layer of type 0, skipping other types; null if
       * none.
       */
      private Layer findLayerAbove(final LayerList layers, final int index) {
         for (int i = index - 1; i >= 0; i--) {
            final Layer layer = layers.getLayer(i);
            if (layer.getType() == 0) {
               return layer;
            }
         }
         return null;
      }

      /**
       * Walks toward the last index, mirroring findLayerAbove.
       */
      private Layer findLayerBelow(final LayerList layers, final int index) {
         for (int i = index + 1; i < layers.size(); i++) {
            final Layer layer = layers.getLayer(i);
            if (layer.getType() == 0) {
               return layer;
            }
         }
         return null;
      }

      /**
       * Assumes the chosen layer is non-null when nodes exist; placeGroups assigns a layer
       * whenever a group has above or below nodes without one.
       */
      private void moveToNeighborLayer(final DecodeContext graph, final boolean below) {
         final NodeStack nodes = below ? belowNodes : aboveNodes;
         if (nodes.isEmpty()) {
            return;
         }
         // Unhiding brings back each node together with its edge before it is added to a layer.
         graphHelper.unhideNodes(nodes, true);
         final Layer layer = below ? belowLayer : aboveLayer;
         for (final NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
            final Node2 n = nc.node();
            layer.add(n);
            copyOwner(layerInfoProvider.getNodeData(n), centerData);
            final Edge edge = n.edges().edge();
            // edges pointing upwards get reversed and are remembered for restoring
            if (layerInfoProvider.getNodeData(edge.source()).getLayer() > layerInfoProvider.getNodeData(edge.target()).getLayer()) {
               stageRunner.reverseEdge(graph, layerInfoProvider, edge);
               if (reversedEdges == null) {
                  reversedEdges = new EdgeList();
               }
               reversedEdges.add(edge);
            }
         }
      }

      /**
       * Adds one side's nodes to the center's layer; if the group is reorderable, each one is
       * moved right next to the center and its edge passed to the handler.
       */
      private void placeInSameLayer(final DecodeContext graph, final LayerList layers,
                                    final SameLayerEdgeHandler handler, final boolean right) {
         final NodeStack nodes = right ? rightNodes : leftNodes;
         if (nodes.isEmpty()) {
            return;
         }
         graphHelper.unhideNodes(nodes, true);
         final Layer layer = layers.getLayer(centerData.getLayer());
         for (final NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
            final Node2 n = nc.node();
            layer.add(n);
            copyOwner(layerInfoProvider.getNodeData(n), centerData);
            // Only reorderable groups reach the handler, which is why placeGroups can pass null
            // for the others.
            if (orderable) {
               // put the node directly beside the center node
               final NodeStack order = layer.getNodes();
               // Removed first so indexOf finds the center's position without n in the list.
               order.remove(n);
               final int index = order.indexOf(center);
               if (right) {
                  // Example: order [a, c, b] with center c; right gives [a, c, n, b], left gives
                  // [a, n, c, b]. Each later right node lands directly after c, pushing earlier
                  // ones outward.
                  order.add(index + 1, n);
               } else {
                  order.add(index, n);
               }
               layer.setNodes(order);
               handler.handleEdge(graph, n.edges().edge());
            }
         }
      }

      void moveToNeighborLayers(final DecodeContext graph) {
         moveToNeighborLayer(graph, true);
         moveToNeighborLayer(graph, false);
      }

      /**
       * Right side first, then left.
       */
      void placeInSameLayer(final DecodeContext graph, final LayerList layers, final SameLayerEdgeHandler handler) {
         placeInSameLayer(graph, layers, handler, true);
         placeInSameLayer(graph, layers, handler, false);
      }

      // moves unfixed nodes to the empty side if the center's neighbors are unevenly distributed
      void balance() {
         // Acts only when exactly one side has nodes and the center has edges left in the layering
         // data.
         if (leftNodes.isEmpty() && rightNodes.isEmpty() || !leftNodes.isEmpty() && !rightNodes.isEmpty() || centerData.edgeCount() == 0) {
            return;
         }
         int leftCount = leftNodes.size();
         int rightCount = rightNodes.size();
         boolean leftNeighbor = false;
         boolean rightNeighbor = false;
         final int position = centerData.getPosition();
         // Counts the center's edge neighbors by position: those after the center add to the
         // right, all others to the left; positions one step away mark a direct neighbor.
         for (ListCell cell = centerData.firstEdgeCell(); cell != null; cell = cell.succ()) {
            final Node2 neighbor = ((Edge) cell.getInfo()).opposite(center);
            final int neighborPosition = layerInfoProvider.getNodeData(neighbor).getPosition();
            if (neighborPosition > position) {
               rightCount++;
            } else {
               leftCount++;
            }
            if (neighborPosition - position == 1) {
               rightNeighbor = true;
            } else if (position - neighborPosition == 1) {
               leftNeighbor = true;
            }
         }

         // Only unfixed nodes of the filled side may move to the empty one.
         if (leftNodes.isEmpty()) {
            ItemList movable = null;
            for (ListCell cell = rightNodes.firstCell(); cell != null; cell = cell.succ()) {
               if (!isFixed((Node2) cell.getInfo())) {
                  if (movable == null) {
                     movable = new ItemList();
                  }
                  movable.add(cell);
               }
            }
            // No movable node means all are fixed, so nothing changes.
            if (movable == null) {
               return;
            }
            // A direct neighbor only on the right moves one node left at once.
            if (!leftNeighbor && rightNeighbor) {
               final ListCell cell = (ListCell) movable.pop();
               leftNodes.add(cell.getInfo());
               leftCount++;
               rightNodes.removeCell(cell);
               rightCount--;
            }
            if (leftCount + 1 < rightCount) {
               // Example: left 0 and right 4 gives 0 + 1 < 4, moves = (4 + 1 - 0) / 2 = 2, ending
               // 2 and 2; the number of movable nodes caps this.
               final int moves = (rightCount + 1 - leftCount) / 2;
               for (int i = 0; i < moves && movable.size() > 0; i++) {
                  final ListCell cell = (ListCell) movable.pop();
                  leftNodes.add(cell.getInfo());
                  leftCount++;
                  rightNodes.removeCell(cell);
                  rightCount--;
               }
            }
            return;
         }

         if (rightNodes.isEmpty()) {
            ItemList movable = null;
            for (ListCell cell = leftNodes.firstCell(); cell != null; cell = cell.succ()) {
               if (!isFixed((Node2) cell.getInfo())) {
                  if (movable == null) {
                     movable = new ItemList();
                  }
                  movable.add(cell);
               }
            }
            if (movable == null) {
               return;
            }
            if (!rightNeighbor && leftNeighbor) {
               final ListCell cell = (ListCell) movable.pop();
               rightNodes.add(cell.getInfo());
               rightCount++;
               leftNodes.removeCell(cell);
               leftCount--;
            }
            // Same as the left case with the sides swapped.
            if (rightCount + 1 < leftCount) {
               final int moves = (leftCount + 1 - rightCount) / 2;
               for (int i = 0; i < moves && movable.size() > 0; i++) {
                  final ListCell cell = (ListCell) movable.pop();
                  rightNodes.add(cell.getInfo());
                  rightCount++;
                  leftNodes.removeCell(cell);
                  leftCount--;
               }
            }
         }
      }

      /**
       * False for every node until markFixed has been called once.
       */
      boolean isFixed(final Node2 n) {
         return fixedNodes != null && fixedNodes.getBool(n);
      }

      /**
       * Marks n so balance cannot move it to the other side.
       */
      void markFixed(final Node2 n) {
         if (fixedNodes == null) {
            fixedNodes = FlagArrayFactory.createNodeMarks();
         }
         fixedNodes.setBool(n, true);
      }
   }
}
