/*
 * Runnable that, when run, writes the status captured at construction into the given memento's
 * thread-status field. ThreadTreeTimeMemento passes it to runIfChanged.
 */
package com.zendeno.frontend.threadtree;

import com.zendeno.core.comm.command.ThreadState;

class MementoStatusRestorer implements Runnable
{
  final ThreadState status;
  final ThreadTreeTimeMemento memento;


  MementoStatusRestorer(ThreadTreeTimeMemento threadTreeTimeMemento, ThreadState status)
  {
    memento = threadTreeTimeMemento;
    this.status = status;
  }


  @Override
  public void run()
  {
    ((ThreadTreeTimeMemento) memento).threadStatusSelection = status;
  }
}
