package layout.hierarchic.constraints;

import app.geom.Point2;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.EdgeMarks;
import app.graph.Node2;
import app.graph.NodeCursor;
import app.graph.NodeMarks;
import app.graph.NodePredicate;
import app.layout.DecodeContext;
import app.layout.EdgeRankKeys;
import app.layout.FrameFlags;
import app.layout.PortGroupKeys;
import app.util.FlagArrayFactory;
import app.util.LayoutFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements common functionality for port group edges.
 * It allows to transform port groups into edge groups, and to align edges
 * that are contained in a common edge group.
 */
class PortGroupEdgeHelper {
  /**
   * Holds, for each node of type 0, the list of EdgeGroups that buildSourceGroups built for it.
   * applyPortGroupEdges reads the list back, so buildSourceGroups must run first. Nodes without an
   * entry count as having no groups.
   */
  private final NodeMarks edgeSet;
  private final DecodeContext host;
  /**
   * The lookups registered when this helper was created. restoreMasterLookups puts them back, and
   * the wrappers from wrapMasterLookups ask them first.
   */
  private final NodePredicate sourceLookup;
  private final NodePredicate targetLookup;

  /**
   * buildSourceGroups registers an edge-to-master map under each of these keys.
   * applyPortGroupEdges removes both maps again at its end.
   */
  static final Object SOURCE_MASTER_EDGE_KEY =
      "PortGroupHelper.SOURCE_PORT_GROUP_MASTER_EDGE_DPKEY";
  static final Object TARGET_MASTER_EDGE_KEY =
      "PortGroupHelper.TARGET_PORT_GROUP_MASTER_EDGE_DPKEY";

  /**
   * Creates a new port group edge helper.
   *
   * @param host the layout graph
   */
  public PortGroupEdgeHelper(final DecodeContext host) {
    this.host = host;
    this.sourceLookup = host.getDataProvider(PortGroupKeys.SOURCE_GROUP_KEY);
    this.targetLookup = host.getDataProvider(PortGroupKeys.TARGET_GROUP_KEY);
    this.edgeSet = FlagArrayFactory.createNodeMarks();
  }

  /**
   * Resolves the final end edge of an edge "chain."
   *
   * @param e The initial edge
   * @param lookup The node lookup to use
   */
  static Edge findChainEnd(final Edge e, final ElementLookup lookup) {
    // Follows getNextEdge links until one is null and returns the last edge reached. A link from
    // an edge to itself also ends the walk.
    final boolean flag = Options.FLAG;
    Edge e1 = e;
    Edge e2 = lookup.getEdgeData(e1).getNextEdge();
    while (e2 != null) {
      if (flag) {
        break;
      }
      if (e1 == e2)
        break;
      e1 = e2;
      e2 = lookup.getEdgeData(e1).getNextEdge();
      if (flag) {
        break;
      }
    }
    return e1;
  }

  /**
   * Sets the node lookups "back" to the original master lookups
   */
  public void restoreMasterLookups() {
    final boolean flag = Options.FLAG;
    //reset source lookup
    NodePredicate currentLookup = host.getDataProvider(PortGroupKeys.SOURCE_GROUP_KEY);
    // The host is changed only if another lookup was registered after construction. A master
    // lookup that was null is restored by removing the key, not by registering null.
    if (currentLookup != null && currentLookup != sourceLookup) {
      if (sourceLookup == null) {
        host.removeDataProvider(PortGroupKeys.SOURCE_GROUP_KEY);
        if (flag) {
          host.addDataProvider(PortGroupKeys.SOURCE_GROUP_KEY, sourceLookup);
        }
      } else {
        host.addDataProvider(PortGroupKeys.SOURCE_GROUP_KEY, sourceLookup);
      }
    }
    //reset target lookup
    currentLookup = host.getDataProvider(PortGroupKeys.TARGET_GROUP_KEY);
    if (currentLookup != null && currentLookup != targetLookup) {
      if (targetLookup == null) {
        host.removeDataProvider(PortGroupKeys.TARGET_GROUP_KEY);
        if (!flag) {
          return;
        }
      }
      host.addDataProvider(PortGroupKeys.TARGET_GROUP_KEY, targetLookup);
    }
  }

