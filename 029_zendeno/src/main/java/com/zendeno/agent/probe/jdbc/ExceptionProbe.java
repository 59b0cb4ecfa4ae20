/*
 * Records each Throwable passed to recordException as an untimed payload named by its class, plus
 * an info event typed checked, runtime or error. When event recording is on, the event also
 * carries the message and the cause chain as its value. The probe intercepts no methods itself:
 * getOverrideTargetClassName points at ExceptionCallee, and Agent's exception recording is
 * switched from setRecording and setConfiguration. The three kind constants are event type indices
 * that match the order of customTypeNames and the count telemetries in getMetaData.
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.Agent;
import com.zendeno.agent.ExceptionCallee;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.probe.AbstractProbe;
import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.probe.event.PayloadProbeEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.recording.ProbeContext;
import com.zendeno.agent.probe.structures.ProbeMetaData;
import com.zendeno.agent.probe.define.ToggleState;
import com.zendeno.agent.util.InterceptionDefinition;

/**
 * The exception probe records thrown exceptions.
 */
public class ExceptionProbe extends AbstractProbe {

    /**
     * Event type indices: the values must stay 0, 1 and 2, in the same order as the names passed
     * to customTypeNames in getMetaData.
     */
    private static final int CHECKED_KIND = 0;
    private static final int RUNTIME_KIND = 1;
    private static final int ERROR_KIND = 2;

    public static final String EXCEPTION_COUNT_NAME = "Exception Count";

    public static final String CHECKED_EXCEPTIONS_NAME = "Checked Exceptions";
    public static final String RUNTIME_EXCEPTIONS_NAME = "Runtime Exceptions";

    public static final String CHECKED_TYPE_NAME = "Checked";
    public static final String RUNTIME_TYPE_NAME = "Runtime";

    /**
     * A payload for exceptions.
     */
    private static class ExceptionPayload extends BasePayloadInfo {

        public ExceptionPayload(ProbeContext contextImpl, String className) {
            super(contextImpl, className);
        }

        @Override
        public int getType() {
            return -19;
        }

    }

    public ExceptionProbe() {
        super(true);
    }

    @Override
    public InterceptionDefinition[] getInterceptionMethods() {
        // No methods are intercepted for this probe; its data comes from recordException calls.
        return new InterceptionDefinition[0];
    }

    @Override
    public ProbeMetaData getMetaData() {
        ProbeMetaData metaData = ProbeMetaData.create("Exceptions").payload(true).events(true).telemetry(true);
        // Untimed matches recordException, which discards each payload's time before recording it.
        metaData.untimed(true);
        metaData.customTypeNames(CHECKED_TYPE_NAME, RUNTIME_TYPE_NAME, "Error");
        metaData.startTelemetryGroup(EXCEPTION_COUNT_NAME, true, false);
        metaData.addCountTelemetry(CHECKED_EXCEPTIONS_NAME, new int[] {CHECKED_KIND}, "tc", true);
        metaData.addCountTelemetry(RUNTIME_EXCEPTIONS_NAME, new int[] {RUNTIME_KIND}, "tr", true);
        metaData.addCountTelemetry("Errors", new int[] {ERROR_KIND}, "te", true);
        return metaData;
    }

    public void recordException(Throwable throwable) {
        ExceptionPayload ep = new ExceptionPayload(contextImpl, throwable.getClass().getName());
        ZendeNoThreadManager probeThreadManager = ZendeNoThreadManager.getZendeNoThreadManager();
        probeThreadManager.fillTimingAndId(ep, 512);
        // discardTime drops the measured time before the payload is recorded, as the metadata
        // declares this probe untimed.
        contextImpl.recordPayload(probeThreadManager, ep.discardTime());
        // The event type comes from classifyException; for example, an IllegalStateException gives
        // RUNTIME_KIND (1).
        PayloadProbeEvent event = contextImpl.recordInfoEvent(probeThreadManager, ep, classifyException(throwable), null);
        // The text is built only when events are recorded. A null from describeException, which
        // happens when toString throws, leaves the event without a value.
        if (eventRecording) {
            String s = describeException(throwable);
            if (s != null) {
                event.recordValue(contextImpl, s);
            }
        }
        // The event is attached only after its value has been set.
        contextImpl.attach(probeThreadManager, event);
    }

    private String describeException(Throwable throwable) {
        try {
            String str = throwable.toString();
            if (throwable.getCause() == null) {
                return str;
            }
            StringBuilder cc = new StringBuilder(str);
            Throwable cause = throwable.getCause();
            // Causes are appended while the text is under 10000 characters. The check runs before
            // each append, so the result can exceed that limit by one cause, and a cyclic cause
            // chain still ends. Example: an IOException with message x caused by an
            // IllegalStateException with message y gives "java.io.IOException: x, caused by:
            // java.lang.IllegalStateException: y".
            while (cause != null && cc.length() < 10000) {
                cc.append(", caused by: ");
                cc.append(cause);
                cause = cause.getCause();
            }
            return cc.toString();
        } catch (Throwable ignored) {
            return null;
        }
    }

    private int classifyException(Throwable throwable) {
        if (throwable instanceof RuntimeException) {
            return RUNTIME_KIND;
        }
        if (throwable instanceof Error) {
            return ERROR_KIND;
        }
        // Anything that is neither a RuntimeException nor an Error, including a direct Throwable
        // subclass, counts as checked.
        return CHECKED_KIND;
    }

    @Override
    public void setRecording(boolean recording, boolean recordingChanged, boolean sessionChanged) {
        super.setRecording(recording, recordingChanged, sessionChanged);
        // Agent is switched only while the probe is enabled; a disabled probe leaves exception
        // recording as it is.
        if (enabled) {
            applyRecording(recording);
        }
    }

    @Override
    public void setConfiguration(ProbeConfiguration configuration, ToggleState settings, boolean enabled) {
        super.setConfiguration(configuration, settings, enabled);
        // The cast assumes this probe is always given an ExceptionConfiguration; any other type
        // throws ClassCastException.
        ExceptionConfiguration exceptionConfiguration = (ExceptionConfiguration)configuration;
        Agent.updateExceptionConfig(exceptionConfiguration.getExceptionConfig());
        // DISABLED turns exception recording off, and ENABLED turns it on only if a recording is
        // running. Any other state leaves it unchanged.
        if (settings == ToggleState.DISABLED) {
            applyRecording(false);
        } else if (settings == ToggleState.ENABLED && recording) {
            applyRecording(true);
        }
    }

    private static void applyRecording(boolean recording) {
        try {
            Agent.setExceptionRecording(recording);
        } catch (Throwable t) {
            // Failures from Agent are printed and swallowed, so configuration and recording
            // changes still complete.
            t.printStackTrace();
        }
    }

    @Override
    public String getOverrideTargetClassName(String className) {
        // Every class name passed in maps to ExceptionCallee.
        return ExceptionCallee.class.getName();
    }

}
