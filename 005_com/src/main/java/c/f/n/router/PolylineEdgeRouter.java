package c.f.n.router;

import app.base.Cursor;
import app.base.Edge;
import app.base.EdgeCursor;
import app.base.EdgeList;
import app.base.EdgeMarks;
import app.base.GraphView;
import app.base.Node2;
import app.base.NodePredicate;
import app.base.ObjectList;
import app.geom.Point2;
import app.route.DecodeContext;
import app.route.EdgeKeys;
import app.route.NodeBounds;
import app.route.RouteKeys;
import app.util.FlagArrayFactory;
import app.util.ValueMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Routing extension for edges that share a source or target group value at the same node.
 * Edges that are grouped at their target get reversed during the layout so that each group
 * starts at its node.
 */
class PolylineEdgeRouter extends PenaltyBase {
  /**
   * Maps each copied route state to the state it was copied from.
   */
  private final HashMap copyMap = new HashMap();
  /**
   * Maps each route chain to the copied states it contains.
   */
  private final HashMap originalsByPath = new HashMap();
  /**
   * The edges that have been reversed.
   */
  private EdgeMarks flaggedEdges;
  /**
   * The group of edges that currently get layouted.
   */
  private EdgeGroup currentGroup;
  /**
   * The group of edges that has been layouted last.
   */
  private EdgeGroup previousGroup;
  /**
   * Whether a source or target group mapper is registered with the graph.
   */
  private boolean active;
  /**
   * The original mapper for the source group key.
   */
  private NodePredicate savedSourceMap;
  /**
   * The original mapper for the target group key.
   */
  private NodePredicate savedTargetMap;
  /**
   * The original mapper for the source route key.
   */
  private NodePredicate savedFirstMap;
  /**
   * The original mapper for the target route key.
   */
  private NodePredicate savedSecondMap;
  /**
   * The original mapper for the source edge key.
   */
  private NodePredicate savedThirdMap;
  /**
   * The original mapper for the target edge key.
   */
  private NodePredicate savedFourthMap;
  /**
   * The original edge layout mapper.
   */
  private NodePredicate savedLayoutMap;

  /**
   * Initializes this instance for a layout run on the provided graph.
   */
  protected void initialize(final Item item) {
    super.initialize(item);
    DecodeContext decodeContext = item.getGraph();
    // Grouping is active only if at least one of the group mappers is registered. Otherwise every
    // hook below returns at once and no mapper is wrapped.
    active = decodeContext.getDataProvider(RouteKeys.SOURCE_KEY) != null ||
            decodeContext.getDataProvider(RouteKeys.TARGET_KEY) != null;
    if (active) {
      wrapMappings();
    }
  }

  /**
   * Restores the graph after a layout run.
   */
  protected void restore() {
    // Maps are restored and caches cleared before super.restore, so the base class sees the graph
    // with its edges turned back.
    if (active) {
      restoreMaps();
      clearCaches();
      currentGroup = previousGroup = null;
    }
    super.restore();
  }

