/*
 * Delivers a tree response to the view's search thread through selectResult, which applies it and
 * wakes the search waiting for expanded children; the data must be a TreeResponse.
 */
package com.zendeno.frontend.calltree2;

import com.zendeno.core.comm.response.ProfilingData;
import com.zendeno.core.comm.response.TreeResponse;

class ResultApplyTask implements Runnable
{
  final ProfilingData result;
  final AbstractCallTreeView view;

/**
 * Constructor
 */

ResultApplyTask(AbstractCallTreeView callTreeView, ProfilingData data)
  {
  view = callTreeView;
  result = data;
  }

@Override
public void run()
  {
  view.searchThread.selectResult((TreeResponse) result);
  }
}