  /**
   * Wraps the base group lookups with possibly newly introduced master group lookups.
   */
  public void wrapMasterLookups() {
    final boolean flag = Options.FLAG;
    NodePredicate baseSourceLookup =
        host.getDataProvider(PortGroupKeys.SOURCE_GROUP_BASE_KEY);
    // Registers a filter in which the master lookup answers first and the base lookup is used only
    // where the master yields null. Without a master lookup, the base lookup is registered
    // directly.
    if (baseSourceLookup != null) {
      final NodePredicate baseSourceLookup1 = baseSourceLookup;
      host.addDataProvider(PortGroupKeys.SOURCE_GROUP_KEY, 
      (sourceLookup == null && !flag) ? baseSourceLookup :
          (NodePredicate) new LayoutFilter() {
        private final PortGroupEdgeHelper owner = PortGroupEdgeHelper.this;
        private final NodePredicate fallback = baseSourceLookup1;
        // This reads the master lookup captured at construction, not the one currently registered.
        // Calling wrapMasterLookups again therefore replaces the wrapper instead of nesting
        // wrappers.
        public Object get(Object obj) {
          final Object lookedUp = owner.sourceLookup.get(obj);
          return lookedUp != null ? lookedUp : fallback.get(obj);
        }
      });
    }
    NodePredicate baseTargetLookup =
        host.getDataProvider(PortGroupKeys.TARGET_GROUP_BASE_KEY);
    if (baseTargetLookup != null) {
      final NodePredicate baseTargetLookup1 = baseTargetLookup;
      host.addDataProvider(PortGroupKeys.TARGET_GROUP_KEY, 
      (targetLookup == null && !flag) ? baseTargetLookup :
          (NodePredicate) new LayoutFilter() {
        private final PortGroupEdgeHelper owner = PortGroupEdgeHelper.this;
        private final NodePredicate fallback = baseTargetLookup1;
        public Object get(Object obj) {
          final Object lookedUp = owner.targetLookup.get(obj);
          return lookedUp != null ? lookedUp : fallback.get(obj);
        }
      });
    }
  }

  /**
   * Applies the port constraint of each master edge to all edges of its group.
   * @param lookup the node data lookup
   * @param context the context to use for layout
   */
  public void applyPortGroupEdges(final ElementLookup lookup,
                                  final HierarchyContext context) {
    final boolean flag = Options.FLAG;
    final NodePredicate sourceLookup1 = host.getDataProvider(PortGroupKeys.SOURCE_GROUP_KEY);
    final NodePredicate targetLookup1 = host.getDataProvider(PortGroupKeys.TARGET_GROUP_KEY);
    //return immediately if neither source nor target lookups are set
    if (sourceLookup1 == null && targetLookup1 == null) {
      return;
    }
    //for all nodes that have a non-trivial edge group set,
    //align the node and updates the edge flags
    //-> iterate master edge group sets
    NodeCursor nc = host.nodes();
    while (nc.ok()) {
      Node2 v2 = nc.node();
      List groups = (List) edgeSet.get(v2);
      if (flag) {
        return;
      }
      if (groups != null) {
        //if the node has a consistent port constraint group, 
        //use the constraint flags for all edges
        for (Iterator groupIt = groups.iterator(); groupIt.hasNext();) {
          EdgeGroup edgeGroup = (EdgeGroup) groupIt.next();
          // A group with a single edge has nothing to align with.
          if (edgeGroup.size() > 1) {
            Edge masterEdge = edgeGroup.getMaster();
            // The direction is derived once from the master's end at v and then given to every
            // member, including the master itself.
            FrameFlags constraints = edgeDirection(masterEdge, v2, lookup, host);
            for (EdgeCursor ec = edgeGroup.edges(); ec.ok();) {
              Edge aEdge = ec.edge();
              Node2 sourceVertex = aEdge.source();
              boolean flag2 = sourceVertex == v2;
              //set coordinates for edge node anchor points to align
              if (aEdge != masterEdge && constraints.isStrong()) {
                //copy master edge's anchor point
                Point2 masterEdgeAnchorPoint = 
                    masterEdge.source() == v2 ? host.getSourcePoint(masterEdge) : host.getTargetPoint(masterEdge);
                if (flag2) {
                  host.setSourcePoint(aEdge, masterEdgeAnchorPoint);
                  if (flag) {
                    host.setTargetPoint(aEdge, masterEdgeAnchorPoint);
                  }
                } else {
                  host.setTargetPoint(aEdge, masterEdgeAnchorPoint);
                }
              }
              // flag2 is true when v is the member's source, so the constraint goes to the end of
              // the edge that lies at v.
              context.setConstraint(aEdge, flag2, constraints);
              ec.next();
              if (flag) {
                break;
              }
            }
          }
        }
      }
      nc.next();
      if (flag) {
        break;
      }
    }
    //cleanup data provider
    host.removeDataProvider(SOURCE_MASTER_EDGE_KEY);
    host.removeDataProvider(TARGET_MASTER_EDGE_KEY);
  }