  /**
   * Groups the edges, reverses the edges that are grouped at their target and wraps the mappers
   * of the graph accordingly.
   */
  private void wrapMappings() {
    Item item = getItem();
    DecodeContext decodeContext = item.getGraph();

    // Create a group for each node and group value that is shared by at least two edges at that node.
    NodePredicate sourceGroupMapper = decodeContext.getDataProvider(RouteKeys.SOURCE_KEY);
    NodePredicate targetGroupMapper = decodeContext.getDataProvider(RouteKeys.TARGET_KEY);
    EdgeMarks edgeGroupMap = FlagArrayFactory.createEdgeMap();
    HashMap lastGroup = new HashMap();
    decodeContext.addDataProvider(RouteChecker.GROUP_KEY, edgeGroupMap);
    ObjectList groups = new ObjectList();
    EdgeList flaggedEdges = new EdgeList();
    for (EdgeCursor ec = decodeContext.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();

      EdgeGroup g = null;
      if (sourceGroupMapper != null && sourceGroupMapper.apply(e) != null) {
        Object type = sourceGroupMapper.apply(e);
        // Source grouping is tried first. An edge with a shared source value never joins a target
        // group, even if it also has a shared target value.
        g = isSharedValue(e, type, sourceGroupMapper, true) ? new EdgeGroup(e.source(), type, false) : null;
      }
      // Reached when there is no source value, or a source value that no other edge at the source
      // node shares.
      if (g == null && targetGroupMapper != null && targetGroupMapper.apply(e) != null) {
        Object type = targetGroupMapper.apply(e);
        g = isSharedValue(e, type, targetGroupMapper, false) ? new EdgeGroup(e.target(), type, true) : null;
        if (g != null) {
          flaggedEdges.add(e);
        }
        
      }
      if (g != null) {
        // Equal groups share one group instance.
        EdgeGroup previous = (EdgeGroup) lastGroup.get(g);
        if (previous != null) {
          g = previous;
        } else {
          lastGroup.put(g, g);
          groups.add(g);
        }
        // Edges are appended in cursor order, so index 0 is the first edge met in the graph.
        EdgeGroup.getEdgeList(g).add(e);
        edgeGroupMap.set(e, g);
      }
    }

    // Reverse the edges that are grouped at their target.
    this.flaggedEdges = FlagArrayFactory.createEdgeMap();
    for (EdgeCursor ec = flaggedEdges.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      // Reversal happens only after the grouping loop. Reversing inside it would change which
      // edges isSharedValue sees at each node while other edges are still being grouped.
      decodeContext.reverseEdge(e);
      // The edge layout is reversed together with the edge, so its bends still run from the new
      // source to the new target. restoreMaps undoes both steps in the same pairing.
      NodeBounds.reverseLayout(decodeContext.getLayout((Object) e));
      this.flaggedEdges.setBool(e, true);
    }
    // In groups with more than one edge, the edges that get routed take the source point
    // of the first edge that does not.
    for (Cursor groupIt = groups.cursor(); groupIt.ok(); groupIt.next()) {
      List groupEdges = ((EdgeGroup) groupIt.current()).getEdges();
      // A single-edge group needs no shared source point.
      if (groupEdges.size() > 1) {
        RouteChecker checker = getItem().getRouter();
        // The fallback is the first group edge. If every edge in the group gets routed, all of
        // them take its source point.
        Point2 d = decodeContext.getSourcePoint((Edge) groupEdges.get(0));
        for (Iterator edgeIt = groupEdges.iterator(); edgeIt.hasNext(); ) {
          Edge edge = (Edge) edgeIt.next();
          // The first edge that is not routed fixes the shared source point; routed edges before
          // it are skipped.
          if (checker.shouldRoute(edge, (GraphView) decodeContext)) {
            continue;
          } else {
            d = decodeContext.getSourcePoint(edge);
            break;
          }
        }
        for (Iterator edgeIt = groupEdges.iterator(); edgeIt.hasNext(); ) {
          Edge edge = (Edge) edgeIt.next();
          // Only routed edges are moved onto the shared point; fixed edges keep their own source
          // point.
          if (checker.shouldRoute(edge, (GraphView) decodeContext)) {
            decodeContext.setSourcePoint(edge, d);
          }
        }
      }
    }

    // Wrap the mappings so that the reversed edges get the values of their opposite end.
    savedFirstMap = decodeContext.getDataProvider(RouteKeys.SOURCE_ROUTE_KEY);
    savedSecondMap = decodeContext.getDataProvider(RouteKeys.TARGET_ROUTE_KEY);
    savedThirdMap = decodeContext.getDataProvider(EdgeKeys.SOURCE_EDGE_KEY);
    savedFourthMap = decodeContext.getDataProvider(EdgeKeys.TARGET_EDGE_KEY);
    savedSourceMap = sourceGroupMapper;
    savedTargetMap = targetGroupMapper;
    decodeContext.addDataProvider(RouteKeys.SOURCE_ROUTE_KEY, new ValueMapper(){
      public Object apply(final Object edge) {
        // A reversed edge now points the other way, so its source route value comes from the
        // original target mapper; unflagged edges pass through unchanged, and a missing original
        // mapper yields null.
        return PolylineEdgeRouter.this.flaggedEdges.getBool(edge) ? 
                (PolylineEdgeRouter.this.savedSecondMap != null ? PolylineEdgeRouter.this.savedSecondMap.apply(edge) : null) : 
                (PolylineEdgeRouter.this.savedFirstMap != null ? PolylineEdgeRouter.this.savedFirstMap.apply(edge) : null);
      }
    });
    decodeContext.addDataProvider(RouteKeys.TARGET_ROUTE_KEY, new ValueMapper(){
      public Object apply(final Object edge) {
        // Mirror of the source route wrapper: reversed edges read the original source mapper here.
        return PolylineEdgeRouter.this.flaggedEdges.getBool(edge) ? 
                (PolylineEdgeRouter.this.savedFirstMap != null ? PolylineEdgeRouter.this.savedFirstMap.apply(edge) : null) : 
                (PolylineEdgeRouter.this.savedSecondMap != null ? PolylineEdgeRouter.this.savedSecondMap.apply(edge) : null);
      }
    });
    decodeContext.addDataProvider(EdgeKeys.SOURCE_EDGE_KEY, new ValueMapper(){
      public Object apply(final Object edge) {
        // Reversed edges swap the source and target edge mappers in the same way as the route
        // mappers.
        return PolylineEdgeRouter.this.flaggedEdges.getBool(edge) ? 
                (PolylineEdgeRouter.this.savedFourthMap != null ? PolylineEdgeRouter.this.savedFourthMap.apply(edge) : null) : 
                (PolylineEdgeRouter.this.savedThirdMap != null ? PolylineEdgeRouter.this.savedThirdMap.apply(edge) : null);
      }
    });
    decodeContext.addDataProvider(EdgeKeys.TARGET_EDGE_KEY, new ValueMapper(){
      public Object apply(final Object edge) {
        return PolylineEdgeRouter.this.flaggedEdges.getBool(edge) ? 
                (PolylineEdgeRouter.this.savedThirdMap != null ? PolylineEdgeRouter.this.savedThirdMap.apply(edge) : null) : 
                (PolylineEdgeRouter.this.savedFourthMap != null ? PolylineEdgeRouter.this.savedFourthMap.apply(edge) : null);
      }
    });
    decodeContext.addDataProvider(RouteKeys.SOURCE_KEY, new ValueMapper(){
      public Object apply(final Object d) {
        // After reversal, a target-grouped edge reports its target group value as its source group
        // value. Grouping is already fixed in the group-key map, so this only affects later
        // readers of the key.
        return PolylineEdgeRouter.this.flaggedEdges.getBool(d) ? 
                (PolylineEdgeRouter.this.savedTargetMap != null ? PolylineEdgeRouter.this.savedTargetMap.apply(d) : null) : 
                (PolylineEdgeRouter.this.savedSourceMap != null ? PolylineEdgeRouter.this.savedSourceMap.apply(d) : null);
      }
    });
    decodeContext.addDataProvider(RouteKeys.TARGET_KEY, new ValueMapper(){
      public Object apply(final Object d) {
        // Reversed edges report their former source group value as their target group value.
        return PolylineEdgeRouter.this.flaggedEdges.getBool(d) ? 
                (PolylineEdgeRouter.this.savedSourceMap != null ? PolylineEdgeRouter.this.savedSourceMap.apply(d) : null) : 
                (PolylineEdgeRouter.this.savedTargetMap != null ? PolylineEdgeRouter.this.savedTargetMap.apply(d) : null);
      }
    });

    // Wrap the edge layouts of the grouped edges.
    savedLayoutMap = decodeContext.getDataProvider("y.layout.router.polyline.EdgeRouter.EDGE_LAYOUT_DESCRIPTOR_DPKEY");
    // Ungrouped edges keep the router's own layout object. Grouped edges get a delegate whose
    // source distance is the group distance.
    EdgeMarks flaggedwrapper = FlagArrayFactory.createEdgeMap();    
    for (EdgeCursor ec = decodeContext.edges(); ec.ok(); ec.next()) {
      Edge edge = ec.edge();
      EdgeLayout ed = getItem().getRouter().getEdgeLayout(edge);
      if (edgeGroupMap.get(edge) != null) {
          // The delegate resolves its group through the group-key map, so that map must already be
          // registered. It was added before the grouping loop.
          flaggedwrapper.set(edge, new DelegatingEdgeLayout(ed, edge, this.flaggedEdges.getBool(edge)));
      }
      else {
          flaggedwrapper.set(edge, ed);
      }
    }
    decodeContext.addDataProvider("y.layout.router.polyline.EdgeRouter.EDGE_LAYOUT_DESCRIPTOR_DPKEY", flaggedwrapper);
  }

