/*
 * Builds the runtime triggers from the XML configuration and dispatches their actions outside
 * method interception. readTriggers sets up the trigger log, then maps each child element to a
 * trigger type. Method targets go into one multimap, which is installed into the shared
 * interceptor after all children are read. The stored trigger list is later walked by reset,
 * setGroupEnabled and handleShutdownActions; the last two are synchronized on the class.
 */
package com.zendeno.agent.triggers;

import com.zendeno.agent.config.MethodIdResolver;
import com.zendeno.agent.config.MethodSpec;
import com.zendeno.agent.config.ScriptLoader;
import com.zendeno.agent.config.XmlAttributeLookup;
import com.zendeno.agent.common.collections.TargetContainer;
import com.zendeno.agent.common.collections.TargetMultimap;
import com.zendeno.agent.probe.interceptors.InterceptTarget;
import com.zendeno.agent.probe.interceptors.InterceptorRegistry;
import com.zendeno.agent.triggers.actions.ImmediateAction;
import com.zendeno.agent.triggers.actions.TriggerAction;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class TriggerManager {
  public static final InterceptorRegistry INTERCEPTOR = new InterceptorRegistry();

  private static List<RuntimeTrigger> triggers;
  public static boolean globalEnabled = true;

  /**
   * Stops the triggers from the last read but keeps the list; only readEvents replaces it.
   */
  public static void reset() {
    INTERCEPTOR.reset();
    ThresholdManager.clearTriggers();
    if (triggers != null) {
      for (RuntimeTrigger trigger : triggers) {
        trigger.stop();
      }
    }
  }

  public static void readTriggers(XMLElement xml, boolean activeAtStartup) throws IOException {
    TriggerLog.init(xml);
    readEvents(xml, activeAtStartup);
  }

  private static void readEvents(XMLElement xml, boolean activeAtStartup) throws IOException {
    // The list is replaced even when xml is null, which leaves no triggers and installs no
    // interceptor targets.
    triggers = new ArrayList<>();
    TargetMultimap targetMap = new TargetMultimap();
    if (xml != null) {
      Vector children = xml.getChildren();
      for (int i = 0; i < children.size(); i++) {
        XMLElement e = (XMLElement) children.get(i);
        RuntimeTrigger trigger;
        String name = e.getName();
        if (name.equals("methodInvocation")) {
          trigger = createMethodTrigger(e, targetMap);
        } else if (name.equals("timer")) {
          trigger = new TimerTrigger(e);
        } else if (name.equals("oom")) {
          trigger = new OOMTrigger(e);
        } else if (name.equals("jvmStart")) {
          trigger = new JvmStartTrigger(e, activeAtStartup);
        } else if (name.equals("jvmStop")) {
          trigger = new JvmStopTrigger(e);
        } else {
          // ThresholdManager handles any other element name. A null result there means the name is
          // unknown, and it is reported and skipped.
          trigger = ThresholdManager.createTrigger(e);
        }
        if (trigger == null) {
          System.err.println("ZendeNo> unknown trigger event " + name);
        } else {
          triggers.add(trigger);
        }
      }
      INTERCEPTOR.install(targetMap);
    }
  }

  private static RuntimeTrigger createMethodTrigger(
      XMLElement e, TargetContainer<InterceptTarget[]> targetMap) throws IOException {
    MethodTrigger trigger = new MethodTrigger(e);

    XMLElement methodsElement = XmlAttributeLookup.getChild(e, "methods");
    if (methodsElement != null) {
      Vector children = methodsElement.getChildren();
      for (int j = 0; j < children.size(); j++) {
        XMLElement child = (XMLElement) children.get(j);
        MethodSpec ms = new MethodSpec(child);
        int methodId = MethodIdResolver.resolve(ms);
        // A method ID of 0 registers no target for that spec, but the trigger itself is still
        // returned and kept.
        if (methodId != 0) {
          InterceptorRegistry.register(
              targetMap, methodId, new TriggerTarget(ms, trigger.getActionChain()));
        }
      }
    }
    return trigger;
  }

  public static synchronized void handleShutdownActions() {
    if (ScriptLoader.active && triggers != null) {
      Iterator iterator = triggers.iterator();
      // dispatch regular shutdown actions
      while (iterator.hasNext()) {
        RuntimeTrigger trigger = (RuntimeTrigger) iterator.next();
        if (!(trigger instanceof JvmStopTrigger) && trigger.isEnabled()) {
          for (TriggerAction a : trigger.getActions()) {
            a.handleShutdown();
          }
        }
      }

      // execute jvmStop trigger actions at the end
      iterator = triggers.iterator();
      while (iterator.hasNext()) {
        RuntimeTrigger trigger = (RuntimeTrigger) iterator.next();
        if (trigger instanceof JvmStopTrigger && trigger.isEnabled()) {
          // forceSync makes ImmediateAction instances run through executeImmediate on this thread,
          // so a SleepAction here sleeps in place instead of starting a thread.
          executeNoMethodActions(trigger.getActions(), true);
        }
      }
    }
  }

  public static synchronized void setGroupEnabled(boolean enable, String groupId) {
    if (ScriptLoader.active && triggers != null) {
      boolean found = false;
      Iterator iterator = triggers.iterator();
      while (iterator.hasNext()) {
        RuntimeTrigger trigger = (RuntimeTrigger) iterator.next();
        // Every trigger with a matching group ID is switched. The exception comes only when none
        // matched, and nothing happens at all when scripts are inactive or no triggers were read.
        if (trigger.getUsedGroupId().equals(groupId)) {
          trigger.setEnabled(enable);
          found = true;
        }
      }
      if (!found) {
        throw new IllegalArgumentException("No trigger with group ID " + groupId + " was found.");
      }
    }
  }

  public static long getTimeMillis(int time, String unit) {
    // Only "h" and "m" are recognised; any other unit counts as seconds. Widening to long before
    // multiplying keeps large values exact: 1000 hours is 3,600,000,000 ms, beyond the int range.
    if (unit.equals("h")) {
      return ((long) time) * 60 * 60 * 1000;
    } else if (unit.equals("m")) {
      return ((long) time) * 60 * 1000;
    } else { // seconds
      return ((long) time) * 1000;
    }
  }

  public static void executeNoMethodActions(List<TriggerAction> actions) {
    executeNoMethodActions(actions, false);
  }

  private static void executeNoMethodActions(List<TriggerAction> actions, boolean forceSync) {
    // A Throwable from any action ends the loop and is dropped, so the actions after it in the
    // list do not run.
    try {
      for (int i = 0; i < actions.size(); i++) {
        TriggerAction a = (TriggerAction) actions.get(i);
        if (forceSync && a instanceof ImmediateAction) {
          ((ImmediateAction) a).executeImmediate();
        } else {
          // Outside forced mode every action runs through execute(false), so a SleepAction here
          // starts its own thread and returns at once.
          a.execute(false);
        }
      }
    } catch (Throwable t) {
    }
  }
}
