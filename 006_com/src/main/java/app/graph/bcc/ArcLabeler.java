/*
 * Reports the owning solver's current arc state for an edge as an integer label, read at each
 * call.
 */
package app.graph.bcc;

import app.linked.Edge;
import graph.transform.ProbeSettings;

class ArcLabeler extends ProbeSettings
{
  private final FlowSolver parent;

  ArcLabeler(FlowSolver parent)
  {
    this.parent = parent;
  }

  /**
   * The target must be an Edge; any other object fails the cast.
   */
  public int label(Object target)
  {
    return FlowSolver.arcStateOf(parent).getState((Edge)target);
  }
}
