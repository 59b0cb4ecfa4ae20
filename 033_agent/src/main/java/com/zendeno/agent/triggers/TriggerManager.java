/*
 * Builds and keeps the agent's triggers from the session configuration, and runs their actions
 * when they fire. Initialization waits until the agent reports a session ID, loads the config from
 * a file or a string, and finds the session with that ID. It then turns each event element into a
 * trigger with its action list, adds custom probes, and commits the method triggers pending in the
 * shared registry. The trigger list and script class loaders are static state shared by all
 * callers, and updateConfig clears them before reading again. Triggers and actions call back into
 * getTimeMillis, executeActions and getAgentScript.
 */
package com.zendeno.agent.triggers;

import com.zendeno.agent.Agent;
import com.zendeno.agent.probe.AnnotationHandler;
import com.zendeno.agent.probe.ProbeInterceptorContext;
import com.zendeno.agent.probe.TelemetryInterceptorProbe;
import com.zendeno.agent.triggers.TriggerConfig.ConfigElement;
import com.zendeno.agent.triggers.actions.Action;
import com.zendeno.agent.triggers.actions.AddBookmarkAction;
import com.zendeno.agent.triggers.actions.DelayedTrigger;
import com.zendeno.agent.triggers.actions.HprofHeapdumpAction;
import com.zendeno.agent.triggers.actions.PrintMessageAction;
import com.zendeno.agent.triggers.actions.PrintMethodInvocationAction;
import com.zendeno.agent.triggers.actions.ProbeRecordingTrigger;
import com.zendeno.agent.triggers.actions.ProbeTrigger;
import com.zendeno.agent.triggers.actions.RunScriptAction;
import com.zendeno.agent.triggers.actions.SaveSnapshotAction;
import com.zendeno.agent.triggers.actions.ScriptTrigger;
import com.zendeno.agent.triggers.actions.SetThreadStatusTrigger;
import com.zendeno.agent.triggers.actions.StartCallTracerAction;
import com.zendeno.agent.triggers.actions.StartMonitorRecordingAction;
import com.zendeno.agent.triggers.actions.StartProbeTrackingAction;
import com.zendeno.agent.triggers.actions.StartRecordingAction;
import com.zendeno.agent.triggers.actions.StopCallTracerAction;
import com.zendeno.agent.triggers.actions.StopMonitorRecordingAction;
import com.zendeno.agent.triggers.actions.StopProbeRecordingAction;
import com.zendeno.agent.triggers.actions.StopProbeTrackingAction;
import com.zendeno.agent.triggers.actions.StopRecordingTrigger;
import com.zendeno.agent.triggers.actions.TriggerHeapDumpAction;
import com.zendeno.agent.triggers.actions.TriggerThreadDumpAction;
import com.zendeno.agent.triggers.actions.WaitForFinishAction;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.ConfigUtil;
import com.zendeno.agent.util.Script;
import com.zendeno.agent.util.ScriptClassLoaderRegistry;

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
     * The interceptor through which method triggers fire.
     */
    public static final MethodTriggerRegistry INTERCEPTOR = MethodTriggerRegistry.getInstance();

    /**
     * Guards initializeInt so that the session is read only once until updateConfig clears the
     * flag.
     */
    private static boolean initialized = false;

    /**
     * Every trigger built from the current session; setGroupEnabled searches it by group ID.
     */
    private static List triggers;

    public static boolean globalEnabled = true;

    /**
     * The session element returned by the last read, handed back again by later initialize calls.
     */
    private static ConfigElement sessionElement;

    /**
     * Loads script classes for getAgentScript; updateConfig replaces it, so scripts are loaded
     * anew for the next session.
     */
    private static ScriptClassLoaderRegistry classLoadManager = new ScriptClassLoaderRegistry();

    /**
     * Clears probe IDs, method triggers and script loaders first, so the reread session starts
     * with none of the old ones, then reads the configuration again.
     */
    public synchronized static ConfigElement updateConfig() {
        initialized = false;

        Agent.resetProbeIds();

        MethodTriggerRegistry.getInstance().reset();

        classLoadManager = new ScriptClassLoaderRegistry();

        return initializeInt();
    }

    /**
     * Unsynchronized entry point; the locking happens in initializeInt, so concurrent callers
     * still read the session only once.
     */
    public static ConfigElement initialize() {
        return initializeInt();
    }

    private synchronized static ConfigElement initializeInt() {
        if (initialized)
            return sessionElement;

        initialized = true;
        // The list is replaced before reading, so triggers from an earlier read are dropped.
        triggers = new ArrayList();

        // Agent.getConfig fills info: element 0 holds the config file name as bytes or null,
        // element 1 holds the config string; the returned session ID is 0 until the session is
        // known.
        Object info[] = new Object[2];
        int sessionID = 0;
        // Polls every 50 ms until a session ID arrives, blocking the caller and holding the class
        // lock meanwhile.
        while (sessionID == 0) {
            sessionID = Agent.getConfig(info);
            if (sessionID == 0) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
            }
        }

        Agent.getScriptDir();

        try {
            // The file name bytes are decoded with the platform's default charset.
            sessionElement = readConfig(sessionID, info[0] == null ? null : new String((byte [])info[0]), (String)info[1]);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sessionElement;
    }

    /**
     * Reads the triggers of a session's triggers element as the session loader hands it over and
     * makes its method triggers the active ones. The trigger list is replaced; a null element
     * leaves it empty. JVM start triggers are built whether or not the JVM is starting up.
     */
    public static synchronized void readTriggers(XMLElement triggersElement, boolean activeAtStartup) throws IOException {
        // Replacing the list here means a null element leaves the session with no triggers.
        triggers = new ArrayList();
        if (triggersElement != null) {
            ConfigElement eventElement = new ConfigElement();
            eventElement.loadString(triggersElement.toString());
            TriggerLog.configure(eventElement);
            readEvents(eventElement.getChildren());
            // Method triggers registered while reading events only take effect on commit.
            INTERCEPTOR.commitPending();
        }
    }

    /**
     * Drops the method triggers and the trigger list before a session is read again.
     */
    public static synchronized void reset() {
        INTERCEPTOR.reset();
        triggers = new ArrayList();
    }

    /**
     * Enables or disables every trigger whose group ID matches; several triggers can share a
     * group. If none matches, the method throws IllegalArgumentException only after checking the
     * whole list.
     */
    public static void setGroupEnabled(boolean enabled, String groupID) {
        boolean idExists = false;
        for (Iterator it = triggers.iterator(); it.hasNext();) {
            TriggerBase t = (TriggerBase)it.next();
            if (t.getGroupId().equals(groupID)) {
                t.setEnabled(enabled);
                idExists = true;
            }
        }

        if (!idExists)
            throw new IllegalArgumentException("No trigger with group ID " + groupID + " was found.");
    }

    /**
     * Returns null after printing a warning when the session or its triggers element can't be
     * read; no triggers are built in that case.
     */
    private static ConfigElement readConfig(int sessionID, String filename, String configString) throws IOException {
        ConfigElement sessionElement = null;
        ConfigElement eventElement;
        ConfigElement customProbesElement;
        try {
            sessionElement = getSessionElement(sessionID, filename, configString);
            eventElement = ConfigUtil.requireElement(sessionElement, "triggers");
            // Custom probes are optional, unlike the triggers element.
            customProbesElement = ConfigUtil.findElement(sessionElement, "customProbes", false);
        } catch (IOException e) {
            System.err.println("ZendeNo> Warning: " + e.getMessage());
            System.err.println("ZendeNo> Please open and save the config file with ZendeNo's UI");
            return null;
        }

        TriggerLog.configure(eventElement);

        readEvents(eventElement.getChildren());

        if (customProbesElement != null) {
            readCustomProbes(customProbesElement.getChildren());
        }

        // Commits only after both events and custom probes are read, so the method triggers of
        // both become active together.
        MethodTriggerRegistry.getInstance().commitPending();

        AnnotationHandler.getJavaCollector().interceptorMapComplete = true;

        return sessionElement;
    }

    /**
     * Each custom probe is registered with the agent and with the method trigger registry. The
     * trigger the registry returns joins the trigger list. An IOException for one probe is printed
     * and skips only that probe.
     */
    private static void readCustomProbes(Vector customProbes) throws IOException {
        for (int i = 0; i < customProbes.size(); i++) {
            ConfigElement ce = (ConfigElement)customProbes.get(i);
            try {
                TelemetryInterceptorProbe p = new TelemetryInterceptorProbe(ce);
                ProbeInterceptorContext pc = new ProbeInterceptorContext(p);
                Agent.registerTriggerProbe(pc);
                TriggerBase t = MethodTriggerRegistry.getInstance().registerProbe(p.getMethodKeys(), p.isIgnoringRecursiveCalls(), pc);
                triggers.add(t);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Picks the trigger class by event type. Any type not matched by name goes to the threshold
     * trigger factory, and a null from it means the type is unknown: a message is printed and
     * nothing is added. The actions are read before the trigger is built, so a timer or JVM start
     * trigger can fire them at once.
     */
    private static void readEvents(Vector events) throws IOException {
        for (int i = 0; i < events.size(); i++) {
            ConfigElement eventElement = (ConfigElement)events.get(i);

            ConfigElement actionsElement = ConfigUtil.requireElement(eventElement, "actions");
            List actionList = readActions(actionsElement.getChildren());

            String eventType = eventElement.getType();
            TriggerBase trigger;
            if (eventType.equals("methodInvocation")) {
                trigger = MethodTriggerRegistry.getInstance().registerMethodTrigger(eventElement, actionList);
            }
            else if (eventType.equals("timer")) {
                trigger = new TimerTrigger(eventElement, actionList);
            }
            else if (eventType.equals("oom")) {
                trigger = new OutOfMemoryTrigger(eventElement);
            }
            else if (eventType.equals("jvmStart")) {
                trigger = new JvmStartTrigger(eventElement, actionList);
            }
            else if (eventType.equals("jvmStop")) {
                trigger = new ShutdownTrigger(eventElement, actionList);
            }
            else {
                trigger = ThresholdTriggerManager.createThresholdTrigger(eventElement, actionList);
            }

            if (trigger == null)
                System.err.println("ZendeNo> unknown trigger event " + eventType);
            else
                triggers.add(trigger);
        }
    }

    /**
     * Groups actions behind sleep actions. After a DelayedTrigger, each later non-delayable action
     * goes into that DelayedTrigger instead of the returned list, until a waitForFinish action
     * ends the grouping. For example, sleep, printMessage, waitForFinish, printMessage gives a
     * list of three: the sleep holding the first message, then waitForFinish, then the second
     * message. Action types that readAction doesn't know are dropped silently.
     */
    private static List readActions(Vector actionElements) {
        List actions = new ArrayList();
        DelayedTrigger lastDelayedTrigger = null;

        for (int j = 0; j < actionElements.size(); j++) {
            ConfigElement actionElement = (ConfigElement)actionElements.get(j);
            Action action = readAction(actionElement);
            if (action == null)
                continue;

            if (action instanceof WaitForFinishAction)
                lastDelayedTrigger = null;

            if (lastDelayedTrigger != null && !action.isDelayable())
                lastDelayedTrigger.addAction(action);
            else
                actions.add(action);

            if (action instanceof DelayedTrigger) {
                lastDelayedTrigger = (DelayedTrigger)action;
            }
        }
        return actions;
    }

    /**
     * Maps the element type to an action instance, or null for an unrecognized type; readActions
     * skips nulls.
     */
    private static Action readAction(ConfigElement actionElement) {
        Action action;
        String actionType = actionElement.getType();
        if (actionType.equals("invokeInterceptor")) {
            action = new ProbeTrigger(actionElement);
        }
        else if (actionType.equals("printMessage")) {
            action = new PrintMessageAction(actionElement);
        }
        else if (actionType.equals("printMethodInvocation")) {
            action = new PrintMethodInvocationAction(actionElement);
        }
        else if (actionType.equals("runScript")) {
            action = new RunScriptAction(actionElement);
        }
        else if (actionType.equals("runInterceptorScript")) {
            action = new ScriptTrigger(actionElement);
        }
        else if (actionType.equals("sleep")) {
            action = new DelayedTrigger(actionElement);
        }
        else if (actionType.equals("waitForFinish")) {
            action = new WaitForFinishAction();
        }
        else if (actionType.equals("overrideThreadStatus")) {
            action = new SetThreadStatusTrigger(actionElement);
        }
        else if (actionType.equals("addBookmark")) {
            action = new AddBookmarkAction(actionElement);
        }
        else if (actionType.equals("hprofHeapdump")) {
            action = new HprofHeapdumpAction(actionElement);
        }
        else if (actionType.equals("saveSnapshot")) {
            action = new SaveSnapshotAction(actionElement);
        }
        else if (actionType.equals("triggerHeapdump")) {
            action = new TriggerHeapDumpAction(actionElement);
        }
        else if (actionType.equals("triggerThreadDump")) {
            action = new TriggerThreadDumpAction();
        }
        else if (actionType.equals("startRecording")) {
            action = new StartRecordingAction(actionElement);
        }
        else if (actionType.equals("stopRecording")) {
            action = new StopRecordingTrigger(actionElement);
        }
        else if (actionType.equals("startCallTracer")) {
            action = new StartCallTracerAction(actionElement);
        }
        else if (actionType.equals("stopCallTracer")) {
            action = new StopCallTracerAction();
        }
        else if (actionType.equals("startMonitorRecording")) {
            action = new StartMonitorRecordingAction(actionElement);
        }
        else if (actionType.equals("stopMonitorRecording")) {
            action = new StopMonitorRecordingAction();
        }
        else if (actionType.equals("startProbeRecording")) {
            action = new ProbeRecordingTrigger(actionElement);
        }
        else if (actionType.equals("stopProbeRecording")) {
            action = new StopProbeRecordingAction(actionElement);
        }
        else if (actionType.equals("startProbeTracking")) {
            action = new StartProbeTrackingAction(actionElement);
        }
        else if (actionType.equals("stopProbeTracking")) {
            action = new StopProbeTrackingAction(actionElement);
        }
        else {
            action = null;
        }
        return action;
    }

    /**
     * A readable file takes precedence over the config string; if reading the file fails, the
     * error is printed and the string is loaded instead. The session matches when its id attribute
     * equals the decimal form of sessionID, for example "7" for 7. An IOException is thrown if
     * none matches.
     */
    private static ConfigElement getSessionElement(int sessionID, String filename, String configString) throws IOException {
        ConfigElement root = new ConfigElement();
        if (filename != null) {
            try {
                Reader fIn = new BufferedReader(new FileReader(filename));
                root.load(fIn);
                fIn.close();
            } catch (IOException e) {
                e.printStackTrace();
                root.loadString(configString);
            }
        }
        else {
            root.loadString(configString);
        }

        ConfigElement sessionsElement = ConfigUtil.requireElement(root, "sessions");
        Vector sessions = sessionsElement.getChildren();
        for (int i = 0; i < sessions.size(); i++) {
            ConfigElement session = (ConfigElement)sessions.get(i);
            String sessionIDString = session.getAttribute("id");
            if (sessionIDString.equals(String.valueOf(sessionID)))
                return session;
        }
        throw new IOException("Could not find session with id " + sessionID);
    }

    /**
     * Casting to long before multiplying keeps large values from overflowing int: 2 "h" gives
     * 7200000 ms. Any unit other than "h" or "m" counts as seconds.
     */
    public static long getTimeMillis(int interval, String unit) {
        if (unit.equals("h"))
            return (long)interval * 60 * 60 * 1000;
        else if (unit.equals("m"))
            return (long)interval * 60 * 1000;
        else
            return (long)interval * 1000;
    }

    /**
     * Fires the actions in list order. A Throwable from one action is swallowed and skips the rest
     * of the list, so the caller's thread, such as a timer thread, keeps running.
     */
    public static void executeActions(List actions) {
        try {
            for (int i = 0; i < actions.size(); i++) {
                ((Action)actions.get(i)).fire();
            }
        } catch (Throwable t) {
        	// ignore
        }
    }

    /**
     * Synchronized because updateConfig replaces classLoadManager. Each call returns a new Script
     * instance made through the class's no-argument constructor.
     */
    public synchronized static Script getAgentScript(String className, ClassLoader scriptParent)
        throws ClassNotFoundException, IllegalAccessException, InstantiationException {

        Class clazz = classLoadManager.loadScriptClass(className, scriptParent);
        return (Script)clazz.newInstance();
    }

}
