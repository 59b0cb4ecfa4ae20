/*
 * Builds runtime triggers from the trigger configuration and keeps them in a static list for the
 * session. Each event element becomes one trigger. Method invocation events also register a
 * listener per configured method in an indexed store, which is installed on the shared composite
 * probe once all events are read. Shutdown actions, group enabling and reset then work on that
 * list.
 */
package com.zendeno.agent.triggers;

import com.zendeno.agent.config.ConfigElements;
import com.zendeno.agent.config.MethodIdentifier;
import com.zendeno.agent.config.MethodIdRegistry;
import com.zendeno.agent.probe.dispatch.CompositeProbe;
import com.zendeno.agent.probe.dispatch.ProbeListener;
import com.zendeno.agent.config.SessionLoader;
import com.zendeno.agent.triggers.actions.ImmediateAction;
import com.zendeno.agent.triggers.actions.TriggerAction;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.collections.indexed.IndexedStore;
import com.zendeno.agent.util.collections.indexed.DefaultIndexedStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class TriggerManager {
    /**
     * Shared probe whose listener store is replaced on each read of the triggers.
     */
    public static final CompositeProbe INTERCEPTOR = new CompositeProbe();

    private static List<RuntimeTrigger> triggers;
    public static boolean globalEnabled = true;

    /**
     * Clears the probe's listeners and the threshold triggers, then stops every trigger from the
     * last read, if any.
     */
    public static void reset()
    {
        INTERCEPTOR.reset();
        ThresholdManager.clearTriggers();
        if (triggers != null) {
            for (RuntimeTrigger trigger : triggers) {
                trigger.stop();
            }
        }
    }

    public static void readTriggers(XMLElement triggerRoot, boolean resetSession) throws IOException {
        // The log is set up from the root element before any event is parsed.
        TriggerLog.init(triggerRoot);
        readEvents(triggerRoot.getChildren(), resetSession);
    }

    private static void readEvents(Vector events, boolean resetSession) throws IOException {
        triggers = new ArrayList<RuntimeTrigger>();

        DefaultIndexedStore<ProbeListener[]> listeners = new DefaultIndexedStore<ProbeListener[]>();

        for (int i = 0; i < events.size(); i++) {
            XMLElement event = (XMLElement) events.get(i);
            String eventName = event.getName();

            RuntimeTrigger trigger;
            if (eventName.equals("methodInvocation")) {
                trigger = createMethodTrigger(event, listeners);
            } else if (eventName.equals("timer")) {
                trigger = new TimerTrigger(event);
            } else if (eventName.equals("oom")) {
                trigger = new OOMTrigger(event);
            } else if (eventName.equals("jvmStart")) {
                trigger = new JvmStartTrigger(event, resetSession);
            } else if (eventName.equals("jvmStop")) {
                trigger = new JvmStopTrigger(event);
            } else {
                // Unmatched names go to the threshold manager. A null result from it means an
                // unknown event, which is reported on stderr and skipped instead of failing the
                // read.
                trigger = ThresholdManager.createTrigger(event);
                if (trigger == null) {
                    System.err.println("ZendeNo> unknown trigger event " + eventName);
                    continue;
                }
            }

            triggers.add(trigger);
        }

        // Installed in a single call after the loop, so the probe only ever receives the complete
        // listener set.
        INTERCEPTOR.setListeners(listeners);
    }

    /**
     * Methods whose registry id is 0 get no listener. All targets share the trigger's one action
     * chain, each with its own method identifier.
     */
    private static RuntimeTrigger createMethodTrigger(XMLElement event, IndexedStore<ProbeListener[]> listeners) throws IOException {
        MethodTrigger trigger = new MethodTrigger(event);

        // register the trigger's action chain for each configured method
        XMLElement methods = ConfigElements.getChild(event, "methods");
        Vector children = methods.getChildren();
        for (int i = 0; i < children.size(); i++) {
            XMLElement methodElement = (XMLElement) children.get(i);
            MethodIdentifier id = new MethodIdentifier(methodElement);
            int methodId = MethodIdRegistry.getMethodId(id);
            if (methodId != 0) {
                CompositeProbe.addListener(listeners, methodId, new TriggerTarget(id, trigger.getActionChain()));
            }
        }
        return trigger;
    }

    /**
     * Runs the actions of each enabled JVM stop trigger in immediate mode, so ImmediateAction
     * implementations take their immediate path. It returns early before session setup or before
     * any read.
     */
    public static synchronized void handleShutdownActions() {
        if (!SessionLoader.initialized || triggers == null) {
            return;
        }

        // run the actions of enabled JVM stop triggers
        for (RuntimeTrigger trigger : triggers) {
            if (trigger instanceof JvmStopTrigger) {
                if (trigger.isEnabled()) {
                    List<TriggerAction> actions = trigger.getActions();
                    executeActions(actions, true);
                }
            }
        }
    }

    /**
     * Sets the state of every trigger in the group. No match throws IllegalArgumentException, but
     * nothing happens before session setup or a read.
     */
    public static synchronized void setGroupEnabled(boolean enabled, String groupID)
    {
        if (!SessionLoader.initialized || triggers == null) {
            return;
        }

        boolean matched = false;
        for (RuntimeTrigger trigger : triggers) {
            if (trigger.getGroupId().equals(groupID)) {
                trigger.setEnabled(enabled);
                matched = true;
            }
        }
        if (!matched) {
            throw new IllegalArgumentException("No trigger with group ID " + groupID + " was found.");
        }
    }

    /**
     * Units h and m mean hours and minutes; anything else means seconds. The long cast avoids int
     * overflow: for example, 1000 h gives 3,600,000,000 ms, which is beyond the int range.
     */
    public static long getTimeMillis(int number, String unit) {
        if (unit.equals("h")) {
            return ((long) number) * 60l * 60l * 1000l;
        } else if (unit.equals("m")) {
            return ((long) number) * 60l * 1000l;
        } else {
            return ((long) number) * 1000l;
        }
    }

    /**
     * The first throwable ends the loop and is swallowed, so later actions in the list do not run.
     */
    private static void executeActions(List<TriggerAction> actions, boolean immediate) {
        try {
            for (int i = 0; i < actions.size(); i++) {
                TriggerAction action = actions.get(i);
                if (immediate && (action instanceof ImmediateAction)) {
                    ((ImmediateAction) action).executeImmediate();
                } else {
                    action.execute();
                }
            }
        } catch (Throwable ex) {
            // ignore
        }
    }

    public static void executeActions(List<TriggerAction> actions) {
        executeActions(actions, false);
    }
}
