/*
 * Loads the trigger configuration for the agent's session and turns each configured event into a
 * runtime trigger. initializeInt waits until the agent reports a session ID, then reads the config
 * from a file or an XML string. readConfig builds triggers from the triggers element, builds
 * custom probes from the optional customProbes element, and then publishes the method chains in
 * TriggerInterceptor. updateConfig resets the dependent registries and loads again. All state is
 * static, and loading, reloading and script class loading share the class lock.
 */
package com.zendeno.agent.triggers;

import com.zendeno.agent.Agent;
import com.zendeno.agent.probe.CustomProbeConfig;
import com.zendeno.agent.probe.InstrumentationTargetFactory;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.intercept.InterceptorContextImpl;
import com.zendeno.agent.triggers.actions.ImmediateAction;
import com.zendeno.agent.triggers.actions.TriggerAction;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.AgentConfig;
import com.zendeno.agent.util.ClassLoaderCache;
import com.zendeno.agent.util.Script;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Parses the trigger configuration of the session passed to the agent
 * and registers the triggers.
 */
public class TriggerManager
{
    /**
     * Set before loading starts, so a failed load is not retried until updateConfig clears it.
     */
    private static boolean initialized;
    /**
     * Created in initializeInt; setGroupEnabled needs it to be non-null.
     */
    private static List triggers;
    /**
     * Read on every chain callback; while false, no actions or delegates run.
     */
    public static boolean globalEnabled;
    private static XMLElement sessionElement;
    /**
     * Replaced on each reload, so classes loaded for scripts before that are not reused.
     */
    private static ClassLoaderCache classLoadManager;

    static {
        initialized = false;
        globalEnabled = true;
        classLoadManager = new ClassLoaderCache();
    }

    /**
     * Resets run under the class lock before reloading, so the interceptor maps, threshold lists
     * and instrumentation targets are empty when readConfig fills them again.
     */
    public static synchronized XMLElement updateConfig() {
        initialized = false;
        InstrumentationTargetFactory.reset();
        TriggerInterceptor.getInstance().reset();
        ThresholdManager.clearTriggers();
        classLoadManager = new ClassLoaderCache();
        return initializeInt();
    }

    /**
     * After the first call this returns the cached session element, since initializeInt is
     * synchronized and guarded by the initialized flag.
     */
    public static XMLElement initialize() { return initializeInt(); }

    private static synchronized XMLElement initializeInt() {
        if (!initialized) {
            initialized = true;
            triggers = new ArrayList();
            // Agent.getConfig fills slot 0 with the config file name as bytes, or null, and slot 1
            // with the config XML.
            Object[] configData = new Object[2];
            int sessionId = 0;
            // Polls every 50 ms until the agent reports a non-zero session ID; an interrupt does
            // not end the wait.
            while (sessionId == 0) {
                sessionId = Agent.getConfig(configData);
                if (sessionId == 0) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException ex) { }
                }
            }
            
