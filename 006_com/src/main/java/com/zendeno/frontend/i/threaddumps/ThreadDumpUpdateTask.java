/*
 * Runs on the event thread to switch the tab to its "enabled" card and add the received dumps to
 * the list, selecting the top one when dumpRequested is set.
 */
package com.zendeno.frontend.i.threaddumps;

import com.zendeno.core.comm.response.ThreadDumpsResponse;

class ThreadDumpUpdateTask implements Runnable {

  final ThreadDumpsResponse dumpEvent;
  final ThreadDumpTab owner;

  ThreadDumpUpdateTask(ThreadDumpTab owner, ThreadDumpsResponse dumpEvent) {
    this.owner = owner;
    this.dumpEvent = dumpEvent;
  }

  public void run() {
    owner.setCurrentCard("enabled");
    owner.threadDumpList.setDumps(dumpEvent.getDumps(), owner.dumpRequested);
  }

}
