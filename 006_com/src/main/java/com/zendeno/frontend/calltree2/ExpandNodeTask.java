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
  // Executing this only records the memento for undo; it does not expand any node itself.
  view.recordUndo(target);
  }
}
