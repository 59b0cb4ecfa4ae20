/*
 * Accepts exactly the nodes contained in the set given at construction; later changes to that set
 * change the result.
 */
package layout.multipage;

import graph.transform.ValueMapper;

import java.util.HashSet;

class NodeSetFilter extends ValueMapper
{
  private final HashSet allowedNodes;
  private final Graph2 owner;

  NodeSetFilter(Graph2 owner, HashSet allowedNodes)
  {
    this.owner = owner;
    this.allowedNodes = allowedNodes;
  }

  public boolean accepts(Object node)
  {
    return allowedNodes.contains(node);
  }
}
