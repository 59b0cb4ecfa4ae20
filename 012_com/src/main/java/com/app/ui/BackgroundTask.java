/*
 * Runs compute() once on a dedicated thread and stores its return value, then queues onFinished()
 * on the Swing event thread. The ThreadHolder is the shared state. It holds the worker thread
 * until the computation ends or cancel() clears it. get() keeps joining whatever thread it holds
 * until the holder is empty. Callers construct the task and then call start().
 */
package com.app.ui;

import javax.swing.SwingUtilities;

public abstract class BackgroundTask
{
   private Object result;
   private ThreadHolder worker;

   protected synchronized Object getResult()
   {
      return result;
   }

   private synchronized void setResult(Object result)
   {
      this.result = result;
   }

   public abstract Object compute();

   public void onFinished()
   {
   }

   public void cancel()
   {
      Thread thread = worker.getThread();
      if (thread != null)
      {
         thread.interrupt();
      }
      worker.clearThread();
   }

   public Object get()
   {
      while (true)
      {
         // Re-read on each pass because the worker or cancel() may clear the holder between joins.
         Thread currentWorker = worker.getThread();
         if (currentWorker == null)
            break;

         try
         {
            currentWorker.join();
         }
         catch (InterruptedException e)
         {
            // Restores the interrupt flag so the caller can still see it; get() then returns null
            // instead of the result.
            Thread.currentThread().interrupt();
            return null;
         }
      }
      return getResult();
   }

   public BackgroundTask()
   {
      final Runnable finished = new Runnable()
      {
         public void run()
         {
            onFinished();
         }
      };
      final Runnable computation = new Runnable()
      {
         public void run()
         {
            try
            {
               setResult(compute());
            }
            finally
            {
               // In finally so that get() stops waiting even when compute() throws. The holder is
               // cleared before onFinished is queued, so get() can return before onFinished has
               // run.
               worker.clearThread();
            }
            SwingUtilities.invokeLater(finished);
         }
      };
      Thread thread = new Thread(computation);
      worker = new ThreadHolder(thread);
   }

   public void start()
   {
      Thread thread = worker.getThread();
      if (thread != null)
      {
         thread.start();
      }
   }

   private static class ThreadHolder
   {
      private Thread thread;

      ThreadHolder(Thread thread)
      {
         this.thread = thread;
      }

      synchronized Thread getThread()
      {
         return this.thread;
      }

      synchronized void clearThread()
      {
         this.thread = null;
      }
   }
}
