/*
 * Runs queued tasks one at a time, in FIFO order, on a single daemon thread that reads from an
 * unbounded blocking queue. Tasks may be queued before start() is called, and they wait until the
 * worker begins draining them.
 */
package com.zendeno.agent.probe.recording;

import com.zendeno.agent.ThreadSupportProvider;
import com.zendeno.agent.probe.ProbeHandler;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Supplier;

public class AsyncTaskQueue {
   private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue();
   private final String threadName;
   /**
    * Only the synchronized start() reads and writes this, so repeated calls create one worker
    * thread.
    */
   private boolean started;

   public AsyncTaskQueue(String threadName) {
      this.threadName = threadName;
   }

   public <V> Future<V> submit(Callable<V> callable) {
      // FutureTask stores any exception thrown by the callable in the returned future, so that
      // exception never reaches the worker's handler.
      FutureTask task = new FutureTask(callable);
      this.enqueue(task);
      return task;
   }

   public void enqueue(Runnable runnable) {
      this.queue.add(runnable);
   }

   public int size() {
      // Counts only the waiting tasks, because take() has already removed the task that is
      // running.
      return this.queue.size();
   }

   public synchronized void start() {
      if (!this.started) {
         this.started = true;
         ThreadSupportProvider.getSupport().doPrivileged((Supplier<Object>)() -> {
            Thread thread = new Thread(new AsyncTaskQueue.QueueWorker(this.queue), this.threadName);
            // The thread is a daemon, so a non-empty queue does not keep the JVM alive.
            thread.setDaemon(true);
            thread.start();
            return null;
         });
      }
   }

   private static class QueueWorker implements Runnable {
      private final LinkedBlockingQueue<Runnable> queue;

      public QueueWorker(LinkedBlockingQueue<Runnable> queue) {
         this.queue = queue;
      }

      @Override
      public void run() {
         try {
            while(true) {
               // Blocks until a task arrives. An interrupt here ends the loop and the thread.
               Runnable runnable = this.queue.take();

               try {
                  runnable.run();
               } catch (Throwable t) {
                  // A failing task is reported, and the loop moves on to the next task.
                  ProbeHandler.handleThrowable(t);
               }
            }
         } catch (InterruptedException e) {
         }
      }
   }
}
