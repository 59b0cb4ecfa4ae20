package com.zendeno.core.snapshot;

import com.zendeno.core.model.HeapItem;

import java.util.List;

/**
 * Result holding a list of {@link HeapItem}s or an exception.
 */
public class ItemListException extends ClassDescListData {
  public ItemListException(List<HeapItem> entries) {
    super(entries);
  }

  /**
   * Wraps a failure instead of a list of items.
   */
  public ItemListException(Throwable exception) {
    super(exception);
  }
}
