/*
 * Wraps another layouter so that nodes placed on a grid of ranks and node infos are laid out on a
 * remapped copy of that grid, and the results are written back onto the original cells. layout
 * saves the route and grid providers and remaps the grid for the orientation code from resolveMode
 * (remapGraph). It takes out nodes whose routes are bundles (collectMovable), folds runs of ranks
 * without single-cell nodes into SortableItems (buildChains), runs the wrapped layouter, and
 * spreads each item's span back over its ranks (assignChains). Afterwards the taken-out nodes are
 * sized to the cells they cover, their edges are reset, applyOffsets copies remapped positions to
 * the original grid, and the saved providers are put back. All steps share mutable fields, so they
 * only work in this order, and overlapping calls on one instance would overwrite each other's
 * state.
 */
package app.curve.segment;

import app.layout.AbstractLayouter;
import app.layout.EdgeRouter;
import app.layout.LayoutGraph;
import app.layout.Layouter;
import app.layout.align.GroupHelper;
import app.layout.align.GroupingKeys;
import app.layout.align2.LayoutKeys;
import app.linked.ChainList;
import app.linked.Cursor2;
import app.linked.DataProvider;
import app.linked.EdgeCursor;
import app.linked.ElementList;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.TypedStore;
import graph.transform.DataFactory;
import graph.transform.GraphRemover;
import graph.transform.Providers;
import graph.transform.Sorting;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Extends AbstractLayouter, whose getLayouter supplies the wrapped layouter that accepts and
 * layout delegate to.
 */
public class BlockLayout extends AbstractLayouter {

  /**
   * Data-provider key under which buildChains installs the per-node SortableItem store for the
   * wrapped layouter; the provider found there before is kept in savedEdges and put back by
   * assignChains.
   */
  private static final Object cacheKey = LayoutKeys.CACHE_KEY;
  /**
   * Maps each anchor rank, one holding a node whose route is a single cell, to the SortableItem
   * buildChains made for it; non-anchor ranks have no entry.
   */
  private HashMap itemByRank;
  /**
   * Provider found under cacheKey before buildChains replaced it; if it was null, assignChains
   * leaves the key empty.
   */
  private DataProvider savedEdges;
  /**
   * Maps a SortableItem to the chain of non-anchor ranks directly before its anchor rank in sorted
   * order; the chain is empty when two anchors are neighbours.
   */
  private HashMap chainsByBucket;
  /**
   * Non-anchor ranks after the last anchor, or null when the sorted ranks end with an anchor;
   * buildChains resets it on each run.
   */
  private ChainList lastChain;
  /**
   * Last anchor rank met by buildChains; assignChains packs the trailing chain into the end of
   * this rank.
   */
  private Rank lastNode;
  /**
   * Provider under PREV_KEY when layout starts; applyOffsets reads the original grid from it, and
   * layout restores it at the end.
   */
  private DataProvider savedPrev;
  /**
   * Provider under ROUTE_KEY when layout starts, restored at the end after the trivial-case
   * updater and remapGraph have replaced it.
   */
  private DataProvider savedSubs;
  /**
   * Orientation code from resolveMode; remapGraph and applyOffsets both branch on values 0 to 3
   * and must treat each value the same way.
   */
  private byte mode = 0;
  /**
   * Reversal flag that, together with mode, decides which axes of the remapped grid are mirrored.
   */
  private boolean reversed = false;
  /**
   * Original NodeInfo to its counterpart in the remapped grid: a NodeInfo in modes 0 and 2, a Rank
   * in modes 1 and 3, where the axes swap.
   */
  private HashMap mappedEdges;
  /**
   * Original Rank to its counterpart: a Rank in modes 0 and 2, a NodeInfo in modes 1 and 3.
   */
  private HashMap mappedNodes;

  /**
   * Accepts every graph when there is no wrapped layouter; otherwise the wrapped layouter decides.
   */
  public boolean accepts(LayoutGraph graph) {
    Layouter layouter = getLayouter();
    return layouter == null || layouter.accepts(graph);
  }

