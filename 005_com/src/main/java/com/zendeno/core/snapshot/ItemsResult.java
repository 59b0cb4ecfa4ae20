/*
 * Result holding heap items with a sort type and a completeness flag, or an exception. The
 * exception constructor sets items to an empty list, so getItems returns that rather than null.
 */
package com.zendeno.core.snapshot;

import com.zendeno.core.model.HeapItem;
import com.zendeno.core.model.SortType;

import java.util.Collections;
import java.util.List;

public class ItemsResult extends NoDataRecord {
  private List<HeapItem> items;
  private SortType summary;
  private boolean complete;

  public ItemsResult(List<HeapItem> entries, SortType summary, boolean complete) {
    this.items = entries;
    this.summary = summary;
    this.complete = complete;
  }

  public ItemsResult(Throwable exception) {
    super(exception);
    items = Collections.emptyList();
  }

  /**
   * Reads index 0 without a check, so it throws when the list is empty, including in the exception
   * case.
   */
  public HeapItem getFirstItem() {
    return items.get(0);
  }

  public List<HeapItem> getItems() {
    return items;
  }

  public SortType getSummary() {
    return summary;
  }

  public boolean isComplete() {
    return complete;
  }
}