  private static boolean isSharedValue(final Edge e, final Object type, final NodePredicate nodeTypeMapper, final boolean source) {
    // A source group looks only at the outgoing edges of the source node, and a target group only
    // at the incoming edges of the target node.
    for(EdgeCursor ec = source ? e.source().outEdges() : e.target().inEdges(); ec.ok(); ec.next()) {
      final Edge other = ec.edge();
      // Group values are compared by identity, not equals. Two edges share a group only if their
      // mapper returns the same instance. The edge itself is skipped, so a lone edge never forms a
      // group.
      if (other != e && nodeTypeMapper.apply(other) == type) {
        return true;
      }
    }
    return false;
  }

  /**
   * Restores the mappings.
   */
  private void restoreMaps() {
    DecodeContext decodeContext = getItem().getGraph();
    // Put back the original mappers.
    if (savedFirstMap != null) {
      decodeContext.addDataProvider(RouteKeys.SOURCE_ROUTE_KEY, savedFirstMap);
      savedFirstMap = null;
    } else{
      decodeContext.removeDataProvider(RouteKeys.SOURCE_ROUTE_KEY);
    }
    if (savedSecondMap != null) {
      decodeContext.addDataProvider(RouteKeys.TARGET_ROUTE_KEY, savedSecondMap);
      savedSecondMap = null;
    } else {
      decodeContext.removeDataProvider(RouteKeys.TARGET_ROUTE_KEY);
    }
    if (savedThirdMap != null) {
      decodeContext.addDataProvider(EdgeKeys.SOURCE_EDGE_KEY, savedThirdMap);
      savedThirdMap = null;
    } else {
      decodeContext.removeDataProvider(EdgeKeys.SOURCE_EDGE_KEY);
    }
    if (savedFourthMap != null) {
      decodeContext.addDataProvider(EdgeKeys.TARGET_EDGE_KEY, savedFourthMap);
      savedFourthMap = null;
    } else {
      decodeContext.removeDataProvider(EdgeKeys.TARGET_EDGE_KEY);
    }
    if (savedSourceMap != null) {
      decodeContext.addDataProvider(RouteKeys.SOURCE_KEY, savedSourceMap);
      savedSourceMap = null;
    } else {
      decodeContext.removeDataProvider(RouteKeys.SOURCE_KEY);
    }
    if (savedTargetMap != null) {
      decodeContext.addDataProvider(RouteKeys.TARGET_KEY, savedTargetMap);
      savedTargetMap = null;
    } else {
      decodeContext.removeDataProvider(RouteKeys.TARGET_KEY);
    }
    if (savedLayoutMap != null) {
      decodeContext.addDataProvider("y.layout.router.polyline.EdgeRouter.EDGE_LAYOUT_DESCRIPTOR_DPKEY", savedLayoutMap);
      savedLayoutMap = null;
    } else {
      decodeContext.removeDataProvider("y.layout.router.polyline.EdgeRouter.EDGE_LAYOUT_DESCRIPTOR_DPKEY");
    }
    // Turn the reversed edges back.
    for (EdgeCursor ec = decodeContext.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      // Only edges flagged in wrapMappings are turned back, and each is reversed exactly once.
      // This must run before flaggedEdges is cleared below.
      if (this.flaggedEdges.getBool(e)) {
        decodeContext.reverseEdge(e);
        NodeBounds.reverseLayout(decodeContext.getLayout((Object) e));
      }
    }
    decodeContext.removeDataProvider(RouteChecker.GROUP_KEY);
    // Cleared only after the loop above has used it. From here on the wrapping mappers must no
    // longer be called.
    flaggedEdges = null;
  }