  public void layout(LayoutGraph graph) {
    boolean seg = Config.trace;
    RoutingGraph routingGraph = RoutingGraph.fromLayout(graph);
    // Without a grid on the graph, the wrapped layouter does all the work and nothing is remapped
    // or restored.
    if (routingGraph == null) {
      getLayouter().layout(graph);
      if (!seg) return;
    }
    // Both providers are captured before anything replaces them, because remapGraph overwrites
    // both keys and the end of layout must restore them.
    savedPrev = graph.getDataProvider(RoutingGraph.PREV_KEY);
    savedSubs = graph.getDataProvider(RoutingGraph.ROUTE_KEY);
    if (!graph.isEmpty()) {
      if (routingGraph.isReversedX()) routingGraph.mirrorX(graph);
      if (routingGraph.isReversedY()) routingGraph.mirrorY(graph);
      // When there is no route provider or no node has a single-cell route, the route provider is
      // replaced by a RouteUpdater built from the group-parent provider and a default route at
      // cell (0, 0).
      if (isTrivial(graph)) {
        Route defaultRoute = routingGraph.newRoute(0, 0);
        DataProvider parents = graph.getDataProvider(GroupingKeys.PARENT_KEY);
        RouteUpdater routeUpdater = new RouteUpdater(this, parents, defaultRoute);
        graph.setDataProvider(RoutingGraph.ROUTE_KEY, routeUpdater);
      }
    }
    // From here on, ROUTE_KEY and PREV_KEY point at the remapped grid, which every later step
    // uses.
    routingGraph = remapGraph(graph, routingGraph);
    // Saved before collectMovable can install its own ORDER_KEY provider; it is put back only if
    // one existed.
    DataProvider savedOrder = graph.getDataProvider(GroupingKeys.ORDER_KEY);
    // Nodes with bundle routes are taken out, so the wrapped layouter sees only nodes bound to a
    // single cell.
    ElementList movable = collectMovable(graph);
    GraphRemover remover = new GraphRemover(graph);
    remover.removeNodes(movable);
    // With nodes left, the wrapped layouter runs between buildChains, which folds empty ranks into
    // items, and assignChains, which unfolds them; with none left, positionNodes just stacks the
    // grid by minimum sizes.
    if (graph.nodeCount() > 0) {
      buildChains(routingGraph, graph);
      getLayouter().layout(graph);
      assignChains(graph);
      if (seg) positionNodes(routingGraph);
    } else positionNodes(routingGraph);
    // The taken-out nodes must be back in the graph before setSize, setLocation and the edge
    // resets below act on them.
    remover.flushPending();
    // These are the remapped routes, whose links point at cells of the remapped grid that have
    // just been positioned.
    DataProvider routes = graph.getDataProvider(RoutingGraph.ROUTE_KEY);
    NodeCursor nodes = movable.cursor();

    // fit each re-inserted node to the bounds of the cells its route covers
    while (true) {
      if (nodes.hasCurrent()) {
        Node3 node = nodes.current();
        Route route = (Route) routes.get(node);
        // The bounds start inverted so that the first link sets them; a route with no links would
        // leave them at these extremes.
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        if (seg) break;

        Iterator links = route.links().iterator();
        while (true) {
          if (links.hasNext()) {
            RouteLink link = (RouteLink) links.next();
            Rank rank = link.rank;
            // Ranks give the x extent and node infos the y extent; a cell starts at its spacing
            // and is bottomMargin long. Links at ranks (0, size 30) and (30, size 20) give x from
            // 0 to 50, so the node gets width 50 at x 0.
            minX = Math.min(minX, rank.getSpacing());
            maxX = Math.max(maxX, rank.getSpacing() + rank.getBottomMargin());
            NodeInfo info = link.info;
            minY = Math.min(minY, info.getSpacing());
            maxY = Math.max(maxY, info.getSpacing() + info.getBottomMargin());
            if (seg) break;
            if (!seg) continue;
          }
          // Size is the extent over all links, and the location is the minimum corner.
          graph.setSize(node, maxX - minX, maxY - minY);
          graph.setLocation(node, minX, minY);
          nodes.advance();
          break;
        }
        if (!seg) continue;
      }
      // A fresh cursor runs a second pass over the same nodes, this time for their edges.
      nodes = movable.cursor();
      break;
    }

    nodeLoop:
    while (nodes.hasCurrent()) {
      // Every edge at each of these nodes goes to EdgeRouter.resetEdge once, after the node has
      // its final bounds.
      EdgeCursor edges = nodes.current().edges();
      while (true) {
        if (edges.hasCurrent()) {
          EdgeRouter.resetEdge(graph, edges.edge());
          edges.advance();
          if (!seg) {
            if (!seg) continue;
            nodes.advance();
          }
        } else {
          nodes.advance();
        }
        if (seg) break;
        continue nodeLoop;
      }
      break;
    }

    // applyOffsets needs the remapped positions to be final; it reads the original grid through
    // savedPrev, not through the graph.
    applyOffsets(graph);
    // If no ORDER_KEY provider existed before, the one collectMovable installed stays on the
    // graph.
    if (savedOrder != null) {
      graph.setDataProvider(GroupingKeys.ORDER_KEY, savedOrder);
    }

    graph.setDataProvider(RoutingGraph.ROUTE_KEY, savedSubs);
    graph.setDataProvider(RoutingGraph.PREV_KEY, savedPrev);
  }

  /**
   * Returns true when there is no route provider or when no node has a single-cell route; a null
   * route counts like a bundle. The first node with a single-cell route gives false.
   */
  private boolean isTrivial(LayoutGraph graph) {
    boolean seg = Config.trace;
    DataProvider routes = graph.getDataProvider(RoutingGraph.ROUTE_KEY);
    if (routes == null) return true;
    NodeCursor nodes = graph.nodes();
    while (nodes.hasCurrent()) {
      Route route = (Route) routes.get(nodes.current());
      if (route != null && !route.isBundle()) return false;
      nodes.advance();
      if (seg) break;
    }
    return true;
  }

