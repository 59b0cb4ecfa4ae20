/*
 * Counts outstanding work under one monitor: acquire increments, and release decrements and wakes
 * waiters when the count reaches zero. reset forces the count to zero and wakes them.
 * awaitCompletion waits while the count is positive, rechecking at least every five seconds and
 * continuing through interrupts.
 */
package com.zendeno.core.client;

import com.welneria.framework.classfile.MutableInt;

public class PendingCounter {
  private final MutableInt monitor = new MutableInt();
  public void release() {
    synchronized (monitor) {
      monitor.decrement();
      if (monitor.getValue() == 0) {
        monitor.notifyAll();
      }
    }
  }

  public void acquire() {
    synchronized (monitor) {
      monitor.increment();
    }
  }

  public void reset() {
    synchronized (monitor) {
      monitor.setValue(0);
      monitor.notifyAll();
    }
  }

  public void awaitCompletion() {
    synchronized (monitor) {
      while (monitor.getValue() > 0) {
        try {
          monitor.wait(5000);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    }
  }
}
