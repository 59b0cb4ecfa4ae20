/*
 * Result holding heap items passed to ClassDescListData together with a start value, an end value
 * and an int count, or an exception. With the exception constructor, all three numbers stay zero.
 */
package com.zendeno.core.snapshot;

import com.zendeno.core.model.HeapItem;

import java.util.List;

public class ListWithCountResult extends ClassDescListData {

  private long start;
  private long end;
  private int count;

  public ListWithCountResult(List<HeapItem> entries, long start, long end, int count) {
    super(entries);
    this.start = start;
    this.end = end;
    this.count = count;
  }

  public ListWithCountResult(Throwable exception) {
    super(exception);
  }

  public long getStart() {
    return start;
  }

  public long getEnd() {
    return end;
  }

  public int getCount() {
    return count;
  }
}
