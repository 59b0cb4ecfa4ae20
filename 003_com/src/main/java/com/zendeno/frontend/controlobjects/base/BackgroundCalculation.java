/*
 * Runs an ItemCalculator on a SwingWorker thread, sends its progress events back to the event
 * thread, and passes a non-null result to onFinished and then to the ItemUpdater. start must be
 * called on the event dispatch thread. It ignores a request while a calculation is running, or
 * within two seconds of the last finish, unless the request is forced. A forced run is a
 * background run: a one-shot 100 ms timer opens an indeterminate progress dialog, and later
 * progress events update that dialog. The process, done and timer callbacks all run on the event
 * thread, while the calculator reads the volatile cancelled flag from the worker thread through
 * isCanceled.
 */
package com.zendeno.frontend.controlobjects.base;

import com.welneria.framework.gui.ProgressDialog;
import com.welneria.framework.gui.SwingUtil;
import com.welneria.framework.gui.WindowUtil;
import com.welneria.framework.jobs.Cancelable;
import com.zendeno.core.model.progress.ProgressEvent;
import com.zendeno.core.model.progress.ProgressListener;
import com.zendeno.core.model.progress.ProgressState;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;

import java.awt.EventQueue;
import java.util.List;

import javax.swing.SwingWorker;
import javax.swing.Timer;

/**
 * Runs a calculation in the background and periodically shows progress.
 * If the worker is cancelled, no results are shown.
 *
 * @param <R>  the calculation result
 */
public abstract class BackgroundCalculation<R> implements Cancelable
{
  /**
   * Static switch for log; output goes to System.err only when true.
   */
  private static boolean debug = false;
  /**
   * A request that is not forced is dropped if the last calculation finished less than this many
   * milliseconds ago.
   */
  private static final int COOLDOWN_MILLIS = 2000;
  /**
   * process opens the dialog only once this many milliseconds have passed since startTime.
   */
  private static final long POLL_DELAY_MILLIS = 100;

  /**
   * Set in startWorker and cleared in the finally block of done, so it stays true through the
   * result callbacks.
   */
  private boolean running = false;
  /**
   * Stays 0 until the first worker finishes; it drives both the cooldown and the
   * suppressWhenRecent test.
   */
  private long lastFinishedTime = 0;
  private long startTime;
  /**
   * Holds the force flag of the last accepted start. Only background runs show a dialog, and a
   * running background run cannot be replaced even by a forced start.
   */
  private boolean background;
  private ProgressDialog waitDialog;
  /**
   * Volatile because the dialog's cancel action writes it on the event thread and the calculator
   * polls isCanceled on the worker thread.
   */
  private volatile boolean cancelled;
  private SwingWorker<R, ProgressEvent> worker;
  private boolean suppressProgress;

  /**
   * Cancels the running calculation.
   */
  public void cancel()
  {
    // Cancelling the worker still leads to done, where get throws a CancellationException that is
    // caught, so the updater is not called; this method does not set the cancelled flag.
    if (worker != null && !worker.isDone())
    {
      worker.cancel(true);
    }
  }

  /** {@inheritDoc} */
  @Override
  public boolean isCanceled()
  {
    return cancelled;
  }

  /**
   * Waits for the worker to complete and gives pending events on the event queue a chance to run.
   */
  public void waitForCompletion()
  {
    if (worker != null && !worker.isDone())
    {
      try
      {
        // get returns once doInBackground has ended, but process and done may still be queued, so
        // two rounds of a short sleep and an empty event-thread task let those callbacks run
        // before this returns.
        worker.get();
        Thread.sleep(100);
        SwingUtil.invokeAndWait(() -> {});
        Thread.sleep(100);
        SwingUtil.invokeAndWait(() -> {});
      }
      catch (Exception ex)
      {
        // Interruption, cancellation and a calculator failure (ExecutionException) all come out as
        // unchecked exceptions.
        throw new RuntimeException(ex);
      }
    }
  }


  /**
   * The calculator gets a listener whose events are published to the worker, and this object as
   * the Cancelable it should poll.
   */
  public interface ItemCalculator<R>
  {
    R calculateItems(ProgressListener l, Cancelable c);
  }

  /**
   * Called on the event thread after onFinished, and only with a non-null result.
   */
  public interface ItemUpdater<R>
  {
    void updateItems(R items);
  }

  /**
   * Never suppresses progress because of an earlier finish.
   */
  public void start(ItemCalculator<R> calculator, ItemUpdater<R> updater, boolean force)
  {
    start(calculator, updater, force, false);
  }