  // copies the computed positions of the mapped grid back onto the original grid
  private void applyOffsets(LayoutGraph graph) {
    boolean seg = Config.trace;
    // The original grid comes from the saved PREV_KEY provider, queried with the graph; its ranks
    // and node infos are looked up in the maps that remapGraph filled.
    RoutingGraph grid = (RoutingGraph) savedPrev.get(graph);
    // Each mode undoes the remapGraph mapping of the same mode. Where remapGraph stored a cell at
    // the mirrored index (last index minus index), the original cell starts at the mapped cell's
    // far edge, spacing plus bottomMargin; otherwise it takes the mapped spacing. Sizes are always
    // copied unchanged.
    if (mode == 0) {
      Cursor2 cursor = grid.ranks().newCursor();
      while (true) {
        boolean flag = false;
        int phase;
        if (cursor.hasCurrent()) {
          Rank rank = (Rank) cursor.current();
          Rank mapped = (Rank) mappedNodes.get(rank);
          flag = reversed;
          if (seg) {
            phase = 1;
          } else {
            // Mode 0 mirrors ranks only when reversed; for example, a mapped rank at spacing 40
            // with size 20 gives the original rank spacing 60.
            if (flag) {
              rank.setSpacing(mapped.getSpacing() + mapped.getBottomMargin());
              if (seg) rank.setSpacing(mapped.getSpacing());
            } else {
              rank.setSpacing(mapped.getSpacing());
            }
            rank.setBottomMargin(mapped.getBottomMargin());
            cursor.advance();
            if (!seg) continue;
            cursor = grid.nodeInfos().newCursor();
            phase = 0;
          }
        } else {
          cursor = grid.nodeInfos().newCursor();
          phase = 0;
        }
        // Node infos keep their index in mode 0, so spacing and size copy straight across; the
        // phase value alternates between testing the cursor and copying one entry.
        while (true) {
          if (phase != 0) {
            if (!flag) return;
            NodeInfo info = (NodeInfo) cursor.current();
            NodeInfo mapped = (NodeInfo) mappedEdges.get(info);
            info.setSpacing(mapped.getSpacing());
            info.setBottomMargin(mapped.getBottomMargin());
            cursor.advance();
            if (seg) break;
            phase = 0;
          } else {
            flag = cursor.hasCurrent();
            phase = 1;
          }
        }
        break;
      }
    }

    // Mode 1 swaps axes: original ranks read from mapped node infos at the same index, and
    // original node infos read from mapped ranks.
    if (mode == 1) {
      Cursor2 cursor = grid.ranks().newCursor();
      while (true) {
        if (cursor.hasCurrent()) {
          Rank rank = (Rank) cursor.current();
          NodeInfo mapped = (NodeInfo) mappedNodes.get(rank);
          rank.setSpacing(mapped.getSpacing());
          rank.setBottomMargin(mapped.getBottomMargin());
          cursor.advance();
          if (seg) break;
          if (!seg) continue;
        }
        cursor = grid.nodeInfos().newCursor();
        break;
      }

      do {
        if (!cursor.hasCurrent()) return;

        NodeInfo info = (NodeInfo) cursor.current();
        Rank mapped = (Rank) mappedEdges.get(info);
        // remapGraph mirrored node-info indices only when not reversed, so that case takes the far
        // edge.
        if (reversed) {
          info.setSpacing(mapped.getSpacing());
          if (seg) {
            info.setSpacing(mapped.getSpacing() + mapped.getBottomMargin());
          }
        } else {
          info.setSpacing(mapped.getSpacing() + mapped.getBottomMargin());
        }

        info.setBottomMargin(mapped.getBottomMargin());
        cursor.advance();
      } while (!seg);
    }

    // Mode 3 also swaps axes; ranks were always mirrored, so every rank takes the far edge.
    if (mode == 3) {
      Cursor2 cursor = grid.ranks().newCursor();
      while (true) {
        if (cursor.hasCurrent()) {
          Rank rank = (Rank) cursor.current();
          NodeInfo mapped = (NodeInfo) mappedNodes.get(rank);
          rank.setSpacing(mapped.getSpacing() + mapped.getBottomMargin());
          rank.setBottomMargin(mapped.getBottomMargin());
          cursor.advance();
          if (seg) break;
          if (!seg) continue;
        }
        cursor = grid.nodeInfos().newCursor();
        break;
      }

      do {
        if (!cursor.hasCurrent()) return;

        NodeInfo info = (NodeInfo) cursor.current();
        Rank mapped = (Rank) mappedEdges.get(info);
        // In mode 3, node infos were mirrored only when reversed.
        if (reversed) {
          info.setSpacing(mapped.getSpacing() + mapped.getBottomMargin());
          if (seg) {
            info.setSpacing(mapped.getSpacing());
          }
        } else {
          info.setSpacing(mapped.getSpacing());
        }

        info.setBottomMargin(mapped.getBottomMargin());
        cursor.advance();
      } while (!seg);
    }

    // Mode 2 keeps the axes; ranks were mirrored unless reversed, and node infos always were, so
    // node infos always take the far edge.
    if (mode == 2) {
      Cursor2 cursor = grid.ranks().newCursor();
      boolean flag = false;
      int phase;
      while (true) {
        if (cursor.hasCurrent()) {
          Rank rank = (Rank) cursor.current();
          Rank mapped = (Rank) mappedNodes.get(rank);
          flag = reversed;
          if (seg) {
            phase = 1;
            break;
          }
          if (flag) {
            rank.setSpacing(mapped.getSpacing());
            if (seg) rank.setSpacing(mapped.getSpacing() + mapped.getBottomMargin());
          } else {
            rank.setSpacing(mapped.getSpacing() + mapped.getBottomMargin());
          }
          rank.setBottomMargin(mapped.getBottomMargin());
          cursor.advance();
          if (!seg) continue;
        }
        cursor = grid.nodeInfos().newCursor();
        phase = 0;
        break;
      }
      while (true) {
        if (phase != 0) {
          if (!flag) return;
          NodeInfo info = (NodeInfo) cursor.current();
          NodeInfo mapped = (NodeInfo) mappedEdges.get(info);
          info.setSpacing(mapped.getSpacing() + mapped.getBottomMargin());
          info.setBottomMargin(mapped.getBottomMargin());
          cursor.advance();
          if (seg) return;
          phase = 0;
        } else {
          flag = cursor.hasCurrent();
          phase = 1;
        }
      }
    }
  }

