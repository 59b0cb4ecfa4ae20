package com.welneria.framework.gui;

import javax.swing.SwingUtilities;

/**
 * Task that runs in the background on its own thread and stores its result
 * locally. Caller can get the computed object from getResult() or await the
 * result on the calling thread with awaitResult().
 */
public abstract class BackgroundTask {

  private Object result;
  /**
   * Holds the worker until it finishes or is cancelled; after that getThread returns null, which
   * start, cancel and awaitResult rely on.
   */
  ThreadHolder threadHolder;
  
  protected synchronized Object getResult() {
    return result;
  }

  private synchronized void setResult (Object result) {
    this.result = result;
  }

  public abstract Object compute();

  public void onStart(){
  	//Called on the event dispatch thread after the computation has finished; does nothing by default
  }

  /**
   * Interrupts the worker if one is held and drops it; compute() has to check for interrupts to
   * stop early.
   */
  public void cancel(){
	Thread cThread = threadHolder.getThread();
	if (cThread != null) cThread.interrupt();
	threadHolder.clearThread();
  }

  public Object awaitResult() {
    while (true) {
      Thread thread = threadHolder.getThread();
      // Loops because the holder can be cleared by the worker's finally block at any moment.
      if (thread == null) break;
      try {
        thread.join();
      } catch (InterruptedException e) {
        // Restores the interrupt flag and returns null instead of a result.
        Thread.currentThread().interrupt();
        return null;
      }
    }
    return getResult();
  }
  
  public BackgroundTask(){
	final OnStartRunnable onStartRunnable = new OnStartRunnable(this);
	Thread t = new Thread(new Runnable() {
		@Override
		public void run() {
		try {
		  setResult(compute());
		} finally {
		  // Cleared even if compute throws, so awaitResult never waits on a thread that has
		  // finished.
		  threadHolder.clearThread();
		  //Always release the thread holder
		}
		// onStart is queued on the event dispatch thread only after a normal return from compute.
		SwingUtilities.invokeLater(onStartRunnable);
		}
  	});
	threadHolder = new ThreadHolder(t);
  }

  public void start(){
	Thread thread = threadHolder.getThread();
	// Does nothing once the holder has been cleared.
	if (thread != null) thread.start();
  }
}
