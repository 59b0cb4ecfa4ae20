/*
 * Reusable wait-for-zero counter: callers count up and down under the counter's own lock, and
 * awaitZero blocks until the count is no longer positive.
 */
package com.zendeno.core.session;

import com.welneria.framework.util.Counter;

public class CountLatch {
   private final Counter counter = new Counter();

   public void countDown() {
      synchronized(this.counter) {
         this.counter.decrement();
         if (this.counter.get() == 0) {
            this.counter.notifyAll();
         }
      }
   }

   public void countUp() {
      synchronized(this.counter) {
         this.counter.increment();
      }
   }

   public void reset() {
      synchronized(this.counter) {
         this.counter.set(0);
         this.counter.notifyAll();
      }
   }

   public void awaitZero() {
      synchronized(this.counter) {
         while(this.counter.get() > 0) {
            try {
               // Wakes at least every 5 seconds to recheck the count; an interrupt is printed and
               // the wait goes on.
               this.counter.wait(5000L);
            } catch (InterruptedException e) {
               e.printStackTrace();
            }
         }
      }
   }
}