  /**
   * returns the edge direction for an edge w.r.t. a given node.
   * Port constraints take precedence over node layer values.
   * @param edge The input edge
   * @param v The node to compute the direction for v
   * @param lookup The node lookup to use
   * @param dp the node/edge coordinates/constraints provider
   * @see FrameFlags
   */
  private static FrameFlags edgeDirection(final Edge edge,
                                          final Node2 v, final ElementLookup lookup,
                                          final DecodeContext dp) {
    // A constraint that names a side is returned unchanged. Otherwise the direction comes from the
    // layers: 2 if the opposite node has a higher layer, 1 if lower. In the same layer it is 4 if
    // v has the smaller position, else 8, which includes equal positions. Example: v in layer 3
    // and the opposite node in layer 5 give diff 2 and direction 2. soft is true only for a strong
    // any-side constraint.
    final NodeLayout aNodeLayoutDescriptor = lookup.getEdgeData(edge);
    FrameFlags constraints = edge.source() == v ?
        aNodeLayoutDescriptor.getSourceConstraint() : aNodeLayoutDescriptor.getTargetConstraint();
    if (constraints == null || constraints.isAnySide()) {
      //no port constraints present:
      //default: deduce from node layer index
      final boolean soft = constraints != null &&
          constraints.isAnySide() && constraints.isStrong();
      final NodeData lDataV = lookup.getNodeData(v);
      final Node2 s = edge.opposite(v);
      final NodeData lDataS = lookup.getNodeData(s);
      final int diff = lDataS.getLayer() - lDataV.getLayer();
      if (diff > 0) {
        //s is in a higher layer
        return FrameFlags.create((byte) 2, soft);
      }
      if (diff < 0) {
        //s is in a lower layer
        return FrameFlags.create((byte) 1, soft);
      }
      //same layer: compare node positions
      if (dp.getPosition(v) < dp.getPosition(s)) {
        return FrameFlags.create((byte) 4, soft);
      }
      return FrameFlags.create((byte) 8, soft);
    }
    return constraints;
  }

  /**
   * Returns the group key of an edge w.r.t. a given node.
   * @param v the node
   * @param e the original edge
   * @param lookup The node lookup to use
   * @return a GroupKey that describes the edge group or <code>null</code> if no group exists
   */
  static GroupKey groupKey(final Node2 v, final Edge e,
                                   final ElementLookup lookup) {
    // An edge can carry different group ids at its two ends. Pairing the id with the node keeps
    // equal ids on different nodes in separate groups. A null id means the edge is not grouped at
    // v.
    final Object key = e.source() == v ?
            lookup.getEdgeData(e).getSourceGroupId() : lookup.getEdgeData(e).getTargetGroupId();
    return (key == null) ? null : new GroupKey(v, key);
  }

