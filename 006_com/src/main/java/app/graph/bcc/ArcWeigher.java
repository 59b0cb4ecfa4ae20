/*
 * Weighs an item 1000 when the solver's current edge filter accepts it, and 1 otherwise.
 */
package app.graph.bcc;

import graph.transform.NodeMap;

class ArcWeigher extends NodeMap
{
  private final FlowSolver parent;

  ArcWeigher(FlowSolver parent)
  {
    this.parent = parent;
  }

  public int weigh(Object n)
  {
    return parent.edgeFilter.accepts(n) ? 1000 : 1;
  }
}
