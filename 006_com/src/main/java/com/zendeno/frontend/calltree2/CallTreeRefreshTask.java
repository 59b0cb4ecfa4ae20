package com.zendeno.frontend.calltree2;

import javax.swing.SwingUtilities;

/**
 * Start action of the "Fetching entire tree" progress dialog of an export: requests the
 * backtraces of the whole tree, then closes the dialog on the event thread, also when the
 * request fails.
 */
class CallTreeRefreshTask implements Runnable
{
  final AbstractCallTreeView view;

/**
 * Constructor
 */

CallTreeRefreshTask(AbstractCallTreeView callTreeView)
  {
  view = callTreeView;
  }

@Override
public void run()
  {
  try
    {
    view.expandBacktraces();
    }
  finally
    {
    SwingUtilities.invokeLater(new CloseWindowTask(this));
    }
  }
}
