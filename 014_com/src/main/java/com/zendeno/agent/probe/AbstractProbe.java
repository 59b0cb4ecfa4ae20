/*
 * Base for probes that intercept method calls. A subclass lists the methods to hook in
 * getInterceptionMethods and overrides the enter, exit and exception-exit callbacks, which do
 * nothing here. A probe tracks only while its inherited enabled flag and its own tracking flag are
 * both set, and the tracking checks add recording state on top of that. Payloads a probe finds go
 * through recordPayload, which times them, hands them to the context and may turn them into
 * labelled events. The nested holders capture the context's thread manager when they are built,
 * count how deeply a payload's calls are nested, and weakly cache per-class handles.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.InstrumentationCallee;
import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.probe.event.PayloadProbeEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.ControlObjectInfo;
import com.zendeno.agent.probe.recording.EventRecorder;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.reflect.ClassLoaderStores;
import com.zendeno.api.agent.probe.InterceptorContext;

import java.lang.ref.WeakReference;
import java.util.Arrays;

public abstract class AbstractProbe extends ProbeBase {

    /**
     * Off by default, and every tracking check below also needs it, so the enabled flag alone
     * never makes a probe track.
     */
    protected boolean tracking = false;

    protected AbstractProbe() {
    }

    /**
     * Starts with the given tracking state instead of off.
     */
    protected AbstractProbe(boolean tracking) {
        this.tracking = tracking;
    }

    /**
     * Returns this, so the setting can be chained on construction.
     */
    public AbstractProbe tracking(boolean tracking) {
        this.tracking = tracking;
        return this;
    }

    /**
     * Switches tracking for one category of the tracking probe. The tracking probe marks the used
     * categories itself, so usedCategories and category are only passed on by overrides.
     */
    public AbstractProbe tracking(boolean tracking, boolean[] usedCategories, int category) {
        return tracking(tracking);
    }

    public abstract InterceptionDefinition[] getInterceptionMethods();

    /**
     * Both arrays in one, the first one's definitions first.
     */
    protected static InterceptionDefinition[] combine(InterceptionDefinition[] first, InterceptionDefinition[] second) {
        // Example: arrays of two and three definitions give five, with the second array's at
        // indices 2 to 4. Neither argument may be null, since both lengths are read.
        InterceptionDefinition[] result = new InterceptionDefinition[first.length + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /**
     * A probe that intercepts nothing, standing in where a probe could not be created.
     */
    public static class EmptyProbe extends AbstractProbe {
        public EmptyProbe(boolean tracking) {
            super(tracking);
        }

        public InterceptionDefinition[] getInterceptionMethods() {
            // A new zero-length array on each call.
            return new InterceptionDefinition[0];
        }
    }

    protected boolean isTracking() {
        // True only while the probe is enabled, tracking is on and the interceptor recorder
        // reports that recording is running.
        return enabled && tracking && getInterceptorRecorder().isRecording();
    }

    protected boolean isRemoteTracking() {
        // Delegates to isTracking here, so an override can change the remote check on its own.
        return isTracking();
    }

    /**
     * Unlike isRemoteTracking, this holds while recording is off, so remote calls still carry
     * their tracking data.
     */
    protected boolean isRemoteTrackingUpdatePossible() {
        return enabled && tracking;
    }

    protected boolean isLocalTracking() {
        // Takes recording state from the static InstrumentationCallee check instead of this
        // probe's interceptor recorder.
        return enabled && tracking && InstrumentationCallee.isLocalTrackableRecording();
    }

    /**
     * Prints one line per field to standard output, then a blank line; the parameters array is
     * shown as a list.
     */
    protected void debugEnter(String declaringClass, String methodName, String methodSignature, Object object, Object[] parameters) {
        System.out.println("annotation enter with ");
        System.out.println("  type " + getClass().getName());
        System.out.println("  declaringClass " + declaringClass);
        System.out.println("  methodName " + methodName);
        System.out.println("  methodSignature " + methodSignature);
        System.out.println("  object " + object);
        System.out.println("  parameters " + Arrays.asList(parameters));
        System.out.println();
    }

    protected void debugExit(String declaringClass, String methodName, String methodSignature, Object returnValue) {
        System.out.println("annotation exit with ");
        System.out.println("  type " + getClass().getName());
        System.out.println("  declaringClass " + declaringClass);
        System.out.println("  methodName " + methodName);
        System.out.println("  methodSignature " + methodSignature);
        System.out.println("  return value " + returnValue);
        System.out.println();
    }

    protected void debugExceptionExit(String declaringClass, String methodName, String methodSignature, Throwable throwable) {
        System.out.println("annotation exception exit with ");
        System.out.println("  type " + getClass().getName());
        System.out.println("  declaringClass " + declaringClass);
        System.out.println("  methodName " + methodName);
        System.out.println("  methodSignature " + methodSignature);
        System.out.println("  throwable " + throwable);
        System.out.println();
    }

    /**
     * Empty by default, so a probe overrides only the callbacks it needs.
     */
    public void interceptionEnter(InterceptorContext context, Object object, Class clazz, String declaringClass, String methodName, String methodSignature, Object[] parameters) {
    }

    public void interceptionExit(InterceptorContext context, Class clazz, String declaringClass, String methodName, String methodSignature, Object returnValue) {
    }

    public void interceptionExceptionExit(InterceptorContext context, Class clazz, String declaringClass, String methodName, String methodSignature, Throwable throwable) {
    }

    protected void recordPayload(ProbeThreadManager threadManager, BasePayloadInfo payload) {
        // Passes -1 as the default event type, so a payload whose description matches no event
        // label is stored but raises no event.
        recordPayload(threadManager, payload, - 1);
    }

    /**
     * Default true, so every payload goes to the context's recordPayload rather than only
     * addPayload.
     */
    protected boolean isAnnotatePayload(int eventType) {
        return true;
    }

    protected void recordPayload(ProbeThreadManager threadManager, BasePayloadInfo payload, int defaultEventType) {
        // A null payload is ignored entirely.
        if (payload == null) {
            return;
        }

        boolean customEvent = false;

        // Looks up the payload description among the event labels. -1 means no label matched, so
        // the caller's default type is used and the event is marked custom.
        int eventType = metaData.getEventMetaData().indexOfLabel(payload.getDescription());
        if (eventType == - 1) {
            customEvent = true;
            eventType = defaultEventType;
        }

        // Time is computed before the payload reaches the context on either branch below.
        payload.calculateTime(contextImpl);

        if (isAnnotatePayload(eventType)) {
            contextImpl.recordPayload(threadManager, payload);
        } else {
            contextImpl.addPayload(payload);
        }

        // A negative type means neither a label nor the default supplied one, so no event is
        // recorded.
        if (eventType > - 1) {
            PayloadProbeEvent event = contextImpl.recordInfoEvent(threadManager, payload, eventType, null);

            // Only for events found by label: the description minus as many leading characters as
            // the label prefix has becomes the descriptor. Example: a 6-character prefix and a
            // 10-character description leave the last 4 characters.
            if (contextImpl.isRecordingEvents() && metaData.isFormatPayloadOperation() && ! customEvent) {
                String arguments = payload.getDescription().substring(metaData.getEventMetaData().getLabelPrefix(eventType).length());
                event.setDescriptorByName(contextImpl, arguments);
            }

            // Every recorded event is attached, whether or not its descriptor was set above.
            contextImpl.attach(threadManager, event);
        }
    }

    /**
     * Default true: PayloadSlot.exit clears the payload once the outermost call ends, while false
     * keeps it for the next call.
     */
    protected boolean isResetPayload() {
        return true;
    }

    /**
     * Each call returns a new source whose events are named by getUnrecordedCreationText, which
     * yields the placeholder text below unless overridden.
     */
    public EventRecorder.CreationInfoSource getOpenEventCreator() {
        return new EventRecorder.CreationInfoSource() {
            @Override
            public PayloadProbeEvent createCreationInfo(Object textArg, ControlObjectInfo event) {
                return contextImpl.recordNamed(getUnrecordedCreationText(textArg), event);
            }
        };
    }

    protected static final Class[] CLASSES_NO_PARAMETERS = new Class[0];

    protected static final Object[] OBJECTS_NO_PARAMETERS = new Object[0];

    public static final String NO_CREATION_INFO_AVAILABLE = "<no creation info available>";

    public String getUnrecordedCreationText(Object event) {
        return NO_CREATION_INFO_AVAILABLE;
    }

    /**
     * Holds one payload across nested calls. The depth counter makes only the outermost enter and
     * exit act.
     */
    public static class PayloadSlot < T extends BasePayloadInfo >
            extends ThreadManagerHolder {

        public T payload;
        protected int depth;

        public PayloadSlot(AbstractProbe probe) {
            super(probe);
        }

        /**
         * True only for the outermost entry. Example: two enters return true then false and leave
         * depth at 2.
         */
        public boolean enter() {
            return depth ++ == 0;
        }

        public T exit(AbstractProbe probe) {
            // Returns the payload only when depth drops from 1 to 0. Inner exits, and an exit with
            // no matching enter, return null, and depth never goes below zero. Example: after two
            // enters, the first exit returns null and the second returns the payload.
            if (depth > 0 && -- depth == 0) {
                T result = payload;
                if (probe.isResetPayload()) {
                    payload = null;
                }
                return result;
            }
            return null;
        }

        /**
         * Hands over and clears the payload, whatever the depth.
         */
        public T take() {
            T result = payload;
            payload = null;
            return result;
        }

        public void setPayload(T payload) {
            this.payload = payload;
        }
    }

    /**
     * Adds a weak cache of one handle, resolved per class, to the nesting slot.
     */
    public static abstract class CachedPayloadHandle < T extends BasePayloadInfo, H >
            extends PayloadSlot < T > {

        private WeakReference < H > cachedHandle = null;

        public CachedPayloadHandle(AbstractProbe probe) {
            super(probe);
        }

        /**
         * Reuses the cached handle unless a refresh is asked for or the weak reference was
         * cleared. Otherwise it asks the class-loader store for the entry keyed by the object's
         * class and this holder's class, offering a new handle, and caches the answer weakly.
         * createHandle runs on every such lookup, because it is evaluated as an argument even when
         * the store already has an entry.
         */
        public H resolveForObject(Object object, boolean updateCacheEntry) {
            if (cachedHandle != null && ! updateCacheEntry) {
                H result = cachedHandle.get();
                if (result != null) {
                    return result;
                }
            }
            cachedHandle = new WeakReference < H >
                    (ClassLoaderStores.getOrPutPerThread(object.getClass(), getClass(), createHandle()));
            return cachedHandle.get();
        }

        /**
         * Same as resolveForObject, but keyed by the given class directly.
         */
        public H resolveForClass(Class c, boolean updateCacheEntry) {
            if (cachedHandle != null && ! updateCacheEntry) {
                H result = cachedHandle.get();
                if (result != null) {
                    return result;
                }
            }
            cachedHandle = new WeakReference < H >
                    (ClassLoaderStores.getOrPutPerThread(c, getClass(), createHandle()));
            return cachedHandle.get();
        }

        protected abstract H createHandle();
    }

    /**
     * Same weak, per-class handle cache as CachedPayloadHandle, without a payload slot.
     */
    public static abstract class CachedHandle <H> extends ThreadManagerHolder {

        private WeakReference < H > cached = null;

        public CachedHandle(AbstractProbe probe) {
            super(probe);
        }

        public H resolveForObject(Object object, boolean updateCacheEntry) {
            if (cached != null && ! updateCacheEntry) {
                H result = cached.get();
                if (result != null) {
                    return result;
                }
            }
            cached = new WeakReference < H >
                    (ClassLoaderStores.getOrPutPerThread(object.getClass(), getClass(), createHandle()));
            return cached.get();
        }

        public H resolveForClass(Class c, boolean updateCacheEntry) {
            if (cached != null && ! updateCacheEntry) {
                H result = cached.get();
                if (result != null) {
                    return result;
                }
            }
            cached = new WeakReference < H >
                    (ClassLoaderStores.getOrPutPerThread(c, getClass(), createHandle()));
            return cached.get();
        }

        protected abstract H createHandle();
    }

    public static class ThreadManagerHolder {
        /**
         * Captured once, when the holder is built, so the probe's context must be set by then; a
         * later change of the context's recorder is not seen here.
         */
        public final ProbeThreadManager threadManager;

        protected ThreadManagerHolder(AbstractProbe probe) {
            threadManager = probe.contextImpl.getRecorder().getThreadManager();
        }
    }
}
