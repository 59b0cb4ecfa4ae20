/*
 * Hides and then disposes the progress dialog of the view held by the owning refresh task.
 */
package com.zendeno.frontend.calltree2;

class CloseWindowTask implements Runnable
{
  final CallTreeRefreshTask owner;

/**
 * Constructor
 */

CloseWindowTask(CallTreeRefreshTask refreshTask)
  {
  owner = refreshTask;
  }

@Override
public void run()
  {
  owner.view.progressDialog.setVisible(false);
  owner.view.progressDialog.dispose();
  }
}