  protected void layoutGroups(GraphRoutingStep step) {
    super.layoutGroups(step);
    if (!active) {
      return;
    }
    Item item = getItem();
    DecodeContext decodeContext = item.getGraph();
    NodePredicate edgeGroupMap = decodeContext.getDataProvider(RouteChecker.GROUP_KEY);

    if (edgeGroupMap != null) {
      Set seenGroups = new HashSet();
      List groups = new ArrayList(2);
      for (EdgeCursor lec = step.edges(); lec.ok(); lec.next()) {
        EdgeGroup g = (EdgeGroup) edgeGroupMap.apply(lec.edge());
        if (g != null && seenGroups.add(g)) {
          groups.add(g);
        }
      }
      EdgeLayout defaultEdgeLayout = item.getRouter().getDefaultEdgeLayout();
      for (Iterator groupsIt = groups.iterator(); groupsIt.hasNext(); ) {
        EdgeGroup g = (EdgeGroup) groupsIt.next();
        // The group is marked finished at the end of the first pass, so each group is prepared at
        // most once per run, even when several routing steps contain its edges.
        while (!EdgeGroup.isFinished(g)) {
          // Use the largest distance of the group's edges as the group distance.
          double maxMaxDistance = 0;
          for (int i = 0; i < EdgeGroup.getEdgeList(g).size(); ++i) {
            Edge e = (Edge) EdgeGroup.getEdgeList(g).get(i);
            final boolean swap = this.flaggedEdges.getBool(e);
            EdgeLayout ed;
            if (savedLayoutMap != null) {
              // The saved mapper is read, not the wrapping one, so the raw original distances are
              // used rather than the group distance from DelegatingEdgeLayout.
              ed = (EdgeLayout) savedLayoutMap.apply(e);
              if (ed == null) {
                ed = defaultEdgeLayout;
              }
            } else {
              ed = defaultEdgeLayout;
            }
            // For reversed edges the original target distance applies at the shared node, because
            // the original layout still describes the unreversed edge. For example, edges with
            // distances 5 and 12 at the group node give a group distance of 12.
            maxMaxDistance = Math.max(maxMaxDistance, swap ? ed.getTargetDistance() : ed.getSourceDistance());
          }
          EdgeGroup.setDistance(g, maxMaxDistance);
          // Add the route states of the edges that are not routed, unless their cell holds the edge's target.
          for (int i = 0; i < EdgeGroup.getEdgeList(g).size(); ++i) {
            Edge e = (Edge) EdgeGroup.getEdgeList(g).get(i);
            // Only fixed edges contribute existing states. Their routes act as the group's shared
            // path for the edges routed later.
            if (!item.getRouter().shouldRoute(e, (GraphView) decodeContext)) {
              RouteRecord existing = step.getResults().getRecord(e);
              if (existing != null && existing.result != null) {
                for (Iterator it = existing.result.getStates().iterator(); it.hasNext(); ) {
                  RouteState rp = (RouteState) it.next();
                  // States whose cell lists the edge's target among its allowed or forbidden nodes
                  // are left out.
                  if (!containsEndpoint(rp.getCell(), e.target())) {
                    g.addEdge(rp);
                  }
                }
              }
            }
          }
          EdgeGroup.setFinished(g, true);
        }
      }
    }
  }

