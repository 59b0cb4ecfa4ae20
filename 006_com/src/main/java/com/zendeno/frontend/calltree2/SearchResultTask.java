/*
 * Applies a tree response straight to the view's current controller through onStackReceived,
 * leaving the search thread's request id and wait untouched; the data must be a TreeResponse.
 */
package com.zendeno.frontend.calltree2;

import com.zendeno.core.comm.response.ProfilingData;
import com.zendeno.core.comm.response.TreeResponse;

class SearchResultTask implements Runnable
{
  final ProfilingData result;
  final AbstractCallTreeView view;

/**
 * Constructor
 */

SearchResultTask(AbstractCallTreeView callTreeView, ProfilingData data)
  {
  view = callTreeView;
  result = data;
  }

@Override
public void run()
  {
  ((AbstractCallTreeView) view).container.getCurrentView().onStackReceived((TreeResponse) result);
  }
}
