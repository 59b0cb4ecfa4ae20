/*
 * Orders nodes by the int that the order array holds at each node's index, which LevelSorter fills
 * with item ranks before it sorts a layer.
 */
package app.curve.segment;

import app.linked.Node3;
import graph.transform.NumberUtil;

import java.util.Comparator;

class IndexComparator implements Comparator
{
  private final int[] indices;
  private final LevelSorter owner;

  IndexComparator(LevelSorter aThis, int[] order)
  {
    owner = aThis;
    indices = order;
  }

  public int compare(Object o1, Object o2)
  {
    int g1 = indices[((Node3)o1).index()];
    int g2 = indices[((Node3)o2).index()];
    return NumberUtil.compare(g1, g2);
  }
}
