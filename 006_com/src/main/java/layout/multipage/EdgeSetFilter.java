/*
 * Accepts exactly the objects held in the set given at construction. The set is kept by reference,
 * so later changes to it change what is accepted.
 */
package layout.multipage;

import graph.transform.ValueMapper;

import java.util.HashSet;

class EdgeSetFilter extends ValueMapper
{
  private final HashSet allowedEdges;
  private final Graph2 owner;

  EdgeSetFilter(Graph2 owner, HashSet allowedEdges)
  {
    this.owner = owner;
    this.allowedEdges = allowedEdges;
  }

  public boolean accepts(Object node)
  {
    return allowedEdges.contains(node);
  }
}
