/*
 * Calls the view's refreshTree when run, so a tree refresh can be queued as a Runnable.
 */
package com.zendeno.frontend.calltree2;

class RefreshTreeTask implements Runnable
{
  final AbstractCallTreeView owner;

/**
 * Constructor
 */

RefreshTreeTask(AbstractCallTreeView callTreeView)
  {
  owner = callTreeView;
  }

@Override
public void run()
  {
  owner.refreshTree();
  }
}
