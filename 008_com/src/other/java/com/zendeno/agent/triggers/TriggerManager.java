/*
 * Loads the agent's trigger configuration and turns it into live triggers. initialize waits for
 * the agent to report a session id, reads that session from the config file or from a default, and
 * builds a handle for each event under triggers and for each custom probe. Interception handlers
 * are staged in TriggerProbeRegistry and published together by commitPending at the end. The
 * handles are kept in a static list that setGroupEnabled uses. updateConfig clears probe ids, the
 * registry and the script class registry before it reloads. Helpers run action lists, convert time
 * units and create script instances.
 */
package com.zendeno.agent.triggers;

import com.zendeno.agent.Agent;
import com.zendeno.agent.probe.AnnotationHandler;
import com.zendeno.agent.probe.CustomProbeConfig;
import com.zendeno.agent.probe.ProbeInterceptorContext;
import com.zendeno.agent.triggers.actions.AddBookmarkAction;
import com.zendeno.agent.triggers.actions.ConfigNode;
import com.zendeno.agent.triggers.actions.HprofDumper;
import com.zendeno.agent.triggers.actions.InvokeInterceptorAction;
import com.zendeno.agent.triggers.actions.PrintMessageAction;
import com.zendeno.agent.triggers.actions.RunScriptAction;
import com.zendeno.agent.triggers.actions.SaveSnapshotAction;
import com.zendeno.agent.triggers.actions.ScriptTrigger;
import com.zendeno.agent.triggers.actions.SleepAction;
import com.zendeno.agent.triggers.actions.StackTraceTrigger;
import com.zendeno.agent.triggers.actions.StartCallTracerAction;
import com.zendeno.agent.triggers.actions.StartMonitorRecordingAction;
import com.zendeno.agent.triggers.actions.StartProbeRecordingAction;
import com.zendeno.agent.triggers.actions.StartProbeTrackingAction;
import com.zendeno.agent.triggers.actions.StartRecordingAction;
import com.zendeno.agent.triggers.actions.StopCallTracerAction;
import com.zendeno.agent.triggers.actions.StopMonitorRecordingAction;
import com.zendeno.agent.triggers.actions.StopProbeRecordingAction;
import com.zendeno.agent.triggers.actions.StopProbeTrackingAction;
import com.zendeno.agent.triggers.actions.StopRecordingAction;
import com.zendeno.agent.triggers.actions.ThreadStatusAction;
import com.zendeno.agent.triggers.actions.TriggerHeapdumpAction;
import com.zendeno.agent.triggers.actions.TriggerThreadDumpAction;
import com.zendeno.agent.triggers.actions.WaitForFinishAction;
import com.zendeno.agent.triggers.config.Settings;
import com.zendeno.agent.util.ClassLoadRegistry;
import com.zendeno.agent.util.FileUtil;
import com.zendeno.agent.util.Script;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class TriggerManager {
    /**
     * Makes initializeInt read the config at most once, until updateConfig clears the flag.
     */
    private static boolean initialized = false;
    private static List triggers;
    private static Settings sessionElement;
    /**
     * Master switch that each TriggerInterceptor callback checks in addition to the trigger's own
     * flag.
     */
    public static boolean globalEnabled = true;
    private static ClassLoadRegistry classLoadManager = new ClassLoadRegistry();

    /**
     * The order matters: handlers staged from the old config are discarded before initializeInt
     * rebuilds them. Both methods are static synchronized, so this runs under the same lock as
     * initializeInt.
     */
    public static synchronized Settings updateConfig() {
        initialized = false;
        Agent.resetProbeIds();
        TriggerProbeRegistry.getInstance().reset();
        classLoadManager = new ClassLoadRegistry();
        return initializeInt();
    }

    /**
     * After the first successful run this returns the cached session element.
     */
    public static Settings initialize() {
        return initializeInt();
    }

    private static synchronized Settings initializeInt() {
        if (!initialized) {
            // The flag is set before reading, so a failed read is not retried. If readConfig
            // returns null, sessionElement becomes null; if it throws, sessionElement keeps its
            // previous value.
            initialized = true;

            triggers = new ArrayList();

            // Agent.getConfig fills slot 0 with the config file path as bytes, or null, and slot 1
            // with the session text that loadDefault receives.
            Object[] returnValues = new Object[2];
            int sessionId = 0;
            // Polls every 50 ms until the agent returns a non-zero session id. Interrupts are
            // swallowed, so the wait goes on.
            while (sessionId == 0) {
                sessionId = Agent.getConfig(returnValues);
                if (sessionId == 0) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException ex) {
                    }
                }
            }
            Agent.getScriptDir();
            try {
                String usedConfigFile = returnValues[0] != null ? new String((byte[])returnValues[0]) : null;
                sessionElement = readConfig(sessionId, usedConfigFile, (String)returnValues[1]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sessionElement;
    }

    /**
     * Applies the flag to every handle whose group id matches, and throws only when no handle
     * matched.
     */
    public static void setGroupEnabled(boolean enabled, String groupId) {
        boolean found = false;
        Iterator it = triggers.iterator();
        while (it.hasNext()) {
            TriggerHandle t = (TriggerHandle)it.next();
            if (t.getGroupId().equals(groupId)) {
                t.setEnabled(enabled);
                found = true;
            }
        }
        if (!found) {
            throw new IllegalArgumentException("No trigger with group ID " + groupId + " was found.");
        }
    }

    /**
     * Returns null and registers nothing when the session or its triggers child cannot be found.
     * An IOException from readEvents propagates instead, and commitPending is then skipped.
     */
    private static Settings readConfig(int sessionId, String configFile, String session) throws IOException {
        Settings sessionElement;
        Settings triggersE;
        Settings customProbesE;
        try {
            sessionElement = getSessionElement(sessionId, configFile, session);
            triggersE = FileUtil.getChild(sessionElement, "triggers");
            customProbesE = FileUtil.getOptionalChild(sessionElement, "customProbes", false);
        } catch (IOException ex) {
            System.err.println("ZendeNo> Warning: " + ex.getMessage());
            System.err.println("ZendeNo> Please open and save the config file with ZendeNo's UI");
            return null;
        }
        TriggerLog.logSettings(triggersE);

        Vector eventElements = triggersE.getChildren();
        readEvents(eventElements);
        if (customProbesE != null) {
            Vector probeElements = customProbesE.getChildren();
            readCustomProbes(probeElements);
        }
        // Publishes all handlers staged during this read in one step; until then interception
        // keeps using the previous map.
        TriggerProbeRegistry.getInstance().commitPending();
        AnnotationHandler.getJavaCollector().interceptorMapComplete = true;
        return sessionElement;
    }

    /**
     * A probe whose configuration throws IOException is printed and skipped, and the remaining
     * probes are still read.
     */
    private static void readCustomProbes(Vector probeElements) throws IOException {
        for (int i = 0; i < probeElements.size(); i++) {
            Settings probeE = (Settings)probeElements.get(i);
            try {
                CustomProbeConfig config = new CustomProbeConfig(probeE);
                ProbeInterceptorContext probe = new ProbeInterceptorContext(config);
                Agent.registerTriggerProbe(probe);
                TriggerHandle handle = TriggerProbeRegistry.getInstance().registerProbeTrigger(config.getProbeMethods(), config.isIgnoreRecursiveCalls(), probe);
                triggers.add(handle);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The event type chooses the handle class. oom events get no actions, although their actions
     * are still parsed. Any other type goes to GenericTriggerFactory, and a null result is
     * reported as unknown and left out of the list.
     */
    private static void readEvents(Vector eventElements) throws IOException {
        for (int i = 0; i < eventElements.size(); i++) {
            Settings eventE = (Settings)eventElements.get(i);

            Settings actionsE = FileUtil.getChild(eventE, "actions");
            Vector actionElements = actionsE.getChildren();

            List actions = readActions(actionElements);

            String type = eventE.getType();
            TriggerHandle handle;
            if (type.equals("methodInvocation")) {
                handle = TriggerProbeRegistry.getInstance().registerMethodTrigger(eventE, actions);
            } else if (type.equals("timer")) {
                handle = new TimerTrigger(eventE, actions);
            } else if (type.equals("oom")) {
                handle = new OomTrigger(eventE);
            } else if (type.equals("jvmStart")) {
                handle = new JvmStartTrigger(eventE, actions);
            } else if (type.equals("jvmStop")) {
                handle = new JvmStopTrigger(eventE, actions);
            } else {
                handle = GenericTriggerFactory.create(eventE, actions);
            }
            if (handle == null) {
                System.err.println("ZendeNo> unknown trigger event " + type);
            } else {
                triggers.add(handle);
            }
        }
    }

    /**
     * Example: [print, sleep, stackTrace, waitForFinish, print2] gives [print, sleep,
     * waitForFinish, print2], with stackTrace nested under sleep if it is not standalone. The
     * reset on WaitForFinishAction keeps that marker, and the actions after it, out of an earlier
     * sleep, so TriggerInterceptor can still see it at top level.
     */
    private static List readActions(Vector actionElements) {
        List actions = new ArrayList();
        SleepAction lastSleepNode = null;
        for (int j = 0; j < actionElements.size(); j++) {
            Settings actionE = (Settings)actionElements.get(j);
            ConfigNode a = readAction(actionE);
            if (a != null) {
                if (a instanceof WaitForFinishAction) {
                    lastSleepNode = null;
                }
                if (lastSleepNode != null && !a.isStandalone()) {
                    lastSleepNode.addChild(a);
                } else {
                    actions.add(a);
                }

                // Non-standalone actions are attached to the most recent preceding sleep action.
                if (a instanceof SleepAction) {
                    lastSleepNode = (SleepAction)a;
                }
            }
        }
        return actions;
    }

    /**
     * Maps a config type name to its action. An unrecognised type returns null, and readActions
     * drops it without a message.
     */
    private static ConfigNode readAction(Settings actionE) {
        String type = actionE.getType();
        if (type.equals("invokeInterceptor")) {
            return new InvokeInterceptorAction(actionE);
        } else if (type.equals("printMessage")) {
            return new PrintMessageAction(actionE);
        } else if (type.equals("printMethodInvocation")) {
            return new StackTraceTrigger(actionE);
        } else if (type.equals("runScript")) {
            return new RunScriptAction(actionE);
        } else if (type.equals("runInterceptorScript")) {
            return new ScriptTrigger(actionE);
        } else if (type.equals("sleep")) {
            return new SleepAction(actionE);
        } else if (type.equals("waitForFinish")) {
            return new WaitForFinishAction();
        } else if (type.equals("overrideThreadStatus")) {
            return new ThreadStatusAction(actionE);
        } else if (type.equals("addBookmark")) {
            return new AddBookmarkAction(actionE);
        } else if (type.equals("hprofHeapdump")) {
            return new HprofDumper(actionE);
        } else if (type.equals("saveSnapshot")) {
            return new SaveSnapshotAction(actionE);
        } else if (type.equals("triggerHeapdump")) {
            return new TriggerHeapdumpAction(actionE);
        } else if (type.equals("triggerThreadDump")) {
            return new TriggerThreadDumpAction();
        } else if (type.equals("startRecording")) {
            return new StartRecordingAction(actionE);
        } else if (type.equals("stopRecording")) {
            return new StopRecordingAction(actionE);
        } else if (type.equals("startCallTracer")) {
            return new StartCallTracerAction(actionE);
        } else if (type.equals("stopCallTracer")) {
            return new StopCallTracerAction();
        } else if (type.equals("startMonitorRecording")) {
            return new StartMonitorRecordingAction(actionE);
        } else if (type.equals("stopMonitorRecording")) {
            return new StopMonitorRecordingAction();
        } else if (type.equals("startProbeRecording")) {
            return new StartProbeRecordingAction(actionE);
        } else if (type.equals("stopProbeRecording")) {
            return new StopProbeRecordingAction(actionE);
        } else if (type.equals("startProbeTracking")) {
            return new StartProbeTrackingAction(actionE);
        } else if (type.equals("stopProbeTracking")) {
            return new StopProbeTrackingAction(actionE);
        }

        return null;
    }

    /**
     * Uses the built-in default for this session when no file is given or the file cannot be read.
     * A session matches when its id attribute equals the decimal text of sessionId, so 42 matches
     * "42". When no session matches, the IOException becomes a warning in readConfig.
     */
    private static Settings getSessionElement(int sessionId, String configFile, String session) throws IOException {
        Settings root = new Settings();
        if (configFile != null) {
            try {
                Reader in = new BufferedReader(new FileReader(configFile));
                root.load(in);
                in.close();
            } catch (IOException ex) {
                ex.printStackTrace();
                root.loadDefault(session);
            }
        } else {
            root.loadDefault(session);
        }
        Settings sessionsE = FileUtil.getChild(root, "sessions");
        Vector sessionElements = sessionsE.getChildren();
        for (int i = 0; i < sessionElements.size(); i++) {
            Settings sessionE = (Settings)sessionElements.get(i);
            if (sessionE.getAttribute("id").equals(String.valueOf(sessionId))) {
                return sessionE;
            }
        }
        throw new IOException("Could not find session with id " + sessionId);
    }

    /**
     * h means hours, m means minutes, and any other unit is taken as seconds. The long literals
     * keep the product in long arithmetic: 1000 h is 3,600,000,000 ms, which is beyond int range.
     * Example: (2, "m") returns 120000.
     */
    public static long getTimeMillis(int value, String unit) {
        if (unit.equals("h")) {
            return value * 60l * 60 * 1000;
        } else if (unit.equals("m")) {
            return value * 60l * 1000;
        }
        return value * 1000l;
    }

    /**
     * The first action that throws ends the loop, so the actions after it are skipped.
     */
    public static void executeActions(List actions) {
        try {
            for (int i = 0; i < actions.size(); i++) {
                ConfigNode action = (ConfigNode)actions.get(i);
                action.execute();
            }
        } catch (Throwable ex) {
            // failures of trigger actions are ignored
        }
    }

    /**
     * Creates a new agent script instance.
     */
    public static synchronized Script getAgentScript(String scriptName, ClassLoader loader) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        // updateConfig replaces classLoadManager, so scripts resolved after a reload come from the
        // new registry. newInstance needs an accessible no-argument constructor.
        Class scriptClass = classLoadManager.findScriptClass(scriptName, loader);
        return (Script)scriptClass.newInstance();
    }
}