  /**
   * Determines the group of the current edge and clears the copies when the group differs
   * from the previous one.
   *
   * @param step The routing context of the current edge.
   */
  protected void updateCurrentGroup(GraphRoutingStep step) {
    super.updateCurrentGroup(step);
    if (!active) {
      return;
    }
    DecodeContext decodeContext = getItem().getGraph();
    NodePredicate edgeGroupMap = decodeContext.getDataProvider(RouteChecker.GROUP_KEY);
    currentGroup = (EdgeGroup) edgeGroupMap.apply(step.getCurrentEdge());
    // The copy caches belong to one group. They are dropped whenever the group changes or the
    // current edge has no group, so copies never leak into another group's chains.
    if (currentGroup == null || previousGroup == null ||
            !previousGroup.equals(currentGroup)) {
      clearCaches();
    }
    previousGroup = currentGroup;
  }

  private void clearCaches() {
    copyMap.clear();
    originalsByPath.clear();
  }

  /**
   * Adds the route states of the current edge's chain to the current group.
   *
   * @param step            The routing context containing all currently laid out routes.
   */
  protected void updateEdges(GraphRoutingStep step) {
    if (!active) {
      return;
    }
    if (currentGroup != null) {
      copyEdgesForGroup(step);
    }
  }

  /**
   * Puts the original route states back into the chains of the involved groups and splits
   * the chains of the group edges that start alike.
   *
   * @param step The routing context containing all the currently processed routes.
   */
  protected void finishRouting(GraphRoutingStep step) {
    if (!active) {
      return;
    }
    // Collect all current groups.
    List groups = collectGroupEdges(step);
    // Put the original states back into the chains.
    replaceWithCopies(groups);
    // Hand the paths of the copies to their originals.
    syncCopyValues(groups);
    // Split the chains of the group edges that start alike.
    filterEdgeGroups(step, groups);
  }

  /**
   * Collects the groups of the edges of the given routing context.
   *
   * @param r The routing context containing all currently routed edges.
   * @return A list of the edge groups, each listed once.
   */
  private List collectGroupEdges(GraphRoutingStep r) {
    Set edgeGroups = new HashSet();
    List groups = new ArrayList(2);
    NodePredicate edgeGroupMap = getItem().getGraph().getDataProvider(RouteChecker.GROUP_KEY);
    for (EdgeCursor ec = r.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (edgeGroupMap != null && edgeGroupMap.apply(e) != null && edgeGroups.add(edgeGroupMap.apply(e))) {
        groups.add(edgeGroupMap.apply(e));
      }
    }
    return groups;
  }

  /**
   * Replaces the copied states in the chains with their originals.
   *
   * @param groups The set of all current edge groups.
   */
  private void replaceWithCopies(final List groups) {
    for (Iterator groupsIt = groups.iterator(); groupsIt.hasNext(); ) {
      EdgeGroup group = (EdgeGroup) groupsIt.next();
      for (int i = 0, m = EdgeGroup.getEdgeList(group).size(); i < m; ++i) {
        Edge currentEdge = (Edge) EdgeGroup.getEdgeList(group).get(i);
        RouteChain chain = getContext().getChains().getChain(currentEdge);
        if (chain != null && originalsByPath.containsKey(chain)) {
          for (Iterator edgeIt = ((List) originalsByPath.get(chain)).iterator();
               edgeIt.hasNext();) {
            RouteState state = (RouteState) edgeIt.next();
            RouteState original = (RouteState) copyMap.get(state);
            // Relies on the copy still being in the chain; originalsByPath lists only copies found
            // in this chain by gatherEdges.
            int k = chain.indexOf(state);
            chain.replace(k, original);
            // The following state's predecessor still points to the copy, so it is relinked to the
            // original; the last state has no follower.
            if (chain.size() > k + 1) {
              // Link the following state to the original.
              chain.stateAt(k + 1).setPredecessor(original);
            }
          }
        }
      }
    }
  }

  /**
   * Hands the paths of the copied states of each group to their originals.
   *
   * @param groups All current edge groups.
   */
  private void syncCopyValues(final List groups) {
    for (Iterator groupsIt = groups.iterator(); groupsIt.hasNext(); ) {
      EdgeGroup g = (EdgeGroup) groupsIt.next();
      List edges = EdgeGroup.getStateList(g);
      while (!edges.isEmpty()) {
        for (Iterator edgeIt = edges.iterator(); edgeIt.hasNext();) {
          RouteState route = (RouteState) edgeIt.next();
          // Only copies have an entry in copyMap; the original receives the copy's path so both
          // agree after the states are swapped back.
          if(copyMap.containsKey(route)) {
            ((RouteState) copyMap.get(route)).setPath(route.getPath());
          }
        }
        break;
      }
    }
  }

