/*
 * Node indexer that leaves indices unchanged unless the view is recording in live mode, in which
 * case the base conversion applies.
 */
package com.zendeno.frontend.allocation;

import com.zendeno.frontend.aggregation.RecordingStateListener;
import com.zendeno.frontend.views.calltree.tracking.NodeIndexer;
import com.zendeno.frontend.calltree.tracking.ThreadTreeView;

public class NestedAllocationIndexer extends NodeIndexer {
  public NestedAllocationIndexer(ThreadTreeView action) {
    super(action);
  }

  @Override
  protected int convertIndex(int indexPart1or2) {
    ThreadTreeView action = getView();
    // Views that are not recording state listeners always get the base conversion.
    if (action instanceof RecordingStateListener) {
      if (!((RecordingStateListener) action).isRecordingActive() || !((RecordingStateListener) action).isLiveMode())
        return indexPart1or2;
    }
    return super.convertIndex(indexPart1or2);
  }
}
