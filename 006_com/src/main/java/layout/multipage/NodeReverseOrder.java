/*
 * Orders Diagrams by height when the flag is set and by width otherwise. The second diagram's
 * measure is passed first, which reverses NumberUtil.compare's order for each pair.
 */
package layout.multipage;

import app.layout.Diagram;
import graph.transform.NumberUtil;

import java.util.Comparator;

class NodeReverseOrder implements Comparator
{
  private final boolean ascending;

  private final Graph2 owner;

  NodeReverseOrder(Graph2 owner, boolean asc)
  {
    this.owner = owner;
    this.ascending = asc;
  }

  public int compare(Object o1, Object o2)
  {
    Diagram g1 = (Diagram) o1;
    Diagram g2 = (Diagram) o2;

    if (ascending)
    {
      return NumberUtil.compare(
        Graph2.heightOf(owner, g2), Graph2.heightOf(owner, g1));
    }

    return NumberUtil.compare(
        Graph2.widthOf(owner, g2), Graph2.widthOf(owner, g1));
  }
}