  /**
   * Splits the chains of the edges of each group that start with an equal route state.
   *
   * @param step   The current routing context providing all necessary information about the already placed
   *               edges.
   * @param groups All current edge groups.
   */
  private void filterEdgeGroups(final GraphRoutingStep step, final List groups) {
    Config config = getItem().getRouter().getConfig();
    // Iterate over all groups.
    for (Iterator groupsIt = groups.iterator(); groupsIt.hasNext(); ) {
      EdgeGroup group = (EdgeGroup) groupsIt.next();
      List chains = new ArrayList(EdgeGroup.getEdgeList(group).size());
      for (int i = 0; i < EdgeGroup.getEdgeList(group).size(); ++i) {
        Edge e = (Edge) EdgeGroup.getEdgeList(group).get(i);
        RouteChain chain = step.getChains().getChain(e);
        // Chains already finished in earlier steps are taken from the results, so groups spanning
        // several steps are still split together.
        if (chain == null) {
          chain = step.getResults().getFinishedChain(e);
        }
        if (chain != null) {
          chains.add(chain);
        }
      }
      // Handle the chains in batches of chains that start with a state equal to the first one.
      while (!chains.isEmpty()) {
        RouteState first = null;
        List eles = new ArrayList(chains.size());
        List elements = new ArrayList(chains.size());
        for (int i = 0; i < chains.size(); ++i) {
          RouteChain chain = (RouteChain) chains.get(i);
          RouteState src = chain.stateAt(0);
          if (first == null) {
            first = src;
            elements.add(chain);
            eles.add(step.getResults().getChainRecord(chain));
          } else if (first.equals(src) ||
                  first.getCell().equals(src.getCell()) &&
                  first.getDirection() == src.getDirection() &&
                  (first.getDirection() == null || first.getPath().matches(src.getPath()))) {
            eles.add(step.getResults().getChainRecord(chain));
            elements.add(chain);
          }
        }

        // Only a batch of two or more chains that start alike needs splitting.
        if (eles.size() > 1) {
          ObjectList splitterJobs = new ObjectList();
          splitterJobs.add(new ChainSplitter(eles, 0, config));
          // Each split can return follow-up jobs, which are queued until none remain.
          while (!splitterJobs.isEmpty()) {
            ObjectList splitsAt = ((ChainSplitter) splitterJobs.remove(0)).split();
            if (splitsAt.size() > 0) {
              splitterJobs.splice(splitsAt);
            }
          }
        }

        if (chains.size() == elements.size()) {
          chains.clear();
        } else {
          chains.removeAll(elements);
        }
      }
    }
  }

  /**
   * Returns an extra distance for route states that are not part of the current group,
   * as long as that group holds route states.
   *
   * @param item route state
   * @return double
   */
  protected double getMinimumDistance(RouteState item) {
    // States outside a non-empty current group are kept one grid spacing away, while the group's
    // own states get no extra distance, so group edges can run together.
    return (currentGroup != null &&
            !EdgeGroup.getStateList(currentGroup).isEmpty() &&
            !EdgeGroup.getStateSet(currentGroup).contains(item)) ?
           getContext().getSettings().getGrid().getSpacing() : 0;
  }

  /**
   * Adds the route states of the current group to the given list.
   *
   * @param existing The list to add the route states to.
   */
  protected void addGroupEdges(List existing) {
    if (active && currentGroup != null) {
      for (Iterator edgeIt = EdgeGroup.getStateList(currentGroup).iterator(); edgeIt.hasNext();) {
        RouteState route = (RouteState) edgeIt.next();
        // Group states are unlocked so the current edge may share them.
        route.setLocked(false);
        existing.add(route);
      }
    }
  }

  /**
   * Adds the route states of the current edge's chain to the current group. A state whose route edge
   * takes another path is replaced by a copy with that path.
   *
   * @param r The routing context that provides information about all routed edges.
   */
  private void copyEdgesForGroup(final GraphRoutingStep r) {
    RouteChain chain = r.getChains().getChain(r.getCurrentEdge());
    if (chain == null) {
      return;
    }
    List edges = new ArrayList(chain.size());
    HashMap edgeToOriginalEdge = new HashMap();
    gatherEdges(r, edges, edgeToOriginalEdge);
    for (int i = 0; i < edges.size(); ++i) {
      RouteState entity = (RouteState) edges.get(i);
      RouteState original = (RouteState) edgeToOriginalEdge.get(entity);
      RouteEdge layout = findEdgeLayout(chain, original);
      Path path = layout.getPath();
      // A state whose route edge keeps its path, or has none, joins the group as is. Otherwise a
      // copy with the new path replaces the original in the group, and copyMap records the copy's
      // source.
      if (path == null || path.matches(original.getPath())) {
        currentGroup.addEdge(original);
      } else {
        RouteState copy = new RouteState(entity);
        copy.setPath(path);
        copyMap.put(copy, entity);
        currentGroup.removeEdge(original);
        currentGroup.addEdge(copy);
      }
    }
  }

