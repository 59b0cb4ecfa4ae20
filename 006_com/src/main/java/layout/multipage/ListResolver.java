package layout.multipage;

import app.layout.BatchHolder;
import app.layout.Diagram;
import app.layout.NodeLabel2;
import app.linked.Edge;
import app.linked.Node3;

import java.util.ArrayList;

public class ListResolver implements DataFactory
{
  /**
   * Nested Diagrams, read by index.
   */
  private java.util.ArrayList graphs;

  /**
   * All data lookups are delegated here; the no-argument constructor uses NullResolver, so every
   * lookup then returns null.
   */
  private DataFactory resolver;

  ListResolver()
  {
    this(new ArrayList(0), new NullResolver());
  }

  ListResolver(ArrayList graphs, DataFactory resolver)
  {
    this.graphs = graphs;
    this.resolver = resolver;
  }

  /**
   *  get the number of nested Diagrams.
   */
  public int size()
  {
    return graphs.size();
  }

  /**
   *  get an embedded Diagram from this Diagram.
   */
  public Diagram graphAt(int index)
  {
    // Rethrows with the index and the current size in the message.
    try
    {
      return (Diagram) graphs.get(index);
    }
    catch (IndexOutOfBoundsException e)
    {
      throw new IndexOutOfBoundsException("Index: "+index+", Size: "+
          graphs.size());
    }
  }

  /**
   *  @return the value o the Edge semantics.
   */
  public EdgeInfo getEdgeInfo(Edge node)
  {
    return resolver.getEdgeInfo(node);
  }

  /**
   *  @return a wrapper for the node userdata.
   */
  public TreeItem getNodeData(Node3 node)
  {
    return resolver.getNodeData(node);
  }

  /**
   *  get additional data for the node label.
   *
   */
  public LabelInfo getLabelInfo(NodeLabel2 column)
  {
    return resolver.getLabelInfo(column);
  }

  /**
   *  get additional data for the Edge end port.
   */
  public ValueProvider getPortInfo(BatchHolder port)
  {
    return resolver.getPortInfo(port);
  }
}
