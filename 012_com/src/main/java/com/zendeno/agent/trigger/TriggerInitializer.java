/*
 * Builds all triggers of the current session once. It waits for the agent to supply the session id
 * plus either a config file path or inline config text, then finds that session's triggers element
 * and configures Logger from it. Each enabled trigger element is turned into a list of actions and
 * handed to the matching trigger type: method-invocation to TriggerInterceptorSet, timer to a new
 * TimerTrigger thread, oom to the heap-dump option, and any other name to ThresholdRegistry. The
 * helpers for child lookup, unit conversion and running an action list are shared with those
 * trigger classes.
 */
package com.zendeno.agent.trigger;

import com.zendeno.agent.Agent;
import com.zendeno.agent.trigger.action.BookmarkAction;
import com.zendeno.agent.trigger.action.DelayedActionGroup;
import com.zendeno.agent.trigger.action.HeapDumpAction;
import com.zendeno.agent.trigger.action.HprofDumper;
import com.zendeno.agent.trigger.action.InterceptorAction;
import com.zendeno.agent.trigger.action.MessageAction;
import com.zendeno.agent.trigger.action.NoOpAction;
import com.zendeno.agent.trigger.action.SnapshotAction;
import com.zendeno.agent.trigger.action.StartRecordingAction;
import com.zendeno.agent.trigger.action.StopRecordingAction;
import com.zendeno.agent.trigger.action.ThreadStatusAction;
import com.zendeno.agent.trigger.action.TracingInterceptorAction;
import com.zendeno.agent.trigger.action.TriggerAction;
import com.zendeno.agent.triggers.TriggerConfig.ConfigElement;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class TriggerInitializer {

    private static boolean initialized = false;

    /**
     * Synchronized, so concurrent callers wait for the first one to finish. It polls every 50 ms
     * until Agent.getConfig returns a nonzero session id; the array receives the file path at
     * index 0 and the config text at index 1.
     */
    public static synchronized void ensureConfigured() {
        if (!initialized) {
            // The flag is set before loading, so later calls return at once even if loading fails.
            initialized = true;
            String[] configAndSessionName = new String[2];
            int sessionID = 0;
            // wait until the agent has received its session configuration
            while (sessionID == 0) {
                sessionID = Agent.getConfig(configAndSessionName);
                if (sessionID == 0) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                    }
                }
            }
            try {
                loadConfig(sessionID, configAndSessionName[0], configAndSessionName[1]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * An IOException while reading the config or locating the session prints a warning and applies
     * no triggers. An IOException from applyTriggers, such as one for a trigger without an actions
     * element, propagates to ensureConfigured, which prints it.
     */
    private static void loadConfig(int sessionID, String file, String content) throws IOException {
        ConfigElement elem;
        try {
            elem = findSessionTriggers(sessionID, file, content);
        } catch (IOException e) {
            System.err.println("ZendeNo> Warning: " + e.getMessage());
            System.err.println("ZendeNo> Please open and save the config file with ZendeNo's UI");
            return;
        }
        Logger.configure(elem);
        applyTriggers(elem.getChildren());
    }

    private static void applyTriggers(Vector elems) throws IOException {
        ConfigElement elem;
        for (int i = 0; i < elems.size(); i++) {
            elem = (ConfigElement) elems.get(i);
            // Only the exact text "true" enables a trigger; a missing or differently cased value
            // skips it.
            if (Boolean.TRUE.toString().equals(elem.getString(ConfigKeys.KEY_ENABLED))) {
                // Actions are built before the dispatch on the name, so every enabled trigger, oom
                // included, needs an actions element or the lookup throws.
                List actions = buildActions(getChildElement(elem, ConfigKeys.KEY_ACTIONS).getChildren());
                String name = elem.getName();
                if (name.equals(ConfigKeys.KEY_METHOD_INVOCATION)) {
                    TriggerInterceptorSet.getInstance().register(elem, actions);
                } else if (name.equals(ConfigKeys.KEY_TIMER)) {
                    TimerTrigger.start2(elem, actions);
                } else if (name.equals(ConfigKeys.KEY_OOM)) {
                    OutOfMemoryTrigger.enable();
                } else {
                    ThresholdRegistry.addThreshold(elem, actions);
                }
            }
        }
    }

    /**
     * Turns action elements into a flat list in which a sleep group takes in the actions after it.
     * Once a DelayedActionGroup is added, each later action whose isDeferred is false goes into
     * that group instead of the list. A wait-for-finish NoOpAction ends the group and is itself
     * added to the list. Example: [A, sleep S, B, wait W, C] gives [A, S holding B, W, C] if B
     * reports isDeferred false.
     */
    private static List buildActions(Vector elems) {
        List actions = new ArrayList();
        DelayedActionGroup delayedActionGroup = null;
        for (int i = 0; i < elems.size(); i++) {
            ConfigElement elem = (ConfigElement) elems.get(i);
            TriggerAction action = createAction(elem);
            if (action != null) {
                if (action instanceof NoOpAction) {
                    delayedActionGroup = null;
                }
                if (delayedActionGroup != null && !action.isDeferred()) {
                    delayedActionGroup.addAction(action);
                } else {
                    actions.add(action);
                }
                if (action instanceof DelayedActionGroup) {
                    delayedActionGroup = (DelayedActionGroup) action;
                }
            }
        }
        return actions;
    }

    /**
     * Maps an element name to its action; unknown names give null, which buildActions skips.
     */
    private static TriggerAction createAction(ConfigElement elem) {
        String name = elem.getName();
        if (name.equals(ConfigKeys.KEY_INVOKE_INTERCEPTOR)) {
            return new InterceptorAction(elem);
        } else if (name.equals(ConfigKeys.KEY_PRINT_MESSAGE)) {
            return new MessageAction(elem);
        } else if (name.equals(ConfigKeys.KEY_PRINT_METHOD_INVOCATION)) {
            return new TracingInterceptorAction();
        } else if (name.equals(ConfigKeys.KEY_SLEEP)) {
            return new DelayedActionGroup(elem);
        } else if (name.equals(ConfigKeys.KEY_WAIT_FOR_FINISH)) {
            return new NoOpAction();
        } else if (name.equals(ConfigKeys.KEY_OVERRIDE_THREAD_STATUS)) {
            return new ThreadStatusAction(elem);
        } else if (name.equals(ConfigKeys.KEY_ADD_BOOKMARK)) {
            return new BookmarkAction(elem);
        } else if (name.equals(ConfigKeys.KEY_HPROF_HEAPDUMP)) {
            return new HprofDumper(elem);
        } else if (name.equals(ConfigKeys.KEY_SAVE_SNAPSHOT)) {
            return new SnapshotAction(elem);
        } else if (name.equals(ConfigKeys.KEY_TRIGGER_HEAPDUMP)) {
            return new HeapDumpAction(elem);
        } else if (name.equals(ConfigKeys.KEY_START_RECORDING)) {
            return new StartRecordingAction(elem);
        } else if (name.equals(ConfigKeys.KEY_STOP_RECORDING)) {
            return new StopRecordingAction(elem);
        } else {
            return null;
        }
    }

    /**
     * Reads the file when a path is given, otherwise parses the inline text. It then returns the
     * triggers child of the session whose id attribute equals the session id in decimal, e.g. "3"
     * for session 3.
     */
    private static ConfigElement findSessionTriggers(int sessionID, String file, String content) throws IOException {
        ConfigElement config = new ConfigElement();
        if (file != null) {
            Reader reader = new BufferedReader(new FileReader(file));
            config.load(reader);
            reader.close();
        } else {
            config.loadString(content);
        }
        Vector elems = getChildElement(config, ConfigKeys.KEY_SESSIONS).getChildren();
        for (int i = 0; i < elems.size(); i++) {
            ConfigElement elem = (ConfigElement) elems.get(i);
            if (elem.getAttribute("id").equals(String.valueOf(sessionID))) {
                return getChildElement(elem, ConfigKeys.KEY_TRIGGERS);
            }
        }
        throw new IOException("Could not find session with id " + sessionID);
    }

    /**
     * Returns the first child with the given name and throws IOException instead of returning
     * null, so callers need no null checks.
     */
    public static ConfigElement getChildElement(ConfigElement elem, String name) throws IOException {
        Vector v = elem.getChildren();
        for (int i = 0; i < v.size(); i++) {
            ConfigElement child = (ConfigElement) v.get(i);
            if (child.getName().equals(name)) {
                return child;
            }
        }
        throw new IOException("Could not find element " + name + " in " + elem.getName());
    }

    /**
     * Multiplies in long arithmetic so large values do not overflow int: 2 with "h" gives
     * 7,200,000 ms, 5 with "m" gives 300,000 ms, and any other unit, "s" included, counts as
     * seconds.
     */
    public static long toMillis(int value, String unit) {
        if (unit.equals(ConfigKeys.KEY_HOURS)) {
            return value * 60L * 60L * 1000L;
        } else if (unit.equals(ConfigKeys.KEY_MINUTES)) {
            return value * 60L * 1000L;
        } else {
            return value * 1000L;
        }
    }

    /**
     * Runs the actions in order on the calling thread; the first exception stops the rest of the
     * list and is swallowed.
     */
    public static void runActions(List actions) {
        try {
            for (int i = 0; i < actions.size(); i++) {
                TriggerAction action = (TriggerAction) actions.get(i);
                action.execute();
            }
        } catch (Exception e) {
        }
    }

}
