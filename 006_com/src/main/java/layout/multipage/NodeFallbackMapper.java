/*
 * Maps the given node to itself. Other objects take the fallback's value, which may be null, or
 * map to themselves when there is no fallback.
 */
package layout.multipage;

import app.linked.DataProvider;
import app.linked.Node3;
import graph.transform.ValueMapper;

class NodeFallbackMapper extends ValueMapper
{
  private final Node3 node;
  private final DataProvider fallback;
  private final Graph2 owner;

  NodeFallbackMapper(Graph2 owner, Node3 node, DataProvider fallback)
  {
    this.owner = owner;
    this.node = node;
    this.fallback = fallback;
  }

  public Object map(Object node)
  {
    if (node == this.node) return this.node;
    if (fallback != null)
    {
      return fallback.get(node);
    }
    return node;
  }
}