  /**
   * @param calculator  the work to do
   * @param updater     the updater
   * @param force       start even if in cooldown
   * @param suppressWhenRecent don't show progress if a calculation has finished before
   */
  public void start(ItemCalculator<R> calculator, ItemUpdater<R> updater, boolean force, boolean suppressWhenRecent)
  {
    // Precondition: all state here is changed only on the event dispatch thread.
    if (!EventQueue.isDispatchThread())
    {
      throw new IllegalStateException();
    }
    // Example: a start that is not forced while a run is in progress is skipped. A forced start
    // during a background run is also skipped. A forced start during a non-background run replaces
    // the worker field.
    if (running && (!force || background))
    {
      log("already running");
      return;
    }
    long now = System.currentTimeMillis();
    // Example: lastFinishedTime 10000 and now 11500 gives 1500 < 2000, so a request that is not
    // forced returns here.
    if (!force && now - lastFinishedTime < COOLDOWN_MILLIS)
    {
      log("in cooldown");
      return;
    }

    startTime = System.currentTimeMillis();
    background = force;
    cancelled = false;

    // Suppression applies only after at least one calculation has finished, because
    // lastFinishedTime is then above 0.
    suppressProgress = suppressWhenRecent && lastFinishedTime > 0;

    // Closes a dialog still pending from an earlier run before the new worker starts.
    if (waitDialog != null && waitDialog.isPending())
    {
      waitDialog.close();
    }
    startWorker(calculator, updater);
  }

  private void startWorker(ItemCalculator<R> calculator, ItemUpdater<R> updater)
  {
    running = true;
    worker = new SwingWorker<>()
    {
      @Override
      protected R doInBackground() throws Exception
      {
        log("start calculation");
        // publish batches events and delivers them to process on the event thread.
        return calculator.calculateItems(event -> publish(event), BackgroundCalculation.this);
      }

      @Override
      protected void process(List<ProgressEvent> v)
      {
        // Drops late batches that arrive after completion, and all batches when progress is
        // suppressed.
        if (isDone() || suppressProgress)
        {
          return;
        }
        try
        {
          if (v.isEmpty())
          {
            return;
          }
          // Only the newest event of a batch is shown; the earlier ones are out of date.
          ProgressEvent progress = v.getLast();
          // update the dialog with the latest event
          if (waitDialog != null && waitDialog.isVisible())
          {
            ProgressState ev = progress.getState();
            waitDialog.setMessage(ev.getMessage());
            waitDialog.setProgress(progress.getProgress());
          }
          // show the dialog once the calculation runs longer than the delay
          else if (!cancelled && (waitDialog == null || !waitDialog.isPending())
              && background && System.currentTimeMillis() - startTime > POLL_DELAY_MILLIS)
          {
            // Covers a run whose timer has not yet shown the dialog, and shows it with real
            // progress rather than as indeterminate.
            showProgress(progress);
          }
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
        }
      }

      @Override
      protected void done()
      {
        try
        {
          // Hides the dialog before get, so it disappears even when get throws.
          if (waitDialog != null && waitDialog.isVisible())
          {
            waitDialog.setVisible(false);
          }
          // Throws CancellationException after cancel and ExecutionException if the calculator
          // threw; both are caught below, so nothing is shown.
          R items = get();

          if (items != null)
          {
            // Passes the elapsed time as text, for example " in 350 ms" for a run that took 350
            // milliseconds.
            onFinished(items, " in " + (System.currentTimeMillis() - startTime) + " ms");
            updater.updateItems(items);
          }
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
        }
        finally
        {
          // Runs on success, failure and cancellation alike, so the cooldown restarts and new
          // starts are accepted again.
          lastFinishedTime = System.currentTimeMillis();
          running = false;
        }
      }
    };

    worker.execute();

    // Only forced runs get the one-shot timer; after 100 ms it shows an indeterminate dialog if
    // the worker is still busy and progress is not suppressed.
    if (background)
    {
      Timer timer = new Timer(100, ev -> {
        if (!worker.isDone() && !suppressProgress)
        {
          showProgress(null);
        }
      });
      timer.setRepeats(false);
      timer.start();
    }
  }

  private void showProgress(ProgressEvent progress)
  {
    // In headless mode no dialog is ever created.
    if (FrontendApplication.getInstance().isHeadless())
    {
      return;
    }
    // A null event means no progress has arrived yet, so a generic calculating label is shown
    // instead.
    String msg = progress != null ? progress.getState().getMessage() : HeapWalkerMessages.getString("calculating.label");
    if (waitDialog == null)
    {
      // Created once and reused by later runs; it is parented to whatever window is active at that
      // time.
      waitDialog = new ProgressDialog(WindowUtil.getActiveWindow(), com.welneria.framework.gui.Messages.getString("please.wait.title"), false,
        msg, null, true, null, null);
    }
    waitDialog.setIndeterminate(progress == null);
    waitDialog.setVisible(true);
    // The cancel action only sets the flag; the worker keeps running until the calculator sees
    // isCanceled.
    waitDialog.setCancelAction(() -> {
      cancelled = true;
    });
  }

  /**
   * Called after computation finishes.
   *
   * @param items  the results
   * @param dur    the duration
   */
  protected abstract void onFinished(R items, String dur);

  /**
   * Writes nothing unless the static debug flag is set.
   */
  protected void log(String msg)
  {
    if (debug)
    {
      System.err.println(msg);
    }
  }
}
