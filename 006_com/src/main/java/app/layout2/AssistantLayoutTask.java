package app.layout2;

import app.geom.Point2;
import app.layout.LayoutGraph;
import app.layout.NodeBounds;
import app.linked.ChainList;
import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeList;
import app.linked.Node3;
import app.linked.NodeValues;
import java.util.Comparator;

class AssistantLayoutTask implements AssistantTask
{
  /** The layouter that created this task. */
  private final AssistantLayouter owner;

  /** For constructing new edges with. */
  private final LayoutGraph graphBuilder;

  private final Node3 node;

  /** Edge from the node to the dummy root. */
  private Edge edge;
  final RouteBuffer buffer;

  AssistantLayoutTask(AssistantLayouter owner, LayoutGraph graphBuilder, Node3 node)
  {
    super();
    this.owner = owner;
    this.buffer = new RouteBuffer();
    this.graphBuilder = graphBuilder;
    this.node = node;
  }

  /**
   *  Moves the non-assistant edges of the node to a new dummy root, sorted by
   *  the node's comparator if there is one, and connects the node to it.
   */
  public void layoutChildren(NodeValues placer, NodeValues buf, NodeValues nc)
  {
    // dummy root node of size 1x1 at the origin
    Node3 assistantRoot = graphBuilder.createNode();
    // The dummy root has size 1x1 at the origin, so it adds almost nothing to the children's
    // bounds.
    final NodeBounds ac = graphBuilder.getBounds(assistantRoot);
    ac.setSize(1, 1);
    ac.setLocation(0, 0);

    buf.put(assistantRoot, buffer);

    final DataProvider assistants = graphBuilder.getDataProvider(AssistantLayouter.assistantKey);
    Comparator comp;
    // The sorted path runs only when the node has edges and the comparator provider has an entry
    // for it; otherwise edges keep their list order.
    if(node.degree() > 0 && (comp = (Comparator) nc.get(node)) != null)
    {
      // Edges are gathered first and rerouted only after sorting, so rerouting cannot disturb the
      // walk over the node's edge list.
      final EdgeList el = new EdgeList();

      Edge e;
      for(e = node.firstEdge(); e != null; e = e.nextEdge())
      {
        final Node3 other = e.getTarget();
        if(assistants == null || ! assistants.isSet(other))
          el.add(e);
      }
      el.sort(comp);
      EdgeCursor ec;
      for(ec = el.cursor(); ec.valid(); ec.advance())
      {
        graphBuilder.routeEdge(ec.current(), assistantRoot, ec.current().getTarget());
      }
    }
    else
    {
      final Edge first = node.firstEdge();
      Edge current = first;
      while(current != null)
      {
        // The next edge is read before rerouting, because routeEdge moves current off this node's
        // edge list.
        Edge nextDuoEdge = current.nextEdge();
        if(assistants == null || ! assistants.isSet(current.getTarget()))
          graphBuilder.routeEdge(current, assistantRoot, current.getTarget());
        current = nextDuoEdge;
      }
    }

    // This edge is created after the rerouting, so it is never moved to the dummy root itself.
    edge = graphBuilder.createEdge(node, assistantRoot);
    placer.put(assistantRoot, AssistantLayouter.getAssistantPlacerOf(owner));
  }

  /**
   *  Moves the edges of the dummy root back to the node, prefixing their
   *  chains with the chain of the connecting edge, and removes the dummy root.
   */
  public void finishLayout()
  {
    final Node3 finalAssistant = edge.getTarget();

    Point2 bendRelative = graphBuilder.getPoint(edge);
    final ChainList ep = graphBuilder.getChain(edge);
    // The dummy root's entry is appended once, so each moved edge's chain passes through the point
    // where the dummy root sat.
    ep.add(graphBuilder.createChainEntry(finalAssistant));

    final Node3 assistantRoot = this.node;

    Edge current = finalAssistant.firstEdge();
    while(current != null)
    {
      // The next edge is read first, because rerouting removes current from the dummy root's list.
      final Edge next = current.nextEdge();

      final Node3 source = assistantRoot;
      graphBuilder.routeEdge(current, source, current.getTarget());

      // Each edge gets its own copy so no two edges share the prefix list.
      final ChainList copy = new ChainList(ep);
      copy.addAll(graphBuilder.getChain(current));
      graphBuilder.setChain(current, copy);

      graphBuilder.setPoint(current, bendRelative);

      current = next;
    }

    // The dummy root is removed only after all of its edges have been moved back to the node.
    graphBuilder.removeNode(finalAssistant);
  }

}