            Agent.getScriptDir();
            try {
                // The file name bytes are decoded with the platform default charset; if readConfig
                // throws, the stack trace is printed and sessionElement keeps its previous value.
                sessionElement = readConfig(sessionId, configData[0] == null ? 
                        null : new String((byte []) configData[0]), 
                    (String)configData[1]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sessionElement;
    }

    /**
     * Applies the flag to every trigger in the group, not just the first, and throws if the group
     * has none.
     */
    public static void setGroupEnabled(boolean enabled, String groupId) {
        boolean found = false;
        Iterator iter = triggers.iterator();
        while (iter.hasNext()) {
            RuntimeTrigger trigger = (RuntimeTrigger)iter.next();
            if (trigger.getGroupId().equals(groupId)) {
                trigger.setEnabled(enabled);
                found = true;
            }
        }
        if (!found) {
            throw new IllegalArgumentException(
             "No trigger with group ID " + groupId + " was found.");
        }
    }

    private static XMLElement readConfig(int sessionId, String configFile, 
            String configXml) throws IOException {
        final XMLElement sessionEl;
        XMLElement triggerEl;
        XMLElement customProbeEl;
        try {
            sessionEl = getSessionElement(sessionId, configFile, configXml);
            triggerEl = AgentConfig.getChildElement(sessionEl, "triggers");
            // The customProbes lookup may yield null, in which case no custom probes are read.
            customProbeEl = AgentConfig.getChildElement(sessionEl, "customProbes", 
                false);
        } catch (IOException e) {
            System.err.println("ZendeNo> Warning: " + e.getMessage());
            System.err.println("ZendeNo> Please open and save the config file with ZendeNo's UI");
            // A missing file element or unmatched session yields null after a warning, and no
            // triggers are created.
            return null;
        }
        TriggerLog.init(triggerEl);
        readEvents(triggerEl.getChildren());
        if (customProbeEl != null) {
            readCustomProbes(customProbeEl.getChildren());
        }
        
        // Runs only after both events and custom probes are read, so all method chains of this
        // configuration are published together.
        TriggerInterceptor.getInstance().finishTriggerCreation();
        ProbeHandler.getJavaCollector().interceptorMapComplete = true;
        return sessionEl;
    }

    private static void readCustomProbes(Vector customProbeElements) throws IOException {
        for (int j = 0; j < customProbeElements.size(); j++) {
            XMLElement cpEl = (XMLElement)customProbeElements.get(j);
            try {
                CustomProbeConfig cpConfig = new CustomProbeConfig(cpEl);
                InterceptorContextImpl interceptorContextImpl = 
                    InstrumentationTargetFactory.createTarget(cpConfig);
                // A probe whose target cannot be created is skipped, and an IOException from one
                // probe is printed while the loop continues with the next.
                if (interceptorContextImpl != null) {
                    RuntimeTrigger trigger = TriggerInterceptor.getInstance().
                        createTrigger(cpConfig.getMethods(), 
                            cpConfig.isExcludeRecursiveInvocations(), 
                            interceptorContextImpl);
                    triggers.add(trigger);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** 
     * Reads all the configured events from the config file.
     */
    private static void readEvents(Vector eventElements) throws IOException {
        for (int eventIdx = 0; eventIdx < eventElements.size(); eventIdx++) {
            XMLElement eventEl = (XMLElement)eventElements.get(eventIdx);
            String name = eventEl.getName();
            RuntimeTrigger trigger;
            // Names not matched here fall through to ThresholdManager, which returns null for
            // anything that is not a threshold element.
            if (name.equals("methodInvocation")) {
                trigger = TriggerInterceptor.getInstance().createTrigger(eventEl);
            } else if (name.equals("timer")) {
                trigger = new TimerTrigger(eventEl);
            } else if (name.equals("oom")) {
                trigger = new OOMTrigger(eventEl);
            } else if (name.equals("jvmStart")) {
                trigger = new JvmStartTrigger(eventEl);
            } else if (name.equals("jvmStop")) {
                trigger = new JvmStopTrigger(eventEl);
            } else {
                trigger = ThresholdManager.createTrigger(eventEl);
            }
            if (trigger == null) {
                System.err.println("ZendeNo> unknown trigger event " + name);
            } else {
                triggers.add(trigger);
            }
        }
    }
    
    /**
     * Returns the session element for the given ID.
     */
    private static XMLElement getSessionElement(int id, String fileName, 
            String sessionString) throws IOException {
        XMLElement sessionsParent = new XMLElement();
        // The config file takes precedence; if it cannot be read, the XML string is parsed
        // instead.
        if (fileName != null) {
            try {
               Reader reader = new BufferedReader(new FileReader(fileName));
                sessionsParent.parseFromReader(reader);
                reader.close();
            } catch (IOException ex) {
                ex.printStackTrace();
                sessionsParent.parseString(sessionString);
            }
        } else {
            sessionsParent.parseString(sessionString);
        }
        Vector sessions = AgentConfig.getChildElement(sessionsParent, "sessions").getChildren();
        for (int i = 0; i < sessions.size(); i++) {
            XMLElement session = (XMLElement)sessions.get(i);
            // Session IDs match by exact text, so ID 3 matches id="3" but not "03".
            if (session.getAttribute("id").equals(String.valueOf(id))) {
                return session;
            }
        }
        throw new IOException("Could not find session with id " + id);
    }

    /**
     * Maps the <code>value</code> according to the <code>unit</code> to a time in ms.
     */
    public static long getTimeMillis(int value, String unit) {
        // Any unit other than h or m counts as seconds, e.g. (2, "m") gives 120000; (1000, "h")
        // gives 3600000000, which fits because the int value is multiplied by a long constant.
        if (unit.equals("h")) {
            return value * 60L * 60L * 1000L;
        } else if (unit.equals("m")) {
            return value * 60L * 1000L;
        } else {
            return value * 1000L;
        }
    }

    /**
     * Executes the list of actions.
     */
    public static void executeActions(List actions, boolean onVMExit) {
        try {
            for (int i = 0; i < actions.size(); i++) {
                TriggerAction action = (TriggerAction)actions.get(i);
                // At VM exit, actions that support it run through executeImmediate instead of
                // execute; a throwable from any action stops the rest of the list and is
                // discarded.
                if (onVMExit && action instanceof ImmediateAction) {
                    ((ImmediateAction)action).executeImmediate();
                } else {
                    action.execute();
                }
            }
        } catch (Throwable t) {

        }
    }

    public static void executeActions(List actions) {
        executeActions(actions, false);
    }

    /**
     * Creates an instance of the <code>Script</code> subclass with the given 
     * <code>className</code>.
     */
    public synchronized static Script getAgentScript(String className, ClassLoader ctxClassLoader) 
            throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        // Synchronized on the same class lock as updateConfig, so the cache is not swapped during
        // a load; each call creates a new instance through the class's no-argument constructor.
        return (Script)classLoadManager.loadClass(className, ctxClassLoader).newInstance();
    }
}
