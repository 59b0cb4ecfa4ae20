/*
 * Orders elements by a float key: a LayoutNode supplies its own keyValue, and any other element is
 * cast to Node3 and looked up in keys by its index.
 */
package app.curve.segment;

import app.linked.Node3;

import java.util.Comparator;

class FloatComparator implements Comparator
{
  private final float[] keys;
  private final LayoutNode owner;

  FloatComparator(LayoutNode aThis, float[] prio)
  {
    owner = aThis;
    keys = prio;
  }

  public int compare(Object o1, Object o2)
  {
    float p1 = o1 instanceof LayoutNode
      ? ((LayoutNode)o1).keyValue
      : keys[((Node3)o1).index()];
    float p2 = o2 instanceof LayoutNode
      ? ((LayoutNode)o2).keyValue
      : keys[((Node3)o2).index()];
    // When either key is NaN, both tests fail and the result is 0, so NaN compares equal to every
    // key.
    return p1 < p2 ? -1 : p1 > p2 ? 1 : 0;
  }
}
