/*
 * On method entry, asks a script for a payload string and, if one is returned, starts a
 * CustomPayload for the current thread. When the matching call exits, normally or by exception,
 * the payload is tagged, recorded and added as an event. Nesting in the shared ProbeThreadState
 * means only the outermost call starts a payload, and the payload is published only when the stack
 * unwinds to its starting depth. Scripts are cached per class loader through weak references.
 */
package com.zendeno.agent.probe.dispatch;

import com.zendeno.agent.GlobalScriptContext;
import com.zendeno.agent.probe.custom.CustomPayload;
import com.zendeno.agent.probe.tracking.ProbeContext2;
import com.zendeno.agent.scripts.ProbeScript;
import com.zendeno.agent.triggers.TriggerLog;
import com.zendeno.agent.util.collections.CacheMap;
import com.zendeno.api.agent.probe.ProbeEvent;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;

class ScriptProbe implements ProbeListener {
    private final ThreadLocal<XmlProbeLoader.ProbeThreadState> threadState;
    private final String scriptName;
    private final ProbeContext2 recorder;
    private final int probeId;
    private final int mode;
    private final boolean tracking;
    private final Map<ClassLoader, Reference<ProbeScript>> scriptCache = Collections.synchronizedMap(new CacheMap<>());

    public ScriptProbe(ThreadLocal<XmlProbeLoader.ProbeThreadState> currentEvent, String scriptName, ProbeContext2 recorder, int probeId, int mode, boolean tracking) {
        this.threadState = currentEvent;
        this.scriptName = scriptName;
        this.recorder = recorder;
        this.probeId = probeId;
        this.mode = mode;
        this.tracking = tracking;
    }

    public void methodEnter(Class thrownBy, Object obj, Object[] params, int id) throws Exception {
        try {
            if (!this.recorder.isRecording()) {
                return;
            }

            XmlProbeLoader.ProbeThreadState templateData = this.threadState.get();
            // Only the outermost entry on this thread asks for a payload. Every call still
            // increments the depth, which finish later decrements.
            if (templateData.enter()) {
                String payload = this.getPayload(thrownBy, obj, params);
                if (payload != null) {
                    this.startPayload(payload, templateData);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace(TriggerLog.writer);
        }

    }

    private String getPayload(Class thrownBy, Object obj, Object[] params) throws Exception {
        String payload = null;
        ProbeScript script = this.getScript(thrownBy);
        if (script != null) {
            payload = script.getPayload(GlobalScriptContext.getInstance(), thrownBy, obj, params);
        }

        return payload;
    }

    private void startPayload(String payload, XmlProbeLoader.ProbeThreadState templateData) {
        CustomPayload newPayload = new CustomPayload(this.recorder, payload, this.probeId);
        // Timing is filled in before the payload is marked pending. Marking it pending also
        // records the depth it started at.
        templateData.threadManager.fillTiming(newPayload);
        templateData.setPendingEvent(newPayload);
    }

    public void methodExit(Object obj, Class thrownBy, int id) throws Exception {
        this.finish();
    }

    public void methodException(Throwable thrown, Class thrownBy, int id) throws Exception {
        this.finish();
    }

    private void finish() {
        XmlProbeLoader.ProbeThreadState state = this.threadState.get();
        // Yields the pending payload only when this exit returns the depth to where the payload
        // started; otherwise nothing is published.
        CustomPayload pendingEvent = state.exit();
        if (pendingEvent != null) {
            this.recorder.getRecorder().tagPayload(pendingEvent, this.mode);
            ProbeEvent event = this.recorder.createEvent(state.threadManager, pendingEvent, 0, null);
            this.recorder.getRecorder().recordPayload(pendingEvent.copy(), this.tracking);
            this.recorder.addEvent(event);
        }

    }

    /**
     * A null class, or a class from the bootstrap loader, is keyed under the system class loader.
     * A missing or cleared reference triggers a reload. A failed load caches a reference to null,
     * so loading is retried on each call.
     */
    private ProbeScript getScript(Class thrownBy) {
        ClassLoader classLoader = null;
        if (thrownBy != null) {
            classLoader = thrownBy.getClassLoader();
        }

        if (classLoader == null) {
            classLoader = ClassLoader.getSystemClassLoader();
        }

        ProbeScript script = null;
        Reference scriptRef = this.scriptCache.get(classLoader);
        if (scriptRef != null) {
            script = (ProbeScript) scriptRef.get();
        }

        if (script == null) {
            script = (ProbeScript) XmlProbeLoader.loadScript(this.scriptName, classLoader);
            this.scriptCache.put(classLoader, new WeakReference<>(script));
        }

        return script;
    }
}
