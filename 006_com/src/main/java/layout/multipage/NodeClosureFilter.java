/*
 * Accepts the given node by identity. Any other object is decided by the fallback's accepts, or
 * rejected when there is no fallback.
 */
package layout.multipage;

import app.linked.DataProvider;
import app.linked.Node3;
import graph.transform.ValueMapper;

class NodeClosureFilter extends ValueMapper
{
  private final Node3 node;
  private final DataProvider fallback;
  private final Graph2 owner;

  NodeClosureFilter(Graph2 owner, Node3 node, DataProvider fallback)
  {
    this.owner = owner;
    this.node = node;
    this.fallback = fallback;
  }

  public boolean accepts(Object o)
  {
    if (o == node) return true;
    if (fallback != null)
    {
      return fallback.accepts(o);
    }
    return false;
  }
}