  /**
   * Propagates edge alignment information to the selected part of the graph.
   * @param lookup The node lookup to use
   * @param context the context to alter
   * @param selection the current edge selection
   * @param fixSource those edges that have a fixed anchor point on their source side
   * @param fixTarget those edges that have a fixed anchor point on their target side
   */
  public void propagateEdgeFlags(final ElementLookup lookup,
                                 final HierarchyContext context,
                                 final EdgeSelection selection,
                                 final byte direction, final int dim,
                                 final EdgeMarks fixSource, final EdgeMarks fixTarget) {
    final boolean flag = Options.FLAG;
    // For an inactive selection nothing is marked, and neither begin nor end is called.
    if (!selection.isActive()) {
      return;
    }
    selection.begin();
    final FixedEdgeFilter fef = FixedEdgeFilter.forGraph(host);
    //update fixSource-fixTarget arrays to incorporate fixed lookup
    for (EdgeCursor ec = host.edges(); ec.ok();) {
      final Edge e = ec.edge();
      final boolean fixedByNodes = lookup.getEdgeData(e).getFixedInfo().isFixed();  
      final boolean fixedByGlobal = (fef != null) && fef.isFixed(e);
      final Node2 src = e.source();
      final Node2 dst = e.target();
      //consider edges that are fixed by their edge data but not globally
      if (fixedByNodes && !fixedByGlobal) {
        if (selection.contains(src) &&
            selection.connects(dst, src)) {
          fixSource.setBool(e, true);
        } else if (selection.contains(dst) &&
            selection.connects(src, dst)) {
          fixTarget.setBool(e, true);
        }
      }
      ec.next();
      if (flag) {
        break;
      }
    }
    //return immediately if neither source nor target lookups are set
    final NodePredicate sourceLookup1 = host.getDataProvider(PortGroupKeys.SOURCE_GROUP_KEY);
    final NodePredicate targetLookup1 = host.getDataProvider(PortGroupKeys.TARGET_GROUP_KEY);
    // end must still be called on this early return, because begin has already run.
    if (sourceLookup1 == null && targetLookup1 == null) {
      //no global constraints defined: early bailout
      selection.end();
      return;
    }
    final NodePredicate edgeRankLookup = host.getDataProvider(EdgeRankKeys.RANK_KEY);
    final CandidateRanker alignInfo = new CandidateRanker(direction, dim, lookup, edgeRankLookup);
    //process selected nodes
    //  *) extract edge groups and corresponding port group 
    //     intervals
    //  *) compute (average) edgeflags
    //  *) propagate results to selected subgraph
    final Map edgeGroups = new HashMap();
    NodeCursor nc = host.nodes();
    while (nc.ok()) {
      Node2 v = nc.node();
      if (!flag) {
        if (selection.contains(v)) {
          //extract and compute edge groups
          final ArrayList groups = new ArrayList();
          for (EdgeCursor ec = v.edges(); ec.ok();) {
            final Edge e = ec.edge();
            final GroupKey key = groupKey(v, e, lookup);
            if (flag) {
              break;
            }
            if (key != null) {
              EdgeList group = (EdgeList) edgeGroups.get(key);
              if (group == null) {
                group = new EdgeList();
                edgeGroups.put(key, group);
                groups.add(group);
              }
              group.add(e);
            }
            ec.next();
            if (flag) {
              break;
            }
          }
          //consider edge groups that are size>1 only
          final PortGroupInfo pgi = selection.getPortGroupInfo(v);
          for (Iterator groupIt = groups.iterator(); groupIt.hasNext();) {
            EdgeList g = (EdgeList) groupIt.next();
            if (g.size() <= 1) {
              continue;
            }
            int avgPos = averageSpan(v, g, lookup, selection);
            // The group's constraint is taken from its first edge only.
            FrameFlags constraints =
                computeEdgeCost(pgi, g.firstEdge(), lookup, alignInfo, avgPos);
            //propagate results
            final Set fixPos = new HashSet();
            final EdgeList fixGroup = new EdgeList();
            for (EdgeCursor ec = g.edges(); ec.ok();) {
              final Edge e = ec.edge();                
              final Node2 src = e.source();
              final Node2 dst = v;
              //assign the group's port constraint
              final boolean atSource = src == dst;
              context.setConstraint(e, atSource, constraints);
              //fail-safe check: if edge contains fixed coordinates,
              //it cannot be relocated!
              final NodeLayout nld = lookup.getEdgeData(e);
              final Object keyVertex = atSource ? 
                  nld.getSourceKey() : nld.getTargetKey();
              final boolean isFixed = atSource ?
                  fixSource.getBool(e) : fixTarget.getBool(e);
              // Edges without a key at v are neither counted as positions nor released.
              if (keyVertex != null) {
                if (!isFixed) {
                  fixPos.add(keyVertex);
                } else {
                  fixGroup.add(e);
                  if (flag) {
                    fixPos.add(keyVertex);
                  }
                }
              }
              ec.next();
            }
            // A fixed edge is released only when a non-fixed edge of the same group uses the same
            // key. If no non-fixed edge has a key, every fixed edge stays fixed.
            if (fixPos.isEmpty())
              continue;
            //release fixed edges whose position is also used
            //by a non-fixed edge of the group
            for (EdgeCursor fig = fixGroup.edges(); fig.ok();) {
              final Edge e = fig.edge();
              final boolean atSource = (e.source() == v);
              if (fixPos.contains(atSource ?
                  lookup.getEdgeData(e).getSourceKey() : lookup.getEdgeData(e).getTargetKey())) {
                if (atSource) {
                  fixSource.setBool(e, false);
                  if (flag) {
                    fixTarget.setBool(e, false);
                  }
                } else {
                  fixTarget.setBool(e, false);
                }
              }
              fig.next();
            }
          }
        }
        nc.next();
      }
      if (flag) {
        break;
      }
    }
    //cleanup selection
    selection.end();
  }

