/*
 * Node indexer for hot spot views that returns every index part unchanged instead of applying the
 * base conversion.
 */
package com.zendeno.frontend.allocation;

import com.zendeno.frontend.views.calltree.tracking.NodeIndexer;

public class AllocationIdentityIndexer extends NodeIndexer {
  public AllocationIdentityIndexer(HotSpotTreeView action) {
    super(action);
  }

  @Override
  protected int convertIndex(int indexPart1or2) {
    return indexPart1or2;
  }

}
