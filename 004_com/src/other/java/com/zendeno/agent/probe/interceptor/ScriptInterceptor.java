package com.zendeno.agent.probe.interceptor;

import com.zendeno.agent.AgentContext;
import com.zendeno.agent.probe.codegen.ProbeClassLoader;
import com.zendeno.agent.probe.context.ProbeContextImpl;
import com.zendeno.agent.probe.event.TriggerEvent;
import com.zendeno.agent.scripts.ProbeScript;
import com.zendeno.agent.triggers.TriggerLog;
import com.zendeno.agent.util.RuntimeFlags;
import com.zendeno.api.agent.probe.ProbeEvent;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Trigger for a single method.
 */
class ScriptInterceptor implements Interceptor {
    /** thread local CallState */
    private final ThreadLocal<XmlProbe.CallState> callState;

    /** name of the trigger script */
    private final String scriptName;

    /** probe impl object for the given probe */
    private final ProbeContextImpl context;

    /** id of the probe context */
    private final int id;

    /** id for captured Control Object */
    private final int exitId;

    /** whether payloads are annotated */
    private final boolean flag;

    /**
     * Constructor.
     */
    public ScriptInterceptor(ThreadLocal<XmlProbe.CallState> callState,
                             String scriptName, ProbeContextImpl context, int id, int exitId, boolean flag) {
        this.callState = callState;
        this.scriptName = scriptName;
        this.context = context;
        this.id = id;
        this.exitId = exitId;
        this.flag = flag;
    }

    /**
     * Called when a method is entered.
     *
     * @param c          the owner of the method being entered
     * @param holder object containing the probe script map
     * @param target     the target object
     * @param parameters object containing the method parameters
     * @param id         id of probe context
     */
    public void methodEnter(Class c, ScriptMapHolder holder,
                            Object target, Object parameters[], int id) throws Exception {
        // Any failure is logged instead of thrown so the intercepted application method is not
        // disturbed.
        try {
            // When recording is off, depth is not incremented, yet finishCall still calls leave;
            // leave's guard against non-positive depth keeps this from going below zero.
            if (!context.isRecording())
                return;
            XmlProbe.CallState state = callState.get();
            // Nested entries still increase depth but produce no new event; only the outermost
            // entry looks up a script.
            if (!state.enter())
                return;
            String payload = getPayload(c, holder, target, parameters);
            // A null payload means no event, while depth stays raised until the matching exit.
            if (payload != null)
                startEvent(payload, state);
        } catch (Throwable t) {
            t.printStackTrace(TriggerLog.out);
        }

    }

    private String getPayload(Class c, ScriptMapHolder holder, Object target, Object[] parameters) throws Exception {
        ProbeScript script;
        String payload = null;
        script = getScript(holder);
        if (script != null)
            payload = script.getPayload(AgentContext.current(), c, target, parameters);
        return payload;
    }

    private void startEvent(String payload, XmlProbe.CallState state) {
        TriggerEvent trigEvent = new TriggerEvent(context, payload, id);
        state.threadManager.fillTiming(trigEvent);
        state.setPendingEvent(trigEvent);
    }

    /**
     * Called when a method is exited.
     *
     * @param trigger the object passed on method exit
     * @param c       the owner of the method being exited
     * @param holder  object containing the probe script map
     * @param id      id of probe context
     */
    public void methodExit(Object trigger, Class c,
                           ScriptMapHolder holder, int id)
            throws Exception {
        finishCall();
    }

    /**
     * Called when a method is exited by throwing an exception.
     *
     * @param t   the thrown exception
     * @param c   the owner of the method being exited
     * @param holder object containing the probe script map
     * @param id  id of probe context
     */
    public void methodException(Throwable t, Class c,
                                ScriptMapHolder holder, int id)
            throws Exception {
        finishCall();
    }

    public void cleanup() {
        context.dispose();
    }

    private void finishCall() {
        XmlProbe.CallState state = callState.get();
        TriggerEvent trigEvent = state.leave();
        if (trigEvent == null)
            return;

        // The capture bit is marked before the event is created and recorded; exitId is 0 when
        // payloads are annotated.
        context.getRecorder().markControlObject(trigEvent, exitId);
        ProbeEvent p = context.createEvent(state.threadManager, trigEvent, 0, null);
        context.getRecorder().recordPayload(trigEvent.getPayload(), flag);
        context.addEvent(p);
    }

    /**
     * Return the probe script for this trigger from holder.
     *
     * @param holder the object holding the script
     * @return the probe script of self from holder, null if none could be loaded
     */
    private ProbeScript getScript(ScriptMapHolder holder) {
        ConcurrentHashMap<Object, ProbeScript> scriptMap = holder.getProbeScriptMap();
        // Scripts are cached per interceptor instance in the holder's map, so each holder loads
        // its own copy once; a failed load is not cached and is retried on the next call.
        ProbeScript script = scriptMap.get(this);
        if (script == null) {
            // the boot and platform class loaders are replaced by the system class loader
            Class holderClass = holder.getClass();
            ClassLoader loader = holderClass.getClassLoader();
            // A null loader means the bootstrap loader, which cannot be used to load scripts.
            if (loader == null || (RuntimeFlags.isModular() && loader == ProbeClassLoader.getPlatformLoader()))
                loader = ClassLoader.getSystemClassLoader();
            script = (ProbeScript) XmlProbe.loadScript(scriptName, loader);
            if (script != null)
                scriptMap.put(this, script);
        }
        return script;
    }
}