  /**
   * Computes the edge direction for the given source node for a group of edges.
   */
  private FrameFlags computeEdgeCost(final PortGroupInfo pgi,
                                 final Edge e,
                                 final ElementLookup lookup,
                                 final CandidateRanker alignInfo,
                                 final int avgPos) {
    // Order of precedence: an explicit constraint at this end, then the ranker's candidate, then
    // the port group interval. Example: bounds 2 and 8 with avgPos 4 give distances 2 and 4, so
    // direction 1. avgPos 5 gives a tie of 3 and 3, which falls to direction 2.
    final NodeLayout nld = lookup.getEdgeData(e);
    final boolean atSource = e.source() == pgi.node;
    FrameFlags direction = atSource ?
        nld.getSourceConstraint() : nld.getTargetConstraint();
    //check if not defined: then use alignment info
    if (direction == null) {
      if (alignInfo.hasCandidate(e, atSource)) {
        direction = alignInfo.getConstraint(e, host, atSource);
      }
    }
    if (direction != null && !direction.isAnySide()) {
      return direction;
    }
    final boolean soft = direction != null && 
        direction.isAnySide() && direction.isStrong();
    //group handling
    final int portMin = pgi.lower.position();
    final int portMax = pgi.upper.position();
    if (avgPos < portMin) {
      //avgPos is smaller than current port group range
      return FrameFlags.create((byte) 1, soft);
    }
    if (avgPos > portMax) {
      //avgPos is larger than current port group range
      return FrameFlags.create((byte) 2, soft);
    }
    //avgPos is within current port group range: 
    //use the closer of the group interval bounds
    if (Math.abs(portMin - avgPos) < Math.abs(portMax - avgPos)) {
      return FrameFlags.create((byte) 1, soft);
    }
    return FrameFlags.create((byte) 2, soft);
  }

