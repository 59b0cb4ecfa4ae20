package com.zendeno.frontend.calltree2;

class ExpandNodeTask implements Runnable
{
  final ThreadTreeMemento target;
  final AbstractCallTreeView view;

/**
 * Constructor
 */

ExpandNodeTask(AbstractCallTreeView callTreeView, ThreadTreeMemento memento)
  {
  view = callTreeView;
  target = memento;
  }

@Override
public void run()
  {
  // Runs while the view's runnable flag is set, so applying the memento records no history.
  view.applyState(target);
  }
}