  /**
   * Reads the grid from the graph, undoes the cacheKey swap made by buildChains, then spreads each
   * anchor item's span over its chain and its rank. Returns early when the graph carries no grid.
   */
  private void assignChains(LayoutGraph graph) {
    boolean seg = Config.trace;
    RoutingGraph limit = RoutingGraph.fromLayout(graph);
    if (limit == null) return;
    // Removing the key first leaves it empty when buildChains found no provider to save.
    graph.removeDataProvider(BlockLayout.cacheKey);
    if (savedEdges != null) graph.setDataProvider(BlockLayout.cacheKey, savedEdges);
    ChainList ranks = limit.ranks();
    if (ranks != null) {
      Iterator iterator = ranks.iterator();
      ChainList chain;
      while (true) {
        if (iterator.hasNext()) {
          Rank rank = (Rank) iterator.next();
          SortableItem item = (SortableItem) itemByRank.get(rank);
          // Non-anchor ranks have no item; they are placed through the chain of the anchor that
          // follows them, or through lastChain.
          if (item == null) continue;
          // The item's preferred span is used as the start coordinate of the block. Example: start
          // 100, span 50 and chain sizes 10 and 5 put the chain ranks at 100 and 110, and the
          // anchor at 115 with size 35.
          double position = item.getPreferredSpan();
          double used = 0.0;
          ChainList members = (ChainList) chainsByBucket.get(item);
          chain = members;
          if (seg) break;
          // the chained ranks precede their anchor rank, which takes the remaining span
          chainBlock:
          {
            if (chain != null) {
              Cursor2 cursor = members.newCursor();
              do {
                if (!cursor.hasCurrent()) break;
                Rank member = (Rank) cursor.current();
                member.setSpacing(position);
                member.setBottomMargin(member.getMinimumSize());
                used += member.getBottomMargin();
                position += member.getBottomMargin();
                cursor.advance();
                if (seg) break chainBlock;
              } while (!seg);
            }
            rank.setSpacing(position);
            rank.setBottomMargin(item.getSpan() - used);
          }
          if (!seg) continue;
        }
        chain = lastChain;
        break;
      }

      // trailing ranks without an anchor are packed backwards into the last anchor rank
      if (chain != null) {
        // Packing starts at the end of the last anchor and moves backwards, so the chain is
        // reversed to place its final rank first. Example: anchor at 200 with size 60 and trailing
        // sizes 10 then 20 put the 20 at 240 and the 10 at 230, and the anchor shrinks to 30.
        double position = lastNode.getSpacing() + lastNode.getBottomMargin();
        lastChain.reverse();
        Cursor2 cursor = lastChain.newCursor();
        while (cursor.hasCurrent()) {
          Rank member = (Rank) cursor.current();
          position -= member.getMinimumSize();
          member.setSpacing(position);
          member.setBottomMargin(member.getMinimumSize());
          cursor.advance();
          if (seg) return;
          if (seg) break;
        }
        lastNode.setBottomMargin(position - lastNode.getSpacing());
        return;
      }
      return;
    }
  }

  /**
   * Stacks ranks end to end from 0 at their minimum sizes, then stacks node infos the same way,
   * also from 0. Ranks of sizes 30 and 20 land at 0 and 30; layout calls this when taking out
   * nodes left none for the wrapped layouter.
   */
  private void positionNodes(RoutingGraph ranks) {
    boolean seg = Config.trace;
    double newZone = 0.0;
    int index = 0;
    double next;
    while (true) {
      if (index < ranks.ranks().size()) {
        Rank rank = ranks.rank(index);
        rank.setSpacing(newZone);
        rank.setBottomMargin(rank.getMinimumSize());
        next = newZone + rank.getBottomMargin();
        if (seg) break;
        newZone = next;
        index++;
        if (!seg) continue;
      }
      // Reset so that node infos start at 0 rather than after the last rank.
      next = 0.0;
      break;
    }

    double position = next;
    int infoIndex = 0;
    while (infoIndex < ranks.nodeInfos().size()) {
      NodeInfo info = ranks.nodeInfo(infoIndex);
      info.setSpacing(position);
      info.setBottomMargin(info.getMinimumSize());
      position += info.getBottomMargin();
      infoIndex++;
      if (seg) break;
    }
  }

