/*
 * Per-probe context between instrumented methods and an interceptor probe: the enter, exit and
 * exception-exit hooks pass control to the probe, which calls back here to create payload infos
 * and open, close or custom events tied to key objects. Per-key control objects come from the
 * recorder's getCounter, and finished events and payloads go back to the recorder. The constructor
 * registers the context with a BaseProbe and then builds the recorder reflectively, so the
 * recorder class needs a public (Probe, MetaDataImpl, InterceptorContextImpl) constructor. Payload
 * infos can be created only once a probe index has been given by a constructor or by
 * setProbeIndex.
 */
package com.zendeno.agent.probe.intercept;

import com.zendeno.agent.probe.BaseProbe;
import com.zendeno.agent.probe.EnhancedInterceptorContext;
import com.zendeno.agent.probe.IClosure;
import com.zendeno.agent.probe.define.ToggleState;
import com.zendeno.agent.probe.Probe2;
import com.zendeno.agent.probe.ProbeFieldSet;
import com.zendeno.agent.probe.Descriptor;
import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.probe.events.EntryEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.ControlObject;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.structures.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorProbe;
import com.zendeno.api.agent.probe.PayloadInfo;
import com.zendeno.api.agent.probe.Probe;
import com.zendeno.api.agent.probe.ProbeEvent;
import com.zendeno.api.agent.probe.ThreadLocalStack;

import java.util.HashMap;
import java.util.Map;

public class InterceptorContextImpl extends ProbeDelegate implements EnhancedInterceptorContext {
    /**
     * When its class is an EventType, this same object also serves as eventType; otherwise
     * getRecorder returns a separate EventType.
     */
    private EventRecorder recorder;
    /**
     * Integer.MAX_VALUE means no index was given, and createPayloadInfo refuses to run while the
     * field keeps this value.
     */
    private int probeIndex = Integer.MAX_VALUE;
    /**
     * Free-form map that getMap hands out live, so every caller reads and writes the same
     * instance.
     */
    private Map map = new HashMap();
    /**
     * Only setConfiguration changes this. UNCHANGED leaves it as it was, and DISABLED makes
     * isDisabledOrFiltered true.
     */
    private ToggleState configurationState = ToggleState.ENABLED;

    private String probeName;
    private MetaDataImpl metaData;
    /**
     * Fixed at construction; when true, isDisabledOrFiltered reports true whatever the
     * configuration state is.
     */
    private boolean filtered;
    private ThreadLocalStack payloadStack = new ThreadLocalStack();
    /**
     * Each thread gets its own cache map from this ThreadLocal, and implementsInterface reads it
     * as a map from class to per-interface results.
     */
    private ThreadLocal interfaceCache = new IClosure(this);
    
    private EventType eventType;
    public static final String NO_CREATION_INFO = "<no creation info available>";

    /**
     * Delegates to the shorter constructors first, then sets the filter flag.
     */
    public InterceptorContextImpl(String probeName, Class recorderClass, Probe p, int probeIndex, boolean filtered) {
        this(probeName, recorderClass, p, probeIndex);
        this.filtered = filtered;
    }

    public InterceptorContextImpl(String probeName, Class recorderClass, Probe p, int probeIndex) {
        this(probeName, recorderClass, p);
        this.probeIndex = probeIndex;
    }