  /**
   * Average position of the opposite nodes of the given edge group,
   * clipped to the port group range of the common node.
   * @param src the common node of the edges
   * @param g the edge group
   * @param lookup The node lookup
   * @param selection the current edge selection
   * @return the average position
   */
  private static int averageSpan(final Node2 src,
                                 final EdgeList g,
                                 final ElementLookup lookup,
                                 final EdgeSelection selection) {
    final boolean flag = Options.FLAG;
    // An empty group yields 0, which avoids dividing by zero below.
    if (g.isEmpty()) {
      return 0;
    }
    double sum = 0.0;
    final PortGroupInfo spgi =
        selection.getPortGroupInfo(src);
    int[] mmbb = {spgi.lower.position(),
        spgi.upper.position()
    };
    final int minp = mmbb[0];
    final int maxp = mmbb[1];
    for (EdgeCursor ec = g.edges(); ec.ok();) {
      final Edge e = ec.edge();
      mmbb = spanBounds(e.opposite(src), lookup, selection);
      if (flag) {
        return mmbb[0];
      }
      // A point interval, or one at or above maxp, contributes its lower end. One at or below minp
      // contributes its upper end. Anything else contributes the midpoint of its overlap with
      // [minp, maxp]. Example: with [2, 8], a neighbour span of [6, 12] adds 7.
      if ((mmbb[0] == mmbb[1]) || (mmbb[0] >= maxp)) {
        sum += mmbb[0];
      } else if ((mmbb[1] <= minp)) {
        sum += mmbb[1];
      } else {
        int astart = Math.max(minp, mmbb[0]);
        int aend = Math.min(maxp, mmbb[1]);
        sum += (astart + aend) * 0.5;
      }
      ec.next();
      if (flag) {
        break;
      }
    }
    double avg = sum / g.size();
    // floor rounds toward negative infinity. An average of 5.5 becomes 5, and -2.5 becomes -3.
    return (int) Math.floor(avg);
  }

  /**
   * Compute candidate bounds of given node.
   * @param v the node to obtain the bounds for
   * @param lookup The node lookup
   * @param selection the current edge selection context
   * @return <code>int[2]</code> The minimum and maximum bound
   */
  private static int[] spanBounds(final Node2 v,
                                  final ElementLookup lookup,
                                  final EdgeSelection selection) {
    // Selected neighbours contribute their port group interval. Other nodes collapse to their
    // layer index at both bounds.
    if ((selection.contains(v))) {
      final PortGroupInfo pgi =
          selection.getPortGroupInfo(v);
      return new int[]{
          pgi.lower.position(),
          pgi.upper.position()
      };
    }
    final int v1 =
        lookup.getNodeData(v).getLayer();
    return new int[]{v1, v1};
  }

  /**
   * Extract source and target port group information (if defined) and
   * determine the master edge of each edge group.
   * @param lookup The node lookup to use
   * @see NodeLayout
   */
  public void buildSourceGroups(final ElementLookup lookup) {
    final boolean flag = Options.FLAG;
    final NodePredicate sourceLookup1 = host.getDataProvider(PortGroupKeys.SOURCE_GROUP_KEY);
    final NodePredicate targetLookup1 = host.getDataProvider(PortGroupKeys.TARGET_GROUP_KEY);
    //return immediately if neither source nor target lookups are set
    if (sourceLookup1 == null && targetLookup1 == null) {
      return;
    }
    //register the master edge maps
    final EdgeMarks msource = FlagArrayFactory.createEdgeMarks();
    host.addDataProvider(SOURCE_MASTER_EDGE_KEY, msource);
    final EdgeMarks mtarget = FlagArrayFactory.createEdgeMarks();
    host.addDataProvider(TARGET_MASTER_EDGE_KEY, mtarget);
    final Map edgeGroups = new HashMap();
    NodeCursor nc = host.nodes();
    while (nc.ok()) {
      Node2 v = nc.node();
      // Only type 0 nodes get groups. The list is registered before it is filled, so a node whose
      // edges carry no group ids still ends up with an empty list.
      if ((lookup.getNodeData(v).getType() == 0)) {
        final ArrayList groups = new ArrayList();
        edgeSet.set(v, groups);
        for (EdgeCursor ec = v.edges(); ec.ok();) {
          final Edge e = ec.edge();
          final GroupKey key = groupKey(v, e, lookup);
          if (flag) {
            break;
          }
          if (key != null) {
            EdgeGroup group = (EdgeGroup) edgeGroups.get(key);
            if (group == null) {
              group = new EdgeGroup(v, lookup);
              edgeGroups.put(key, group);
              groups.add(group);
            }
            group.add(e);
          }
          ec.next();
          if (flag) {
            break;
          }
        }
        for (Iterator groupIt = groups.iterator(); groupIt.hasNext();) {
          EdgeGroup g = (EdgeGroup) groupIt.next();
          if (g.size() <= 1) {
            continue;
          }
          final Edge master = g.getMaster();
          for (EdgeCursor ec = g.edges(); ec.ok();) {
            final Edge e = ec.edge();
            if (e != master) {
              if (e.source() == v) {
                msource.set(e, master);
                if (flag) {
                  mtarget.set(e, master);
                }
              } else {
                mtarget.set(e, master);
              }
            }
            ec.next();
            if (flag) {
              break;
            }
          }
        }
      }
      nc.next();
      if (flag) {
        break;
      }
    }
  }

