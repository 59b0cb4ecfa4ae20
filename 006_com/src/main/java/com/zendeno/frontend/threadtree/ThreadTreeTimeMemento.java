/*
 * Call-tree memento that also keeps the selected thread status. setThreadStatusSelection writes it
 * directly, while applyThreadStatus gives the old value, the new value and a MementoStatusRestorer
 * to runIfChanged. copy returns the stored status, and describe appends it to the base description
 * that toString uses.
 */
package com.zendeno.frontend.threadtree;

import com.zendeno.core.comm.command.ThreadState;
import com.zendeno.frontend.calltree2.ThreadTreeMemento;

public class ThreadTreeTimeMemento extends ThreadTreeMemento
{
  ThreadState threadStatusSelection;


  public ThreadTreeTimeMemento(ThreadTimeView threadTimeView)
  {
    super(threadTimeView);
  }


  public ThreadState copy()
  {
    return threadStatusSelection;
  }


  public void applyThreadStatus(ThreadState threadStatus)
  {
    runIfChanged(threadStatusSelection, threadStatus, new MementoStatusRestorer(this, threadStatus));
  }


  public void setThreadStatusSelection(ThreadState threadStatusSelection)
  {
    this.threadStatusSelection = threadStatusSelection;
  }


  @Override
  public String toString()
  {
    return "ThreadTreeTimeMemento{" + describe() + '}';
  }


  @Override
  protected String describe()
  {
    return super.describe() + ", threadStatusSelection=" + threadStatusSelection;
  }
}
