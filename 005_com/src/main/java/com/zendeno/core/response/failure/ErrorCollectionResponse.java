/*
 * Response holding failure items as given or, when built from a Throwable, the error kept by the
 * NoDataRecord base with no items.
 */
package com.zendeno.core.response.failure;

import com.zendeno.core.snapshot.NoDataRecord;

import java.util.Collection;
import java.util.Collections;

/**
 * Response carrying a collection of failure items.
 */
public class ErrorCollectionResponse extends NoDataRecord {
  private final Collection<? extends FailureItem> items;

  public ErrorCollectionResponse(Collection<? extends FailureItem> items) {
    this.items = items;
  }

  /**
   * An empty list stands in for the items, so callers of this path can iterate without a null
   * check.
   */
  public ErrorCollectionResponse(Throwable e) {
    super(e);
    this.items = Collections.emptyList();
  }

  public Collection<? extends FailureItem> getItems() {
    return items;
  }
}