  /**
   * Returns the nodes whose routes are bundles, which layout takes out before running the wrapped
   * layouter. For every other node it records the group found by walking up from it, and installs
   * that store under ORDER_KEY once all nodes are seen. Without grouping or a route provider, the
   * list is empty and no order provider is installed.
   */
  private ElementList collectMovable(LayoutGraph graph) {
    boolean seg = Config.trace;
    ElementList movable = new ElementList();
    if (GroupHelper.hasGrouping(graph)) {
      DataProvider groups = graph.getDataProvider(GroupingKeys.GROUP_KEY);
      GroupHelper helper = new GroupHelper(graph);
      DataProvider routes = graph.getDataProvider(RoutingGraph.ROUTE_KEY);
      if (routes != null) {
        TypedStore order = DataFactory.create();
        NodeCursor nodes = graph.nodes();
        while (true) {
          boolean flag = nodes.hasCurrent();
          nodeLoop:
          while (true) {
            if (flag) {
              Node3 node = nodes.current();
              Route route = (Route) routes.get(node);
              if (seg) return movable;
              if (route == null || !route.isBundle()) {
                // walk up to the first group whose route is not a bundle
                Node3 target = helper.nextInGroup(node);
                Route targetRoute = (Route) routes.get(target);
                // The walk also stops at a target that has no route.
                while (targetRoute != null) {
                  flag = targetRoute.isBundle();
                  if (seg) continue nodeLoop;
                  if (!flag) break;
                  target = helper.nextInGroup(target);
                  targetRoute = (Route) routes.get(target);
                  if (seg) break;
                }
                // The order entry is the target's group from GROUP_KEY when it has one; otherwise
                // it is the target node itself.
                order.setObject(node, groups != null && groups.get(target) != null ? groups.get(target) : target);
                if (seg) movable.add(node);
              } else {
                movable.add(node);
              }
              nodes.advance();
              if (!seg) break;
            }
            graph.setDataProvider(GroupingKeys.ORDER_KEY, order);
            return movable;
          }
        }
      }
    }

    return movable;
  }

  // groups consecutive ranks without routed nodes into chains attached to the next routed rank
  private void buildChains(RoutingGraph routingGraph, LayoutGraph graph) {
    boolean seg = Config.trace;
    itemByRank = new HashMap<>();
    chainsByBucket = new HashMap<>();
    SortableItemFactory factory = new SortableItemFactory();
    lastChain = null;
    // Anchor ranks are those holding a node whose route is a single cell; null is also in the set,
    // so a null rank counts as an anchor.
    HashSet anchors = new HashSet<>();
    anchors.add(null);
    DataProvider routes = graph.getDataProvider(RoutingGraph.ROUTE_KEY);
    NodeCursor nodes = graph.nodes();
    while (nodes.hasCurrent()) {
      Route route = (Route) routes.get(nodes.current());
      if (route != null && !route.isBundle()) {
        anchors.add(route.getRank());
      }
      nodes.advance();
      if (seg) break;
    }
    ChainList ranks = routingGraph.ranks();
    if (ranks != null && !ranks.isEmpty()) {
      // The ranks are sorted in place first, so each chain is a run of neighbouring ranks.
      Sorting.sort(ranks, null);
      Iterator iterator = ranks.iterator();
      // Each pass collects non-anchor ranks until it reaches an anchor or the end. Example: sorted
      // ranks R0 to R4 with anchors R1 and R3 give R1 the chain [R0], R3 the chain [R2], and
      // lastChain [R4], whose size goes into R3's trailing inset.
      while (iterator.hasNext()) {
        ChainList chain = new ChainList();
        double span = 0.0;
        if (seg) return;
        Rank rank = (Rank) iterator.next();
        boolean found;
        while (true) {
          if (!anchors.contains(rank)) {
            span += rank.getMinimumSize();
            chain.add(rank);
            found = iterator.hasNext();
            if (seg) break;
            if (found) {
              rank = (Rank) iterator.next();
              if (!seg) continue;
            }
          }
          found = anchors.contains(rank);
          break;
        }
        // The chain's total minimum size is added to the anchor item's leading inset and minimum
        // span, so that room is reserved for the chain before the anchor.
        if (found) {
          SortableItem item = factory.create(rank);
          item.setLeadingInset(item.getLeadingInset() + span);
          item.setMinimumSpan(item.getMinimumSpan() + span);
          chainsByBucket.put(item, chain);
          itemByRank.put(rank, item);
          lastNode = rank;
          if (!seg) continue;
        }
        // This point is reached only when the ranks run out without an anchor; it needs an earlier
        // anchor to have set lastNode and its item.
        lastChain = chain;
        SortableItem item = (SortableItem) itemByRank.get(lastNode);
        item.setTrailingInset(item.getTrailingInset() + span);
        item.setMinimumSpan(item.getMinimumSpan() + span);
        if (seg) break;
      }
      // Each node with a single-cell route gets the item of its rank, so nodes on the same rank
      // share one item.
      TypedStore itemsByNode = DataFactory.create();
      NodeCursor cursor = graph.nodes();
      while (true) {
        if (cursor.hasCurrent()) {
          Node3 node = cursor.current();
          Route route = (Route) routes.get(node);
          if (seg) break;
          if (route != null && !route.isBundle()) {
            itemsByNode.setObject(node, (SortableItem) itemByRank.get(route.getRank()));
          }
          cursor.advance();
          if (!seg) continue;
        }
        // The previous provider is kept so that assignChains can put it back after the wrapped
        // layouter has run.
        savedEdges = graph.getDataProvider(BlockLayout.cacheKey);
        break;
      }
      graph.setDataProvider(BlockLayout.cacheKey, itemsByNode);
      return;
    }
  }