  /**
   * Finds the route edge of the given route state in the given chain, also via the copies of the chain.
   *
   * @param chain The chain whose route record is searched.
   * @param group The route state to find the route edge for.
   * @return RouteEdge
   */
  private RouteEdge findEdgeLayout(final RouteChain chain, final RouteState group) {
    RouteRecord record = getContext().getResults().getChainRecord(chain);
    RouteEdge layout = record.getRouteEdge(group);
    if (layout != null) {
      return layout;
    }
    for (Iterator edgeIt = ((List) originalsByPath.get(chain)).iterator(); edgeIt.hasNext();) {
      RouteState tmp = (RouteState) edgeIt.next();
      Object original = copyMap.get(tmp);
      // Finds the copy made for this original in the chain and uses that copy's route edge.
      while (original.equals(group)) {
        return record.getRouteEdge(tmp);
      }
    }
    return null;
  }

  /**
   * Collects the route states of the current edge's chain that lie neither in the source nor in the target cell.
   *
   * @param r        The routing context containing all currently designed routes.
   * @param edges    A list in which the collected states, or the originals of copied ones, will be stored.
   * @param edgeToOriginalEdge A map which maps each stored state to the state in the chain.
   */
  private void gatherEdges(final GraphRoutingStep r, List edges, HashMap edgeToOriginalEdge) {
    RouteChain chain = r.getChains().getChain(r.getCurrentEdge());
    if (chain == null) {
      return;
    }
    for (int i = 0, m = chain.size(); i < m; ++i) {
      RouteState current = chain.stateAt(i);
      // Costs of the chain's states are reset before they are offered to the group.
      current.setCost(0.0);
      NodeData data = current.getCell();
      // States in the source or target cell stay out of the group, since they belong to the edge's
      // own ends.
      if (!r.isSourceCell(data) && !r.isTargetCell(data)) {
        // Use the original of a copied state.
        RouteState entity = current;
        if (copyMap.containsKey(entity)) {
          entity = (RouteState) copyMap.get(entity);
        }
        // A copy found in the chain is recorded per chain so that replaceWithCopies can later swap
        // it back.
        if (current != entity) {
          // Remember the copies of each chain.
          List affected = (List) originalsByPath.get(chain);
          if (affected == null) {
            affected = new ArrayList(3);
            originalsByPath.put(chain, affected);
          }
          affected.add(current);
        }
        // The map goes from the state offered to the group, which is the original for copies, to
        // the state actually in the chain.
        edgeToOriginalEdge.put(entity, current);
        edges.add(entity);
      }
    }
  }

  /**
   * Determines whether the allowed or forbidden nodes of the given data contain the given node.
   *
   * @param data The data to check.
   * @param side  The node to find among the allowed and forbidden nodes.
   * @return A value of {@code true} if the nodes contain the provided node and
   *         {@code false} otherwise.
   */
  private boolean containsEndpoint(final NodeData data, final Node2 side) {
    List allowed = getAllowedNodes(data);
    if (allowed != null && allowed.contains(side)) {
      return true;
    }
    List forbidden = getForbiddenNodes(data);
    if (forbidden != null && forbidden.contains(side)) {
      return true;
    }
    return false;
  }

  /**
   * Returns the forbidden nodes.
   *
   * @param data The route data to retrieve the nodes from.
   * @return A list containing the nodes.
   */
  private List getForbiddenNodes(final NodeData data) {
    return (List) data.getProperty(PathKeys.FORBIDDEN_NODES_KEY);
  }

  /**
   * Returns the allowed nodes.
   *
   * @param data The route data to retrieve the nodes from.
   * @return A list containing the nodes.
   */
  private List getAllowedNodes(final NodeData data) {
    return (List) data.getProperty(PathKeys.ALLOWED_NODES_KEY);
  }

  /**
   * Edge layout of a grouped edge: reports the group distance as source distance and otherwise
   * delegates to the original layout.
   */
  private class DelegatingEdgeLayout extends EdgeLayout {
    /** The "real" layout being decorated. */
    private final EdgeLayout delegate;
    /** Whether the delegate's source distance serves as target distance. */
    private final boolean useSource;
    /** The parent group this edge belongs to. */
    private final EdgeGroup group;

    /**
     * Creates a new layout delegate for the given edge.
     * @param delegate The original layout of the edge.
     * @param edge    The edge for which to create the adapter for.
     * @param useSource Whether the edge has been reversed.
     */
    DelegatingEdgeLayout(EdgeLayout delegate, Edge edge, boolean useSource) {
      this.delegate = delegate;
      this.useSource = useSource;
      this.group = (EdgeGroup) PolylineEdgeRouter.this.getItem().getGraph()
              .getDataProvider(RouteChecker.GROUP_KEY).apply(edge);
    }

