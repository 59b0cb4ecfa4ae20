package app.layout.align;

import app.layout.AbstractLayouter;
import app.layout.LayoutGraph;
import app.layout.Layouter;
import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.Node3;
import app.linked.NodeCursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A layouter that, for grouped graphs, temporarily connects each node with its
 * partner node by an edge while its delegate layouter runs.
 */
public class EdgeGroupLayout extends AbstractLayouter {
  public boolean accepts(LayoutGraph graph) {
    // The partner edges exist only during the delegate's check and are removed before returning,
    // so the graph is left as it was.
    if (GroupHelper.hasGroups(graph)) {
      Layouter delegate = delegate();
      // without a delegate there is nothing to check
      if (delegate == null) return true;
      // else delegate to sub-layouter:
      // first register all nodes by their ids,
      // then connect each node with its partner,
      // then check the delegate layouter
      // and then remove the added edges
      {
        DataProvider gids = graph.dataProvider(GroupingKeys.GROUP_ID_KEY);
        DataProvider pids = graph.dataProvider(GroupingKeys.PARTNER_KEY);
        // register
        Map nodesById = new HashMap();
        // Nodes with equal group ids overwrite each other here, and the last one wins as partner.
        for (NodeCursor nc = graph.nodes(); nc.valid(); nc.advance()) 
            nodesById.put(gids.get(nc.node()), nc.node());
        // add and remember pseudo-edges
        List addedAlias = new ArrayList(graph.nodeList());
        for (NodeCursor nc = graph.nodes(); nc.valid(); nc.advance()) {
            Node3 node = nc.node();
            Object partnerId = pids.get(node);
            if (partnerId != null) {
              Node3 partner = (Node3)nodesById.get(partnerId);
              if (partner != null) {
                  addedAlias.add(graph.createEdge(node, partner));
              }
            }
        }
      
        // check the delegate with the pseudo-edges in place
        boolean capable = delegate.accepts(graph);
        // remove all pseudo-edges
        for (int i = 0; i < addedAlias.size(); ++i)
          graph.removeEdge((Edge)addedAlias.get(i));
        return capable;
      }
    }
    // without groups, just ask the delegate
    Layouter delegate = delegate();
    if (delegate != null)
      return delegate.accepts(graph);
    return true;
  }
  public void apply(LayoutGraph graph) {
    if (GroupHelper.hasGroups(graph)) {
      Layouter delegate = delegate();
      // without a delegate there is nothing to do
      if (delegate == null) return;
      // else delegate to sub-layouter:
      // first register all nodes by their ids,
      // then connect each node with its partner,
      // then apply the delegate layouter
      // and then remove the added edges
      {
        DataProvider gids = graph.dataProvider(GroupingKeys.GROUP_ID_KEY);
        DataProvider pids = graph.dataProvider(GroupingKeys.PARTNER_KEY);
        // register
        Map nodesById = new HashMap();
        for (NodeCursor nc = graph.nodes(); nc.valid(); nc.advance()) 
            nodesById.put(gids.get(nc.node()), nc.node());
        // add and remember pseudo-edges
        List addedAlias = new ArrayList(graph.nodeList());
        for (NodeCursor nc = graph.nodes(); nc.valid(); nc.advance()) {
            Node3 node = nc.node();
            Object partnerId = pids.get(node);
            if (partnerId != null) {
              Node3 partner = (Node3)nodesById.get(partnerId);
              if (partner != null) {
                  // A partner id that matches no node creates no edge.
                  addedAlias.add(graph.createEdge(node, partner));
              }
            }
        }
      
        // apply the delegate with the pseudo-edges in place
        delegate.apply(graph);
        // remove all pseudo-edges
        for (int i = 0; i < addedAlias.size(); ++i)
          graph.removeEdge((Edge)addedAlias.get(i));
        return;
      }
    }
    // without groups, just apply the delegate
    Layouter delegate = delegate();
    if (delegate != null)
      delegate.apply(graph);
  }
}