  // builds a grid for the layout orientation given by the mode and maps the routes onto it
  private RoutingGraph remapGraph(LayoutGraph graph, RoutingGraph routingGraph) {
    boolean seg = Config.trace;
    // Fills mappedNodes and mappedEdges afresh, builds the new grid, converts each route and
    // installs the new routes with a constant provider holding the new grid; applyOffsets later
    // reverses the mapping through the same maps.
    mode = routingGraph.resolveMode(graph);
    reversed = routingGraph.isReversed(graph);
    mappedEdges = new HashMap();
    mappedNodes = new HashMap();
    DataProvider routes = graph.getDataProvider(RoutingGraph.ROUTE_KEY);
    RoutingGraph result = null;
    TypedStore newRoutes = DataFactory.create();
    if (mode == 0) {
      // Mirroring uses last index minus index and swaps left and right margins: with 4 ranks, rank
      // 0 goes to 3 and rank 3 goes to 0.
      int lastRank = routingGraph.ranks().size() - 1;
      result = new RoutingGraph(routingGraph.nodeInfos().size(), routingGraph.ranks().size());
      Cursor2 cursor = routingGraph.ranks().newCursor();
      while (true) {
        boolean flag = false;
        int phase;
        if (cursor.hasCurrent()) {
          Rank rank = (Rank) cursor.current();
          // Mode 0 keeps the axes and mirrors ranks only when reversed; node infos keep their
          // index.
          flag = reversed;
          if (seg) {
            phase = 1;
          } else {
            Rank target;
            if (flag) {
              target = result.rank(lastRank - rank.getRank());
              target.setRightMargin(rank.getLeftMargin());
              target.setLeftMargin(rank.getRightMargin());
              if (seg) {
                target = result.rank(rank.getRank());
                target.setRightMargin(rank.getRightMargin());
                target.setLeftMargin(rank.getLeftMargin());
              }
            } else {
              target = result.rank(rank.getRank());
              target.setRightMargin(rank.getRightMargin());
              target.setLeftMargin(rank.getLeftMargin());
            }
            target.setRatio(rank.getRatio());
            target.setMinimumSize(rank.getMinimumSize());
            target.setEnabled(rank.isEnabled());
            mappedNodes.put(rank, target);
            cursor.advance();
            if (!seg) continue;
            cursor = routingGraph.nodeInfos().newCursor();
            phase = 0;
          }
        } else {
          cursor = routingGraph.nodeInfos().newCursor();
          phase = 0;
        }
        while (true) {
          if (phase != 0) {
            if (flag) {
              NodeInfo info = (NodeInfo) cursor.current();
              NodeInfo target = result.nodeInfo(info.getRank());
              target.setRatio(info.getRatio());
              target.setMinimumSize(info.getMinimumSize());
              target.setLeftMargin(info.getLeftMargin());
              target.setRightMargin(info.getRightMargin());
              target.setEnabled(info.isEnabled());
              mappedEdges.put(info, target);
              cursor.advance();
              if (seg) return result;
              if (!seg) {
                phase = 0;
                continue;
              }
            }
            // Bundle routes become span routes over the mapped cells of all their links, and
            // single-cell routes become cell routes; nodes without a route get no entry.
            NodeCursor nodes = graph.nodes();
            nodeLoop:
            while (nodes.hasCurrent()) {
              Node3 node = nodes.current();
              Route route = (Route) routes.get(node);
              if (seg) return result;
              if (route != null) {
                if (route.isBundle()) {
                  ChainList rankList = new ChainList();
                  ChainList infoList = new ChainList();
                  for (RouteLink link : (Collection<RouteLink>) route.links()) {
                    infoList.add((NodeInfo) mappedEdges.get(link.info));
                    rankList.add((Rank) mappedNodes.get(link.rank));
                    if (seg) continue nodeLoop;
                    if (seg) break;
                  }
                  newRoutes.setObject(node, result.createSpanRoute(infoList, rankList));
                  if (seg) {
                    newRoutes.setObject(node, result.createCellRoute((NodeInfo) mappedEdges.get(route.getNodeInfo()), (Rank) mappedNodes.get(route.getRank())));
                  }
                } else {
                  newRoutes.setObject(node, result.createCellRoute((NodeInfo) mappedEdges.get(route.getNodeInfo()), (Rank) mappedNodes.get(route.getRank())));
                }
              }
              nodes.advance();
            }
            break;
          }
          flag = cursor.hasCurrent();
          phase = 1;
        }
        break;
      }
    } else if (mode == 1) {
      result = new RoutingGraph(routingGraph.ranks().size(), routingGraph.nodeInfos().size());
      Cursor2 cursor = routingGraph.ranks().newCursor();
      while (cursor.hasCurrent()) {
        Rank rank = (Rank) cursor.current();
        NodeInfo target = result.nodeInfo(rank.getRank());
        target.setRatio(rank.getRatio());
        target.setMinimumSize(rank.getMinimumSize());
        target.setLeftMargin(rank.getLeftMargin());
        target.setRightMargin(rank.getRightMargin());
        target.setEnabled(rank.isEnabled());
        mappedNodes.put(rank, target);
        cursor.advance();
        if (seg) return result;
        if (seg) break;
      }
      int lastInfo = routingGraph.nodeInfos().size() - 1;
      Cursor2 infos = routingGraph.nodeInfos().newCursor();
      while (infos.hasCurrent()) {
        NodeInfo info = (NodeInfo) infos.current();
        if (seg) return result;
        Rank target;
        if (reversed) {
          target = result.rank(info.getRank());
          target.setRightMargin(info.getRightMargin());
          target.setLeftMargin(info.getLeftMargin());
        } else {
          target = result.rank(lastInfo - info.getRank());
          target.setRightMargin(info.getLeftMargin());
          target.setLeftMargin(info.getRightMargin());
        }
        target.setRatio(info.getRatio());
        target.setMinimumSize(info.getMinimumSize());
        target.setEnabled(info.isEnabled());
        mappedEdges.put(info, target);
        infos.advance();
        if (seg) break;
      }
      NodeCursor nodes = graph.nodes();
      nodeLoop:
      while (nodes.hasCurrent()) {
        Node3 node = nodes.current();
        Route route = (Route) routes.get(node);
        if (seg) return result;
        if (route != null) {
          if (route.isBundle()) {
            ChainList rankList = new ChainList();
            ChainList infoList = new ChainList();
            for (RouteLink link : (Collection<RouteLink>) route.links()) {
              // Because the axes are swapped, link ranks feed the info list and link infos feed
              // the rank list.
              infoList.add((NodeInfo) mappedNodes.get(link.rank));
              rankList.add((Rank) mappedEdges.get(link.info));
              if (seg) continue nodeLoop;
              if (seg) break;
            }
            newRoutes.setObject(node, result.createSpanRoute(infoList, rankList));
            if (seg) {
              newRoutes.setObject(node, result.createCellRoute((NodeInfo) mappedNodes.get(route.getRank()), (Rank) mappedEdges.get(route.getNodeInfo())));
            }
          } else {
            newRoutes.setObject(node, result.createCellRoute((NodeInfo) mappedNodes.get(route.getRank()), (Rank) mappedEdges.get(route.getNodeInfo())));
          }
        }
        nodes.advance();
      }
    } else if (mode == 3) {
      result = new RoutingGraph(routingGraph.ranks().size(), routingGraph.nodeInfos().size());
      int lastRank = routingGraph.ranks().size() - 1;
      Cursor2 cursor = routingGraph.ranks().newCursor();
      while (cursor.hasCurrent()) {
        Rank rank = (Rank) cursor.current();
        NodeInfo target = result.nodeInfo(lastRank - rank.getRank());
        target.setRatio(rank.getRatio());
        target.setMinimumSize(rank.getMinimumSize());
        target.setLeftMargin(rank.getRightMargin());
        target.setRightMargin(rank.getLeftMargin());
        target.setEnabled(rank.isEnabled());
        mappedNodes.put(rank, target);
        cursor.advance();
        if (seg) return result;
        if (seg) break;
      }
      int lastInfo = routingGraph.nodeInfos().size() - 1;
      Cursor2 infos = routingGraph.nodeInfos().newCursor();
      while (infos.hasCurrent()) {
        NodeInfo info = (NodeInfo) infos.current();
        if (seg) return result;
        Rank target;
        if (reversed) {
          target = result.rank(lastInfo - info.getRank());
          target.setRightMargin(info.getLeftMargin());
          target.setLeftMargin(info.getRightMargin());
          if (seg) {
            target = result.rank(info.getRank());
            target.setRightMargin(info.getRightMargin());
            target.setLeftMargin(info.getLeftMargin());
          }
        } else {
          target = result.rank(info.getRank());
          target.setRightMargin(info.getRightMargin());
          target.setLeftMargin(info.getLeftMargin());
        }
        target.setRatio(info.getRatio());
        target.setMinimumSize(info.getMinimumSize());
        target.setEnabled(info.isEnabled());
        mappedEdges.put(info, target);
        infos.advance();
        if (seg) break;
      }
      NodeCursor nodes = graph.nodes();
      nodeLoop:
      while (nodes.hasCurrent()) {
        Node3 node = nodes.current();
        Route route = (Route) routes.get(node);
        if (seg) return result;
        if (route != null) {
          if (route.isBundle()) {
            ChainList rankList = new ChainList();
            ChainList infoList = new ChainList();
            for (RouteLink link : (Collection<RouteLink>) route.links()) {
              infoList.add((NodeInfo) mappedNodes.get(link.rank));
              rankList.add((Rank) mappedEdges.get(link.info));
              if (seg) continue nodeLoop;
              if (seg) break;
            }
            newRoutes.setObject(node, result.createSpanRoute(infoList, rankList));
            if (seg) {
              newRoutes.setObject(node, result.createCellRoute((NodeInfo) mappedNodes.get(route.getRank()), (Rank) mappedEdges.get(route.getNodeInfo())));
            }
          } else {
            newRoutes.setObject(node, result.createCellRoute((NodeInfo) mappedNodes.get(route.getRank()), (Rank) mappedEdges.get(route.getNodeInfo())));
          }
        }
        nodes.advance();
      }
    } else if (mode == 2) {
      result = new RoutingGraph(routingGraph.nodeInfos().size(), routingGraph.ranks().size());
      int lastRank = routingGraph.ranks().size() - 1;
      Cursor2 cursor = routingGraph.ranks().newCursor();
      int marker;
      while (true) {
        if (cursor.hasCurrent()) {
          Rank rank = (Rank) cursor.current();
          marker = reversed ? 1 : 0;
          if (seg) break;
          Rank target;
          if (marker != 0) {
            target = result.rank(rank.getRank());
            target.setRightMargin(rank.getRightMargin());
            target.setLeftMargin(rank.getLeftMargin());
          } else {
            target = result.rank(lastRank - rank.getRank());
            target.setRightMargin(rank.getLeftMargin());
            target.setLeftMargin(rank.getRightMargin());
          }
          target.setRatio(rank.getRatio());
          target.setMinimumSize(rank.getMinimumSize());
          target.setEnabled(rank.isEnabled());
          mappedNodes.put(rank, target);
          cursor.advance();
          if (!seg) continue;
        }
        // marker is reused here to hold the last node-info index.
        marker = routingGraph.nodeInfos().size() - 1;
        break;
      }
      int lastInfo = marker;
      Cursor2 infos = routingGraph.nodeInfos().newCursor();
      while (infos.hasCurrent()) {
        NodeInfo info = (NodeInfo) infos.current();
        NodeInfo target = result.nodeInfo(lastInfo - info.getRank());
        target.setRatio(info.getRatio());
        target.setMinimumSize(info.getMinimumSize());
        target.setLeftMargin(info.getRightMargin());
        target.setRightMargin(info.getLeftMargin());
        target.setEnabled(info.isEnabled());
        mappedEdges.put(info, target);
        infos.advance();
        if (seg) return result;
        if (seg) break;
      }
      NodeCursor nodes = graph.nodes();
      nodeLoop:
      do {
        if (!nodes.hasCurrent()) break;
        Node3 node = nodes.current();
        Route route = (Route) routes.get(node);
        if (seg) return result;
        if (route != null) {
          if (route.isBundle()) {
            ChainList rankList = new ChainList();
            ChainList infoList = new ChainList();
            for (RouteLink link : (Collection<RouteLink>) route.links()) {
              infoList.add((NodeInfo) mappedEdges.get(link.info));
              rankList.add((Rank) mappedNodes.get(link.rank));
              if (seg) continue nodeLoop;
              if (seg) break;
            }
            newRoutes.setObject(node, result.createSpanRoute(infoList, rankList));
            if (seg) {
              newRoutes.setObject(node, result.createCellRoute((NodeInfo) mappedEdges.get(route.getNodeInfo()), (Rank) mappedNodes.get(route.getRank())));
            }
          } else {
            newRoutes.setObject(node, result.createCellRoute((NodeInfo) mappedEdges.get(route.getNodeInfo()), (Rank) mappedNodes.get(route.getRank())));
          }
        }
        nodes.advance();
      } while (!seg);
    }

    // Both keys now point at the remapped grid; layout restores the originals from savedSubs and
    // savedPrev at the end.
    graph.setDataProvider(RoutingGraph.ROUTE_KEY, newRoutes);
    graph.setDataProvider(RoutingGraph.PREV_KEY, Providers.constant(result));
    return result;
  }

  /**
   * Gives same-package code the route provider saved by the latest layout call; the field is null
   * before any call.
   */
  static DataProvider getSavedSubs(BlockLayout layout) {
    return layout.savedSubs;
  }
}