    public double getSourceDistance() {
      // All grouped edges report the shared group distance at their source, which is the grouping
      // node after reversal.
      return EdgeGroup.getDistance(group);
    }

    /**
     * For a reversed edge, the original source distance now applies at the far end.
     */
    public double getTargetDistance() {
      return useSource ? delegate.getSourceDistance() : delegate.getTargetDistance();
    }

    public double getEdgeDistance() {
      return delegate.getEdgeDistance();
    }

    public double getCornerDistance() {
      return delegate.getCornerDistance();
    }

    public byte getPathRestriction() {
      return delegate.getPathRestriction();
    }

    public EdgeStyle getStyle() {
      return delegate.getStyle();
    }

    public void setEdgeDistance(double distance) {
      delegate.setEdgeDistance(distance);
    }

    public void setCornerDistance(double distance) {
      delegate.setCornerDistance(distance);
    }

    public void setPathRestriction(byte restriction) {
      delegate.setPathRestriction(restriction);
    }

    public void setStyle(EdgeStyle style) {
      delegate.setStyle(style);
    }
  }

  /** Class that represent an edge group. */
  static final class EdgeGroup {
    /** The node at which the edges of the group meet. */
    private final Node2 node;
    /** The group value common to all edges in the group. */
    private final Object key;
    /** Flag determining whether edges are grouped at source or target. */
    private final boolean fromTarget;
    /** The edges that are assigned to this group. */
    private final ArrayList edges;

    /** Set of the route states of this group for faster lookups. */
    private final HashSet edgeSet;

    /** List of the route states in the order in which they were added. */
    private final List stateList;

    /** Determines whether group layouting is finished. */
    private boolean finished;

    /** Distance used for all elements of this group. */
    private double distance;

    /**
     * Creates a new edge group.
     *
     * @param node  The node at which the edges of the group meet.
     * @param key   The group value common to all edges of the group.
     * @param fromTarget Whether the edges are grouped at their target.
     */
    EdgeGroup(Node2 node, Object key, boolean fromTarget) {
      super();
      this.node = node;
      this.key = key;
      this.fromTarget = fromTarget;
      this.edges = new ArrayList(5);
      this.edgeSet = new HashSet();
      this.stateList = new ObjectList();
    }

    public boolean addEdge(RouteState edge) {
      boolean added = edgeSet.add(edge);
      if (added) {
        stateList.add(edge);
      }
      return added;
    }

    public boolean removeEdge(RouteState edge) {
      boolean removed = edgeSet.remove(edge);
      if (removed) {
        stateList.remove(edge);
      }
      return removed;
    }

    public ArrayList getEdges() {
      return edges;
    }

    public boolean equals(Object rhs) {
      if (this == rhs) {
        return true;
      }
      if (rhs == null || getClass() != rhs.getClass()) {
        return false;
      }
      EdgeGroup other = (EdgeGroup) rhs;
      if (fromTarget != other.fromTarget) {
        return false;
      }
      if (key != null ? !key.equals(other.key) : other.key != null) {
        return false;
      }
      if (this.node != null ? !this.node.equals(other.node) : other.node != null) {
        return false;
      }
      return true;
    }

    public int hashCode() {
      // The hash combines the same three fields as equals, so equal groups hash alike.
      int hashcode = this.node != null ? this.node.hashCode() : 0;
      hashcode = 31 * hashcode + (key != null ? key.hashCode() : 0);
      hashcode = 31 * hashcode + (fromTarget ? 1 : 0);
      return hashcode;
    }

    /**
     * Returns the internal list of edges representing this group.
     */
    static ArrayList getEdgeList(final EdgeGroup group) {
      return group.edges;
    }

   /**
     * Determines whether layout calculation for this group is finished.
     */
   static boolean isFinished(final EdgeGroup e) {
     return e.finished;
   }

    /**
     * Sets the distance for this group.
     */
   static double setDistance(final EdgeGroup e, double distance) {
    e.distance = distance;
  return distance;
  }

   /**
     * Sets whether layout calculation for this group is finished.
     */
   static boolean setFinished(final EdgeGroup e, boolean finished) {
      e.finished = finished;
      return finished;
    }

    /**
     * Returns the route states in the order in which they were added to this group.
     */
   static List getStateList(final EdgeGroup e) {
      return e.stateList;
    }

    /**
     * Returns the set of route states, for faster lookups.
     */
   static HashSet getStateSet(final EdgeGroup e) {
      return e.edgeSet;
    }

    /**
     * Returns the distance for this group.
     */
   static double getDistance(final EdgeGroup e) {
      return e.distance;
    }    
  }
}
