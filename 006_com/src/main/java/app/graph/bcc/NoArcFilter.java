/*
 * Filter that accepts no item, so each query answers false whatever is passed in.
 */
package app.graph.bcc;

import graph.transform.ProbeSettings;

class NoArcFilter extends ProbeSettings
{
  private final FlowSolver parent;

  NoArcFilter(FlowSolver parent)
  {
    this.parent = parent;
  }

  public boolean accepts(Object item)
  {
    return false;
  }
}
