/*
 * Base for interceptor probes. It supplies empty enter, exit and exception-exit callbacks to
 * override, a tracking switch, console dumps of intercepted calls, and recordPayload.
 * recordPayload files a payload in the context and may also turn it into an event. The event type
 * comes from metaData by the payload's description, or from the caller's type in legacy mode when
 * metaData does not know it.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.probe.event.BaseProbeEvent;
import com.zendeno.agent.probe.intercept.EventCreator;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.api.agent.probe.InterceptorContext;
import com.zendeno.api.agent.probe.InterceptorProbe;

import java.util.Arrays;

/**
 * Base class for all interceptor probes.
 */
public abstract class BaseInterceptorProbe extends BaseProbe implements InterceptorProbe {
    public static final String NO_CREATION_INFO_AVAILABLE = "<no creation info available>";
    /**
     * Shared empty arrays for calls without parameters.
     */
    public static final Class[] CLASSES_NO_PARAMETERS = new Class[0];
    public static final Object[] OBJECTS_NO_PARAMETERS = new Object[0];

    /**
     * Off by default. tracking(boolean) returns this so calls can be chained.
     */
    protected boolean tracking = false;

    public BaseInterceptorProbe tracking(boolean on) {
        this.tracking = on;
        return this;
    }

    protected boolean isTracking() {
        // All three must hold: the probe is enabled, the local switch is on, and the interceptor
        // recorder has tracking enabled.
        return enabled && tracking && getInterceptorRecorder().isTrackingEnabled();
    }

    protected void debugEnter(String className, String methodName, String methodSignature, Object object, Object[] parameters) {
        System.out.println("annotation enter with ");
        System.out.println("  type " + getClass().getName());
        System.out.println("  declaringClass " + className);
        System.out.println("  methodName " + methodName);
        System.out.println("  methodSignature " + methodSignature);
        System.out.println("  object " + object);
        // A null parameters array makes Arrays.asList throw a NullPointerException.
        System.out.println("  parameters " + Arrays.asList(parameters));
        System.out.println();
    }

    protected void debugExit(String className, String methodName, String methodSignature, Object object, Object retVal) {
        System.out.println("annotation exit with ");
        System.out.println("  type " + getClass().getName());
        System.out.println("  declaringClass " + className);
        System.out.println("  methodName " + methodName);
        System.out.println("  methodSignature " + methodSignature);
        System.out.println("  object " + object);
        System.out.println("  return value " + retVal);
        System.out.println();
    }

    protected void debugExceptionExit(String className, String methodName, String methodSignature, Object object, Throwable th) {
        System.out.println("annotation exception exit with ");
        System.out.println("  type " + getClass().getName());
        System.out.println("  declaringClass " + className);
        System.out.println("  methodName " + methodName);
        System.out.println("  methodSignature " + methodSignature);
        System.out.println("  object " + object);
        System.out.println("  throwable " + th);
        System.out.println();
    }

    public void interceptionEnter(InterceptorContext invocationContext, Object object, Class methodReturnType, String methodClass, String methodName, String methodSignature, Object[] parameters) throws Throwable {
    }

    public void interceptionExit(InterceptorContext invocationContext, Object object, Class methodReturnType, String methodClass, String methodName, String methodSignature, Object retVal) throws Throwable {
    }

    public void interceptionExceptionExit(InterceptorContext invocationContext, Object object, Class methodReturnType, String methodClass, String methodName, String methodSignature, Throwable th) throws Throwable {
    }

    protected void recordPayload(BasePayloadInfo payloadInfo) {
        // -1 means no fallback type, so an unknown description records the payload without an
        // event.
        recordPayload(payloadInfo, -1);
    }

    /**
     * Overrides can route some types to the unannotated list. The default annotates every type.
     */
    protected boolean isAnnotatePayload(int type) {
        return true;
    }

    protected void recordPayload(BasePayloadInfo payloadInfo, int payloadType) {
        if (payloadInfo != null) {
            boolean legacyMode = false;

            // metaData returns -1 for an unknown description. The caller's payloadType is then
            // used, and legacyMode notes that the type did not come from metaData.
            int type = metaData.getType(payloadInfo.getDescription());
            if (type == -1) {
                type = payloadType;
                legacyMode = true;
            }

            // Time is computed before the payload is filed or turned into an event.
            payloadInfo.calculateTime(contextImpl);
            if (isAnnotatePayload(type)) {
                contextImpl.addPayloadInfo(payloadInfo);
            } else {
                contextImpl.addUnannotatedPayloadInfo(payloadInfo);
            }
            // Only a type of 0 or above creates an event. For example, -1 from metaData and a
            // payloadType of -1 records the payload alone.
            if (type > -1) {
                BaseProbeEvent probeEvent = (BaseProbeEvent)contextImpl.createCustomEvent(payloadInfo, type, null);
                if (contextImpl.isEventRecording() && metaData.isFormatPayloadOperation() && legacyMode == false) {
                    // The detail is the description with the operation name's length cut from its
                    // front. For example, operation "query " and description "query users" give
                    // "users". This step is skipped in legacy mode, where the type was not looked
                    // up by description.
                    probeEvent.setOperationDetail(contextImpl, payloadInfo.getDescription().substring(metaData.getOperationName(type).length()));
                }
                contextImpl.addEvent(probeEvent);
            }
        }
    }

    public EventCreator getOpenEventCreator() {
        // Each call creates a new handler around this probe.
        return new InterceptorHandler(this);
    }

    public String getUnrecordedCreationText(Object scope) {
        return NO_CREATION_INFO_AVAILABLE;
    }
}
