/*
 * Accepts exactly the ports contained in the set given at construction; later changes to that set
 * change the result.
 */
package layout.multipage;

import graph.transform.ValueMapper;

import java.util.HashSet;

class PortSetFilter extends ValueMapper
{
  private final HashSet allowedPorts;
  private final Graph2 owner;

  PortSetFilter(Graph2 owner, HashSet allowedPorts)
  {
    this.owner = owner;
    this.allowedPorts = allowedPorts;
  }

  public boolean accepts(Object port)
  {
    return allowedPorts.contains(port);
  }
}
