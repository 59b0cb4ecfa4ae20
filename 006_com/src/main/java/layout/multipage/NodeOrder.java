/*
 * Orders Diagrams by the owner's measure: height when the flag is set, width otherwise. Each
 * comparison passes the second diagram first, which reverses NumberUtil.compare's order for the
 * pair.
 */
package layout.multipage;

import app.layout.Diagram;
import graph.transform.NumberUtil;

import java.util.Comparator;

class NodeOrder implements Comparator
{
  private final boolean ascending;

  private final Graph2 owner;

  NodeOrder(Graph2 owner, boolean asc)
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
        Graph2.heightOf(owner, g2),
          Graph2.heightOf(owner, g1));
    }

    return NumberUtil.compare(
      Graph2.widthOf(owner, g2),
        Graph2.widthOf(owner, g1));
  }
}
