/*
 * Maps the given node to null. Every other object maps to the fallback's value, or to the given
 * node when the fallback returns null or is missing.
 */
package layout.multipage;

import app.linked.DataProvider;
import app.linked.Node3;
import graph.transform.ValueMapper;

class NodeDefaultMapper extends ValueMapper
{
  private final Node3 node;
  private final DataProvider fallback;
  private final Graph2 owner;

  NodeDefaultMapper(Graph2 owner, Node3 node, DataProvider fallback)
  {
    this.owner = owner;
    this.node = node;
    this.fallback = fallback;
  }

  public Object map(Object node)
  {
    if (node == this.node)
    {
      return null;
    }

    if (fallback != null)
    {
      Object o = fallback.get(node);
      // For example, with no fallback or a null fallback result, any other object maps to
      // this.node.
      return (o==null) ? this.node : o;
    }
    return this.node;
  }
}
