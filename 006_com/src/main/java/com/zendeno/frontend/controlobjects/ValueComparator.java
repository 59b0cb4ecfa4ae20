/*
 * Orders counters by end value, with nonzero values first in ascending order and all zeros last as
 * one tie group. trimRows relies on this to put the rows it may drop at the front.
 */
package com.zendeno.frontend.controlobjects;

import com.zendeno.core.model.SampleCounter;

import java.util.Comparator;

class ValueComparator
  implements Comparator
{
  final ControlObjectsView owner;

  ValueComparator(ControlObjectsView owner)
  {
    this.owner = owner;
  }

  public int compareValues(SampleCounter first, SampleCounter second)
  {
    int firstHigh = first.getEndMillis();
    int secondHigh = second.getEndMillis();

    if ((firstHigh > 0) && (secondHigh == 0))
      return -1;
    if ((firstHigh == 0) && (secondHigh > 0))
      return 1;
    if ((firstHigh == 0) && (secondHigh == 0))
      return 0;

    // Example: end values 30, 0 and 10 sort to 10, 30, 0.
    return compareLongs(firstHigh, secondHigh);
  }

  protected int compareLongs(long value1, long value2) {
    if (value1 > value2)
      return 1;
    if (value1 < value2) {
      return -1;
    }
    return 0;
  }

  @Override
  public int compare(Object o1, Object o2)
  {
    return compareValues((SampleCounter)o1, (SampleCounter)o2);
  }
}
