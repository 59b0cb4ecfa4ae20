/*
 * Tree layouter that hands the real placement to a NodeMap built with the same direction matrix.
 * layout skips leaves, stores the data providers and graph in inherited fields, and asks the graph
 * to place an assistant along the first edge whose target is not marked as an assistant. It then
 * returns the delegate's result. createLayoutTask gives each node with edges an
 * AssistantLayoutTask, which reads this layouter's placer through getAssistantPlacerOf.
 */
package app.layout2;

import app.layout.LayoutGraph;
import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.Node3;
import app.linked.NodeValues;
import java.util.ArrayList;
import java.util.Comparator;

public class AssistantLayouter extends LayoutBase
{
  private AssistantPlacer assistantPlacer;

  /**
   *  Layouter that the actual layout is delegated to.
   */
  private NodeMap edgeLayouter;

  /** Key of the data provider that marks assistant nodes. */
  public static final Object assistantKey =
          "y.layout.tree.AssistantPlacer.ASSISTANT_DPKEY";

  public AssistantLayouter()
  {
    this(Matrix.identity);
  }

  public AssistantLayouter(Matrix direction)
  {
    super(direction);

    edgeLayouter = new NodeMap(direction);
    // The casts hold only for the placer created here; setAssistantPlacer may later replace it
    // with any AssistantPlacer.
    assistantPlacer =
      new AssistantPlacerImpl(direction, Alignment.topAlignment);
    ((AssistantPlacerImpl) assistantPlacer).setMirrored(true);
    ((AssistantPlacerImpl) assistantPlacer).setAlignment(Alignment.centerAlignment);
  }

  protected byte getPlacementOffset(Node3 node)
  {
    // Layout goes through edgeLayouter, so this hook of the base class must never be reached.
    throw new IllegalStateException("Should not be called");
  }

  public void applyLayout(Node3 node, NodeValues dp)
  {
    edgeLayouter.applyLayout(node, dp);
  }

  protected NodeData2 getNodeData(Node3 node)
  {
    return (NodeData2) nodeData.get(node);
  }

  public AssistantTask createLayoutTask(GroupingFeature gf, LayoutGraph graphBuilder,
                                        Node3 parent)
  {
    // Nodes without edges get no task, so callers must handle null.
    if(parent.degree() == 0)
      return null;

    return new AssistantLayoutTask(this, graphBuilder, parent);
  }

  public void setSpacing(double spacing)
  {
    super.setSpacing(spacing);
    // Forwarded so the delegate uses the same spacing as this layouter.
    edgeLayouter.setSpacing(spacing);
  }

  public NodeData2 layout(DataProvider nodeData, DataProvider edgeData, LayoutGraph g,
                          Node3 node, byte added)
  {
    // leaf node: nothing to lay out
    if(node.degree() == 0)
      return (NodeData2) nodeData.get(node);

    this.nodeData = nodeData;
    this.edgeData = edgeData;

    this.graph = g;
    this.pending = new ArrayList();

    // Throws IllegalStateException when every edge of the node leads to an assistant.
    Edge e = findNonAssistantEdge(g, node);
    g.placeAssistant(e, e.getSource(), e.getSource().getPosition(), 0, e.getTarget(),
                         null, 1);

    return edgeLayouter.layout(nodeData, edgeData, g, node, added);
  }

  private static Edge findNonAssistantEdge(LayoutGraph g, Node3 node)
  {
    Edge e;
    final DataProvider assistants = g.getDataProvider(assistantKey);
    for(e = node.firstEdge(); e != null; e = e.nextEdge())
    {
      final Node3 other = e.getTarget();
      // Without the assistant data provider no node counts as an assistant, so the first edge is
      // returned.
      if(assistants == null || ! assistants.isSet(other))
        return e;
    }
    throw new IllegalStateException("No edge found that is *not* an assistant");
  }

  protected LayoutNode createLayoutNode(Node3 node, byte placementOffset)
  {
    throw new IllegalStateException("Should not be called");
  }

  public void setAssistantPlacer(AssistantPlacer placer)
  {
    this.assistantPlacer = placer;
  }

  public AssistantPlacer getAssistantPlacer()
  {
    return assistantPlacer;
  }

  public Comparator getNodeComparator()
  {
     return null;
  }

  static AssistantPlacer getAssistantPlacerOf(AssistantLayouter l)
  {
    return l.assistantPlacer;
  }
}
