/*
 * Bar icon that scales an object's retained size against a total to 50 units, e.g. 250 of 1000
 * gives 12.5 and rounds to 13, with an overflow part proportional to the shallow share of the
 * retained size.
 */
package com.zendeno.frontend.heapwalker.biggest;

import com.zendeno.core.model.HeapItemDump;
import com.zendeno.frontend.tree.AbstractBarIcon;

public class ProportionScale extends AbstractBarIcon {
  private HeapItemDump object;
  private long totalSize;

  public void setTotalSize(long value) {
    totalSize = value;
  }

  public void setObject(HeapItemDump object) {
    this.object = object;
  }
  
  @Override
  protected int getBarValue() {
    if (object == null)
      return 0;
    if (totalSize > 0)
      return Math.round(50f * object.getRetainedOffset() / totalSize);
    return 0;
  }
  
  @Override
  protected int getOverflowWidth(int width) {
    if (object == null)
      return 0;
    long parentValue = object.getRetainedOffset();
    // E.g. a width of 40, a shallow size of 10 and a retained size of 100 give 4.
    if (parentValue > 0)
      return Math.round(1f * width * object.getShallowSize() / parentValue);
    return 0;
  }
}
