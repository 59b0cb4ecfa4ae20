/*
 * Delays a chain of trigger actions. execute starts a daemon thread that sleeps for the configured
 * time and then runs the actions added through addSubsequentAction, passing the method-trigger
 * flag down to nested sleeps. executeImmediate instead sleeps on the calling thread and runs
 * nothing afterwards. At shutdown, a started sleep either runs its followers at once or forwards
 * the shutdown to nested sleeps, and a shared flag keeps the followers from running twice.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.triggers.TriggerManager;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SleepAction extends TriggerAction implements ImmediateAction {
  public static final int DEFAULT_TIME = 1;
  public static final String DEFAULT_TIME_UNIT = "m";
  public static final boolean DEFAULT_CONTINUE_ON_SHUTDOWN = false;

  private final long sleepTime;
  private final boolean continueOnShutdown;
  private final List<TriggerAction> subsequentActions = new ArrayList<>();
  /**
   * Volatile because execute sets it, and handleShutdown, possibly on another thread, reads it.
   */
  private volatile boolean started = false;
  private final AtomicBoolean subsequentExecuted = new AtomicBoolean();

  public SleepAction(XMLElement xml) {
    // With the defaults, 1 and "m", the delay is 60,000 ms; time 2 with unit "h" gives 7,200,000
    // ms.
    sleepTime = TriggerManager.getTimeMillis(xml.getIntAttribute("time", DEFAULT_TIME),
        xml.getStringAttribute("timeUnit", DEFAULT_TIME_UNIT));
    continueOnShutdown = xml.getBooleanAttribute("continueOnShutdown", DEFAULT_CONTINUE_ON_SHUTDOWN);
  }

  public void addSubsequentAction(TriggerAction subsequentAction) {
    subsequentActions.add(subsequentAction);
  }

  public void execute() {
    execute(false);
  }

  public void execute(final boolean fromMethodTrigger) {
    started = true;
    Thread t =
        new Thread("_zendeno_trigger_sleep") {
          {
            // A daemon thread does not keep the JVM alive while it sleeps, so whether the
            // followers still run at exit is left to handleShutdown.
            setDaemon(true);
          }

          public void run() {
            sleepNow();
            executeSubsequentActions(fromMethodTrigger);
          }
        };
    t.start();
  }

  private void executeSubsequentActions(boolean fromMethodTrigger) {
    // The first caller to get here runs the followers and later callers return. That caller may be
    // the sleep thread after waking or handleShutdown with continueOnShutdown.
    if (subsequentExecuted.getAndSet(true)) return;
    for (TriggerAction a : subsequentActions) {
      if (a instanceof SleepAction) ((SleepAction) a).execute(fromMethodTrigger); else a.execute();
    }
  }

  private void sleepNow() {
    try {
      Thread.sleep(sleepTime);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  public void executeImmediate() {
    sleepNow();
    if (!subsequentActions.isEmpty()) {
      System.err.println("ZendeNo> ERROR: Sleep trigger action contains subsequent actions, but was executed immediately.");
    }
  }

  /**
   * This does nothing unless execute was called. Without continueOnShutdown, the shutdown is
   * passed only to nested SleepActions so that their own settings apply.
   */
  public void handleShutdown() {
    if (started) {
      if (continueOnShutdown) {
        executeSubsequentActions(false);
      } else {
        for (TriggerAction a : subsequentActions) {
          if (a instanceof SleepAction) ((SleepAction) a).handleShutdown();
        }
      }
    }
  }
}