  /**
   * Key of an edge group: a node and a group id.
   */
  static class GroupKey {
    final Object first;
    final Object second;

    GroupKey(final Object first, final Object second) {
      this.first = first;
      this.second = second;
    }

    /**
     * Both parts must be non-null. groupKey never builds a key with a null id.
     */
    public boolean equals(final Object o) {
      if (this == o) return true;
      if ((o == null) || (getClass() != o.getClass())) {
        return false;
      }
      final GroupKey gk = (GroupKey) o;
      return (first.equals(gk.first)) &&
          (second.equals(gk.second));
    }

    /**
     * Combines both parts as 31 * hash(first) + hash(second), which matches equals.
     */
    public int hashCode() {
      int result;
      result = first.hashCode();
      result = 31 * result + second.hashCode();
      return result;
    }
  }

  /**
   * Edge group definition.<p>
   * Provides a representative edge with desirable properties.
   */
  static class EdgeGroup {
    private final EdgeList members;
    private final Node2 anchor;
    private final int rank;
    private final ElementLookup context;
    private boolean fixed;
    private Edge best;
    private int neutralCount;
    private int inboundCount;
    private int outboundCount;

    public EdgeGroup(final Node2 v, final ElementLookup lookup) {
      this.anchor = v;
      this.rank = lookup.getNodeData(v).getLayer();
      this.context = lookup;
      this.members = new EdgeList();
    }

    /**
     * Add edge to this group and update representative.
     * @param e the new edge to add
     */
    public void add(final Edge e) {
      // A fixed edge becomes the master and stays master, and the counters stop changing after
      // that. Otherwise an edge becomes master only when its layer relation's count strictly
      // exceeds both others, so a tie keeps the earlier master. Example: same layer, then higher,
      // then higher gives e1, e1, e3. The first edge added always becomes master.
      final boolean flag = Options.FLAG;
      select:
      if (!fixed) {
        if (isFixedEdge(e)) {
          //fixed edge is always first choice
          best = e;
          fixed = true;
          if (!flag) {
            break select;
          }
        }
        final Node2 s = e.opposite(anchor);
        int diff = context.getNodeData(s).getLayer() - rank;
        //otherwise the most frequent layer relation of the neighbors decides
        if (diff == 0) {
          neutralCount++;
          if (neutralCount <= inboundCount ||
            neutralCount <= outboundCount) {
            break select;
          }
          best = e;
          if (!flag) {
            break select;
          }
        }
        if (diff > 0) {
          inboundCount++;
          if (inboundCount <= neutralCount ||
            inboundCount <= outboundCount) {
            break select;
          }
          best = e;
          if (!flag) {
            break select;
          }
        }
        outboundCount++;
        if (outboundCount > neutralCount &&
          outboundCount > inboundCount) {
          best = e;
        }
      }
      members.add(e);
    }

    /**
     * Tells whether the given edge is fixed w.r.t.
     * the <code>anchor</code> vertex.
     * @param e the edge to check
     */
    private boolean isFixedEdge(final Edge e) {
      // Any constraint that names a side counts as fixed, whether strong or not.
      final boolean atSource = e.source() == anchor;
      final NodeLayout nld = context.getEdgeData(e);
      final FrameFlags direction = atSource ? nld.getSourceConstraint() : nld.getTargetConstraint();
      return (direction != null) && !direction.isAnySide();
    }

    public EdgeCursor edges() {
      return members.edges();
    }

    public int size() {
      return members.size();
    }

    public Edge getMaster() {
      return best;
    }
  }
}
