/*
 * Orders monitor records by ascending start time, so LockingHistoryGraph can sort its event list
 * after each message.
 */
package com.zendeno.frontend.locking;

import com.zendeno.core.model.MonitorRecord;

import java.util.Comparator;

class EventStartComparator
  implements Comparator
{
  final LockingHistoryGraph owner;
  
  EventStartComparator(LockingHistoryGraph owner)
  {
    this.owner = owner;
  }

  public int compareStart(MonitorRecord monitor1, MonitorRecord monitor2)
  {
    return Long.compare(monitor1.getTime(), monitor2.getTime());
  }
  
  @Override
  public int compare(Object monitor1, Object monitor2) {
    // This is a raw Comparator: any element that is not a MonitorRecord throws ClassCastException.
    return compareStart((MonitorRecord)monitor1, (MonitorRecord)monitor2);
  }
}