    /**
     * metaData must be set before the recorder is built, because getMetaData() is passed to the
     * recorder's constructor; with a null probe it stays null.
     */
    public InterceptorContextImpl(String probeName, Class recorderClass, Probe p) {
        super(p);
        this.probeName = probeName;
        if (p != null) {
            metaData = (MetaDataImpl) p.getMetaData();
            if (p instanceof BaseProbe) {
                ((BaseProbe) p).setContext(this);
            }
        }
        // Any failure to find or run the constructor, including the cast to EventRecorder, is
        // rethrown wrapped in a RuntimeException.
        try {
            recorder = (EventRecorder) recorderClass.getConstructor(Probe.class, MetaDataImpl.class, InterceptorContextImpl.class)
                    .newInstance(p, getMetaData(), this);
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
        // Tests the class rather than the instance, so an EventType recorder is reused instead of
        // creating a second EventType.
        if (EventType.class.isAssignableFrom(recorderClass)) {
            eventType = (EventType) recorder;
        } else {
            eventType = new EventType(p, getMetaData(), this);
        }
        // Without metadata, the EventType keeps its own defaults for these three flags.
        if (metaData != null) {
            eventType.setUncappedEvents(metaData.isUncappedEvents());
            eventType.setUntimed(metaData.isUntimed());
            eventType.setHeapWalkerControlObject(metaData.isHeapWalkerControlObject());
        }
    }


    public String getProbeName() {
        return probeName;
    }

    public ProbeFieldSet getRecorderForState() {
        return recorder.getProbeFields();
    }

    public EventType getRecorder() {
        return eventType;
    }

    public EventRecorder getProbeBase() {
        return recorder;
    }

    /**
     * configData and the changed flag reach a BaseProbe even when the state is UNCHANGED.
     */
    public void setConfiguration(Probe2 configData, ToggleState overallState, boolean changed) {
        if (overallState != ToggleState.UNCHANGED) {
            configurationState = overallState;
        }
        if (probe instanceof BaseProbe) {
            ((BaseProbe) probe).setConfiguration(configData, overallState, changed);
        }
    }

    /**
     * The probe must be an InterceptorProbe, or this cast throws ClassCastException; the same
     * holds for the two exit hooks below.
     */
    public void onEnter(Object obj, Class cls, String name, String signature, String returnType, Object[] argsObj) throws Throwable {
        ((InterceptorProbe) probe).interceptionEnter(this, obj, cls, name, signature, returnType, argsObj);
    }

    public void onExit(Object obj, Class cls, String name, String signature, String returnType, Object argsObj) throws Throwable {
        ((InterceptorProbe) probe).interceptionExit(this, obj, cls, name, signature, returnType, argsObj);
    }

    public void onExceptionExit(Object obj, Class cls, String name, String signature, String returnType, Throwable t) throws Throwable {
        ((InterceptorProbe) probe).interceptionExceptionExit(this, obj, cls, name, signature, returnType, t);
    }

    /**
     * Accepts every class name.
     */
    public boolean shouldRecord(String className) {
        return true;
    }

    public MetaDataImpl getMetaData() {
        return metaData;
    }

    public int getIndex() {
        return probeIndex;
    }

    public boolean isDisabledOrFiltered() {
        return filtered || configurationState == ToggleState.DISABLED;
    }

    @Override
    public int getProbeIndex() {
        return getIndex();
    }

    public void setProbeIndex(int probeIndex) {
        this.probeIndex = probeIndex;
    }

    public PayloadInfo createPayloadInfo(String name) {
        return createPayloadInfo(name, null);
    }

    public PayloadInfo createPayloadInfo(String name, Object descObj) {
        // 0x7FFFFFFF is Integer.MAX_VALUE, the initial probeIndex, so this throws when no index
        // was ever supplied.
        if (probeIndex == 0x7FFFFFFF) {
            throw new UnsupportedOperationException("Return an InterceptorMetaData object in getMetaData to be able to add payload");
        }
        com.zendeno.agent.probe.payload.InterceptorPayloadInfo payloadInfo = new com.zendeno.agent.probe.payload.InterceptorPayloadInfo(this, name, descObj, probeIndex);
        // The recorder's timing provider stamps timing and id on the new info before the caller
        // receives it.
        recorder.getTimingProvider().fillTimingAndId(payloadInfo);
        return payloadInfo;
    }

    public void push(PayloadInfo pi) {
        payloadStack.push(pi);
    }

    /**
     * Returns null on an empty stack instead of throwing, so callers must check the result.
     */
    public PayloadInfo pop() {
        if (payloadStack.isEmpty()) {
            return null;
        }
        return (PayloadInfo) payloadStack.pop();
    }

    public boolean isPayloadStackEmpty() {
        return payloadStack.isEmpty();
    }

    public void addPayloadInfo(PayloadInfo pi) {
        addPayloadInfo(pi, null);
    }

    /**
     * pi must be a BasePayloadInfo, and ev, when non-null, an EntryEvent, or the casts throw.
     */
    public void addPayloadInfo(PayloadInfo pi, ProbeEvent ev) {
        recorder.addPayloadInfo((BasePayloadInfo) pi, (EntryEvent) ev);
    }

    /**
     * Open events (type 1) ask for the counter to be created and close events (type 2) for it to
     * be removed; custom types, 10 and above, do neither. With a null key the event carries no
     * control object.
     */
    private EntryEvent createEvent(int type, Object keyObj) {
        EntryEvent ev = newEvent(type);
        if (keyObj != null) {
            ev.setControlObject(getCounter(keyObj, type == 1, type == 2));
        }
        return ev;
    }

    private EntryEvent newEvent(int type) {
        EntryEvent ev;
        // Without metadata a plain EntryEvent is built. Otherwise BaseProbeEvent.create takes the
        // event kind and the secondary-payload setting from the metadata.
        if (metaData == null) {
            ev = new EntryEvent(type);
        } else {
            com.zendeno.agent.probe.event.EventType eventKind = metaData.getEventType();
            ev = (EntryEvent) BaseProbeEvent
                    .create(type, metaData.isSecondaryPayloads(), eventKind, true);
        }
        return ev;
    }

    private EntryEvent createEvent(int type, BasePayloadInfo pi, Object obj) {
        return createEvent(type, obj).fillFromPayload(pi);
    }

    public ProbeEvent createOpenEvent(PayloadInfo pi, Object keyObj) {
        return createEvent(1, (BasePayloadInfo) pi, keyObj);
    }

    public ProbeEvent createCloseEvent(PayloadInfo pi, Object keyObj) {
        return createEvent(2, (BasePayloadInfo) pi, keyObj);
    }

    /**
     * Custom types are shifted by 10, so type 3 becomes event type 13, which keeps 1 and 2 free
     * for open and close.
     */
    public ProbeEvent createCustomEvent(PayloadInfo pi, int type, Object keyObj) {
        return createEvent(10 + type, (BasePayloadInfo) pi, keyObj);
    }

    public ProbeEvent createOpenEvent(String name, Object keyObj) {
        return createEvent(1, keyObj).fromName(name);
    }

    public ProbeEvent createOpenEvent(String name) {
        return createEvent(1, null).fromName(name);
    }

    public ProbeEvent createOpenEvent(String name, Object keyObj, Object[] parameters) {
        return createOpenEvent(name, keyObj, 0, parameters);
    }

    /**
     * The counter fetched or created for the key is tagged with method and parameters. If no
     * counter comes back, the event is still returned, but without a control object.
     */
    public ProbeEvent createOpenEvent(String name, Object keyObj, int method, Object[] parameters) {
        EntryEvent ev = newEvent(1);
        if (keyObj != null) {
            ControlObject counter = getCounter(keyObj, true, false);
            if (counter != null) {
                ev.setControlObject(counter);
                counter.setType(method);
                counter.setAdditionalData(parameters);
            }
        }
        return ev.fromName(name);
    }

    /**
     * The counter is removed as it is fetched, and its descriptor names the event; when there is
     * no counter, the name is null.
     */
    public ProbeEvent createCloseEvent(Object keyObj) {
        EntryEvent ev = newEvent(2);
        ControlObject closeCounter = getCounter(keyObj, false, true);
        if (closeCounter != null) {
            ev.setControlObject(closeCounter);
            ev.fromDescriptor(closeCounter.getDescriptor());
        } else {
            ev.fromName(null);
        }
        return ev;
    }

    /**
     * counter must be non-null, because its descriptor is read without a check.
     */
    public ProbeEvent createCloseEvent(ControlObject counter) {
        EntryEvent ev = newEvent(2);
        ev.setControlObject(counter);
        ev.fromDescriptor(counter.getDescriptor());
        return ev;
    }

    public ProbeEvent createCloseEvent(String name, Object keyObj) {
        return createEvent(2, keyObj).fromName(name);
    }

    public ProbeEvent createCustomEvent(String name, int type, Object keyObj) {
        return createEvent(10 + type, keyObj).fromName(name);
    }

    /**
     * Looks up the counter without creating or removing it and without dropping its creation info;
     * an unknown key does nothing.
     */
    public void endEvent(Object keyObj) {
        ControlObject counter = getCounter(keyObj, false, false, false);
        if (counter != null) {
            counter.setCurrentState(3);
        }
    }

    /**
     * Sets the counter state to 10 + type, the same numbering that createCustomEvent uses.
     */
    public void startCustomState(Object keyObj, int type) {
        ControlObject counter = getCounter(keyObj, false, false, false);
        if (counter != null) {
            counter.setCurrentState(10 + type);
        }
    }

    public String getOpenEventDescription(Object keyObj) {
        if (keyObj != null) {
            ControlObject counter = getCounter(keyObj, false, false, false);
            // Returns the descriptor text only when the key maps to a counter that has a
            // descriptor; otherwise returns null.
            if (counter != null && counter.getDescriptor() != null) {
                Descriptor value = counter.getDescriptor();
                return value != null ? value.getText() : null;
            }
        }
        return null;
    }

    public Descriptor getOpenEventDescriptor(Object keyObj, int state, boolean createIfMissing) {
        if (keyObj != null) {
            // createIfMissing fills the fourth getCounter argument, while create and remove stay
            // false.
            ControlObject counter = getCounter(keyObj, false, false, createIfMissing);
            if (counter != null) {
                // A state of 0 or more maps to state + 10, so 2 becomes 12; any negative state
                // maps to 3, the value endEvent also sets.
                counter.setCurrentState(state > -1 ? state + 10 : 3);
                return counter.getDescriptor();
            }
        }
        return null;
    }

    public void addEvent(ProbeEvent pe) {
        // Uses event level 1 when none is given.
        addEvent(pe, 1);
    }

    public void addEvent(ProbeEvent pe, int event) {
        recorder.addEvent((EntryEvent) pe, event);
    }

    /**
     * Answers by class and interface name through a per-thread cache, so each class and name pair
     * has its hierarchy walked once per thread, and false results are cached too. A null object
     * returns false without touching the cache.
     */
    public boolean implementsInterface(Object obj, String interfaceName) {
        if (obj == null) {
            return false;
        }
        Class cls = obj.getClass();
        // per-thread cache: class -> (interface name -> result)
        Map map = (Map) interfaceCache.get();
        Map classCache = (Map) map.get(cls);
        if (classCache == null) {
            classCache = new HashMap();
            map.put(cls, classCache);
        }
        Boolean result = (Boolean) classCache.get(interfaceName);
        if (result == null) {
            result = searchHierarchy(cls, interfaceName); 
            classCache.put(interfaceName, result);
        }
        return result;
    }

    public boolean isTargetMethod(String methodName, String methodDesc, String targetName, String targetDesc) {
        // Both name and descriptor must match exactly; a null methodName or methodDesc throws
        // NullPointerException.
        return methodName.equals(targetName) && methodDesc.equals(targetDesc);
    }

    public boolean isRecording() {
        return recorder.isRecording();
    }

    /**
     * Searches depth first: each directly implemented interface is compared by its fully qualified
     * name and then searched for superinterfaces, before the walk moves on to the superclass. Only
     * interface names are compared, never class names. For example, a class that implements List
     * matches "java.util.Collection" through the recursion into List.
     */
    private static Boolean searchHierarchy(Class cls, String interfaceName) {
        Class[] classList = cls.getInterfaces();
        int count = classList.length;
        for (int i = 0; i < count; i++) {
            Class superClass = classList[i];
            if (superClass.getName().equals(interfaceName) || searchHierarchy(superClass, interfaceName)) {
                return Boolean.TRUE;
            }
        }
        Class superClass = cls.getSuperclass();
        // A class with no superclass, such as Object, an interface or a primitive type, ends the
        // search with false.
        if (superClass == null) {
            return Boolean.FALSE;
        }
        return searchHierarchy(superClass, interfaceName);
    }
    
    @Override
    public InterceptionMethod[] getInterceptionMethods() {
        return probe instanceof InterceptorProbe ? ((InterceptorProbe) probe).getInterceptionMethods() : null;
    }

    
    public Map getMap() {
        return map;
    }

    public ControlObject getCounter(Object keyObj, Object creationInfo) {
        return recorder.getCounter(keyObj, creationInfo);
    }

    public void clearCounter(Object keyObj) {
        recorder.clearCounter(keyObj);
    }

    public void addPayloadInfo(BasePayloadInfo pi) {
        recorder.addPayloadInfo(pi);
    }

    public boolean isEventRecording() {
        return recorder.isEventRecording();
    }

    /**
     * This public form always passes true as the fourth argument, so creation info is dropped.
     */
    public ControlObject getCounter(Object keyObj, boolean create, boolean remove) {
        return getCounter(keyObj, create, remove, true);
    }

    private ControlObject getCounter(Object keyObj, boolean create, boolean remove, boolean removeCreationInfo) {
        return recorder.getCounter(keyObj, create, remove, removeCreationInfo);
    }

    public ToggleState getConfigurationState() {
        return configurationState;
    }

}
