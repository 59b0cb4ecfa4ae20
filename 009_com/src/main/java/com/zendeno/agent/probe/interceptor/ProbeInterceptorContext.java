/*
 * Connects one probe to its recorders. The constructor builds an InterceptorRecorder of the
 * requested subclass by reflection, uses that same object as the EventRecorder when the subclass
 * is one, and otherwise makes a separate EventRecorder. It then copies event settings from the
 * probe's metadata. Interception callbacks are forwarded to the probe with this context, and the
 * probe calls back to create payload infos and open, close, custom or named events. Those events
 * take their usage state from the recorder's per-instance lookup and are finally handed back to
 * the recorder.
 */
package com.zendeno.agent.probe.interceptor;

import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.ThreadLocalProvider;
import com.zendeno.agent.probe.ContextualProbe;
import com.zendeno.agent.probe.EnhancedInterceptorContext;
import com.zendeno.agent.probe.ProbeSettings;
import com.zendeno.agent.probe.SamplingState;
import com.zendeno.agent.probe.definition.Enablement;
import com.zendeno.agent.probe.event.CaptureMode;
import com.zendeno.agent.probe.event.EventFactory;
import com.zendeno.agent.probe.event.ProbeEventImpl;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.payload.PayloadInfoImpl;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.structures.StackMode;
import com.zendeno.agent.probe.structures.StateStructure;
import com.zendeno.agent.probe.structures.UsageState;
import com.zendeno.api.agent.probe.InterceptorProbe;
import com.zendeno.api.agent.probe.PayloadInfo;
import com.zendeno.api.agent.probe.Probe;
import com.zendeno.api.agent.probe.ProbeEvent;
import com.zendeno.api.agent.probe.ThreadLocalStack;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Interceptor context of a probe that creates and records its events and payloads
 */
public class ProbeInterceptorContext extends ProbeBase implements EnhancedInterceptorContext {

    /**
     * createPayloadInfo throws when the context's level equals this value.
     */
    public static final int UNLIMITED_LEVEL = Integer.MAX_VALUE;
    /**
     * Receives payloads, events and every usage-state lookup made through findStateInternal.
     */
    private final InterceptorRecorder recorder;
    /**
     * Same object as recorder when the recorder subclass extends EventRecorder, otherwise a
     * separate instance; metadata flags, structures, releases and cache flushes go here.
     */
    private final EventRecorder eventRecorder;
    /**
     * Changed only by applyConfiguration when the new value is not UNCHANGED; DISABLED makes
     * shouldSkip return true.
     */
    private Enablement enablement = Enablement.ENABLED;
    private boolean skipRecording;

    private final MetaDataImpl metaData;
    /**
     * These four settings are fixed in the constructor from the metadata, or defaulted without it,
     * and are read by createEventShell for every event.
     */
    private final CaptureMode captureMode;
    private final boolean secondaryPayloads;
    private final int payloadCount;
    private final StackMode stackMode;
    private final int level;
    /**
     * Handed out as is by getMap, so callers change this map in place.
     */
    private final Map attributes = new HashMap();
    private String name;
    /**
     * Holds payload infos through push and pop; pop returns null on an empty stack instead of
     * calling pop.
     */
    private final ThreadLocalStack<PayloadInfo> payloadStack = new ThreadLocalStack<>();
    /**
     * Caches implementsInterfaceDeep results per class and interface name; WeakHashMap keys let a
     * class drop out of the cache once it is otherwise unreachable.
     */
    private final ThreadLocal<Map<Class, Map<String, Boolean>>> implementsCache = ThreadLocalProvider.getInstance().createThreadLocal(WeakHashMap::new);


    /**
     * A null probe is allowed and leaves metadata null, which selects the defaults further down. A
     * contextual probe receives this context before the recorder exists, so it must not use the
     * recorder inside setContext. The recorder subclass needs a public constructor taking (Probe,
     * MetaDataImpl, int, ProbeInterceptorContext).
     */
    public ProbeInterceptorContext(String name, Class<? extends InterceptorRecorder> recorderSubclass, Probe probe, int level) {
        super(probe);
        this.level = level;
        this.name = name;

        if (probe != null) {
            // The probe's metadata must be a MetaDataImpl or null; any other type fails this cast
            // outside the try block below.
            metaData = (MetaDataImpl) probe.getMetaData();

            if (probe instanceof ContextualProbe) {
                ((ContextualProbe) probe).setContext(this);
            }
        } else {
            metaData = null;
        }

        // getConstructor finds only public constructors, and any reflection or constructor failure
        // is rethrown as a RuntimeException, so construction either yields a recorder or fails.
        try {
            Constructor<? extends InterceptorRecorder> cons = recorderSubclass.getConstructor(Probe.class, MetaDataImpl.class, int.class, ProbeInterceptorContext.class);
            // metaData is already assigned here, so getMetaData passes the probe's metadata into
            // the recorder.
            recorder = cons.newInstance(probe, getMetaData(), level, this);
            if (probe instanceof ContextualProbe) {
                ((ContextualProbe) probe).setRecorder(recorder);
            }
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
        // Reusing the recorder when it is an EventRecorder keeps a single recorder, so settings
        // made through eventRecorder apply to the same object.
        if (EventRecorder.class.isAssignableFrom(recorderSubclass)) {
            this.eventRecorder = (EventRecorder) recorder;
        } else {
            this.eventRecorder = new EventRecorder(probe, getMetaData(), level, this);
        }

        // Uncapped, untimed and heap-walker flags are set only on the event recorder, and the
        // event settings come from the event metadata.
        if (metaData != null) {
            this.eventRecorder.setUncappedEvents(metaData.isUncappedEvents());
            this.eventRecorder.setUntimed(metaData.isUntimed());
            this.eventRecorder.setUncappedPayloads(metaData.isUncappedPayloads());

            this.eventRecorder.setHeapWalkerControlObject(metaData.isHeapWalkerControlObject());
            this.captureMode = metaData.getEventMetaData().getCaptureMode();
            this.secondaryPayloads = metaData.isSecondaryPayloads();
            this.payloadCount = metaData.getEventMetaData().getPayloadDefinitions().size();
            this.stackMode = metaData.getEventMetaData().getStackMode();
        } else {
            // Without metadata: duration-only capture, no secondary payloads, zero payload
            // definitions and full stacks.
            this.captureMode = CaptureMode.DURATION_ONLY;
            this.secondaryPayloads = false;
            this.payloadCount = 0;
            this.stackMode = StackMode.FULL;
        }

    }

    /**
     * A contextual probe may supply its own callee class name; a null answer falls back to base
     * name + "P" + level + "Callee".
     */
    @Override
    public String getCalleeClassName(String baseName) {
        if (probe instanceof ContextualProbe) {
            String newName = ((ContextualProbe) probe).getOverrideTargetClassName(baseName);
            if (newName != null) {
                return newName;
            }
        }
        return super.getCalleeClassName(baseName);
    }

    /**
     * skipRecording is set after full construction by the other constructor, so it is still false
     * while the recorder is being built.
     */
    public ProbeInterceptorContext(String name, Class<? extends InterceptorRecorder> recorderSubclass, Probe probe, int level, boolean skipRecording) {
        this(name, recorderSubclass, probe, level);
        this.skipRecording = skipRecording;
    }

    public String getName() {
        return name;
    }

    public SamplingState getSamplingState() {
        return recorder.getSamplingState();
    }

    public EventRecorder getEventRecorder() {
        return eventRecorder;
    }

    public InterceptorRecorder getInterceptorState() {
        return recorder;
    }

    /**
     * UNCHANGED keeps the current enablement, but the contextual probe always receives the
     * original argument, UNCHANGED included.
     */
    public void applyConfiguration(ProbeSettings ps, Enablement enp, final boolean inheritParentConfiguration) {
        if (enp != Enablement.UNCHANGED) {
            enablement = enp;
        }
        if (probe instanceof ContextualProbe) {
            ((ContextualProbe) probe).setConfiguration(ps, enp, inheritParentConfiguration);
        }
    }

    /**
     * These three callbacks cast the probe, so they only work when it is an InterceptorProbe, and
     * they pass this context to it.
     */
    @Override
    public void enterInterception(Object o, Class clazz, String className, String intName, String intDesc, Object[] params) throws Throwable {
        ((InterceptorProbe) probe).interceptionEnter(this, o, clazz, className, intName, intDesc, params);
    }

    @Override
    public void exitInterception(Class clazz, String className, String intName, String intDesc, Object retVal) throws Throwable {
        ((InterceptorProbe) probe).interceptionExit(this, clazz, className, intName, intDesc, retVal);
    }

    @Override
    public void exceptionExit(Class clazz, String className, String intName, String intDesc, Throwable t) throws Throwable {
        ((InterceptorProbe) probe).interceptionExceptionExit(this, clazz, className, intName, intDesc, t);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isTargeted(String baseClassName) {
        // Every callee name counts as targeted for this context.
        return true;
    }

    public MetaDataImpl getMetaData() {
        return metaData;
    }

    /**
     * Level of detail implicated by this probe
     *
     * @return a probe inherent level (depth)
     */
    public int getLevel() {
        return level;
    }

    /**
     * This checks if recording is skipped for this context or the probe is disabled
     *
     * @return true if this is to be skipped
     */
    public boolean shouldSkip() {
        // True when the context was built with skipRecording or the latest configuration set
        // DISABLED.
        return skipRecording || enablement == Enablement.DISABLED;
    }

    /**
     * @return level (depth)
     */
    @Override
    public int getProbeIndex() {
        // The level doubles as probe index, so a context at level 2 gets the callee suffix "P2".
        return getLevel();
    }

    /**
     * Create an instance for linking intermediate or pure payload
     *
     * @param interceptId the mandatory intercept id
     * @return a payload info tag to be used with future calls
     */
    @Override
    public PayloadInfo createPayloadInfo(String interceptId) {
        return createPayloadInfo(interceptId, null);
    }

    /**
     * Create an instance for linking intermediate or pure payload
     *
     * @param interceptId a distinct intercept id
     * @param payload     a arbitrary payload provided by the interception method
     * @return payload info
     */
    @Override
    public PayloadInfo createPayloadInfo(String interceptId, Object payload) {
        // Refused at UNLIMITED_LEVEL, as the exception message says; the info is registered with
        // the recorder before the caller gets it.
        if (level == UNLIMITED_LEVEL) {
            throw new UnsupportedOperationException("Return an InterceptorMetaData object in getMetaData to be able to add payload");
        }
        PayloadInfoImpl pi = new PayloadInfoImpl(this, interceptId, payload, level);
        // Registration comes first so the recorder already knows this info when events or payload
        // calls refer to it.
        recorder.registerPayloadInfo(pi);
        return pi;
    }

    @Override
    public void push(PayloadInfo pi) {
        payloadStack.push(pi);
    }

    @Override
    public PayloadInfo pop() {
        // The empty check makes pop return null instead of failing on an empty stack.
        return payloadStack.isEmpty() ? null : payloadStack.pop();
    }

    @Override
    public boolean isPayloadStackEmpty() {
        return payloadStack.isEmpty();
    }

    @Override
    public void addPayloadInfo(PayloadInfo payloadInfo) {
        addPayload(null, payloadInfo);
    }

    public void addPayload(ProbeThreadManager ptm, PayloadInfo payloadInfo) {
        // The cast means only BasePayloadInfo instances, such as those from createPayloadInfo, can
        // be added; ptm may be null, as addPayloadInfo passes.
        recorder.addPayloadInfo(ptm, (BasePayloadInfo) payloadInfo);
    }

    /**
     * Creates an event of the given kind and attaches the usage state of the holder instance, if any
     *
     * @param kind           event kind
     * @param holderInstance caller object, may be null
     * @return an event instance
     */
    private ProbeEventImpl createEvent(ProbeThreadManager ptm, int kind, Object holderInstance) {
        // Kind 1 opens, 2 closes and 10 and up are custom. Only an open lookup copies data, and
        // only a close lookup stops; findStateFor always overrides previous state. With a null
        // holder no lookup runs and the event carries no usage state.
        ProbeEventImpl event = createEventShell(kind);
        if (holderInstance != null) {
            boolean copyData = kind == 1;
            boolean payLoad = kind == 2;
            UsageState usageState = findStateFor(ptm, holderInstance, copyData, payLoad);
            event.setUsageState(usageState);
        }
        return event;
    }

    private ProbeEventImpl createEventShell(int kind) {
        ProbeEventImpl event;
        // Without metadata the plain constructor is used; otherwise EventFactory builds the event
        // from the settings fixed in the constructor.
        if (metaData == null) {
            event = new ProbeEventImpl(kind);
        } else {
            event = (ProbeEventImpl) EventFactory.create(kind, secondaryPayloads, captureMode, stackMode, payloadCount, true);
        }
        return event;
    }

    private ProbeEventImpl createEventWithPayload(ProbeThreadManager ptm, int kind, BasePayloadInfo payloadInfo, Object holderInstance) {
        return createEvent(ptm, kind, holderInstance).withPayload(payloadInfo);
    }

    public ProbeEvent openEvent(ProbeThreadManager ptm, PayloadInfo payloadInfo, Object holderInstance) {
        return createEventWithPayload(ptm, 1, (BasePayloadInfo) payloadInfo, holderInstance);
    }

    public ProbeEvent closeEvent(ProbeThreadManager ptm, PayloadInfo payloadInfo, Object holderInstance) {
        return createEventWithPayload(ptm, 2, (BasePayloadInfo) payloadInfo, holderInstance);
    }

    public ProbeEvent customEvent(ProbeThreadManager ptm, PayloadInfo payloadInfo, int customIndex, Object holderInstance) {
        // Custom kinds are offset by 10, so customIndex 0 gives kind 10 and customIndex 3 gives
        // kind 13.
        return createEventWithPayload(ptm, 10 + customIndex, (BasePayloadInfo) payloadInfo, holderInstance);
    }

    /**
     * Same state lookup as a payload open event, but the event is labelled with the interceptor id
     * instead of a payload.
     */
    public ProbeEvent openNamedEvent(ProbeThreadManager ptm, String interceptorId, Object holderInstance) {
        ProbeEventImpl event = createEvent(ptm, 1, holderInstance);
        return event.withName(this, interceptorId);
    }

    public ProbeEvent openNamedEventWithArgs(ProbeThreadManager ptm, String interceptorId, Object holderInstance, Object[] args) {
        // Arguments are attached with argCount 0; openEventWithIndex passes a real count.
        return openEventFull(ptm, interceptorId, holderInstance, 0, args);
    }

    /**
     * The interface methods below delegate with a null ProbeThreadManager.
     */
    @Override
    public ProbeEvent createOpenEvent(PayloadInfo payloadInfo, Object holderInstance) {
        return openEvent(null, payloadInfo, holderInstance);
    }

    @Override
    public ProbeEvent createCloseEvent(PayloadInfo payloadInfo, Object holderInstance) {
        return closeEvent(null, payloadInfo, holderInstance);
    }

    @Override
    public ProbeEvent createCustomEvent(PayloadInfo payloadInfo, int customIndex, Object holderInstance) {
        return customEvent(null, payloadInfo, customIndex, holderInstance);
    }

    @Override
    public ProbeEvent createOpenEvent(String interceptorId, Object instance) {
        return openNamedEvent(null, interceptorId, instance);
    }

    /**
     * No lookup is made; the given state, possibly null, is set directly on an open event.
     */
    public ProbeEvent openEventWithState(String interceptorId, UsageState usageState) {
       ProbeEventImpl event = createEventShell(1).withName(this, interceptorId);
        event.setUsageState(usageState);
        return event;
    }

    @Override
    public ProbeEvent createOpenEvent(String interceptorId, Object holderInstance, Object[] args) {
        return openNamedEventWithArgs(null, interceptorId, holderInstance, args);
    }

    public ProbeEvent createNamedEvent(String interceptorId) {
        return openNamedEvent(null, interceptorId, null);
    }

    public ProbeEvent openEventWithIndex(String interceptorId, Object holderInstance, int argCount, Object[] args) {
        return openEventFull(null, interceptorId, holderInstance, argCount, args);
    }

    /**
     * Looks up with copy and override but without stop. The argument count and arguments are
     * stored only when a state is found, and the name is attached in either case.
     */
    public ProbeEvent openEventFull(ProbeThreadManager ptm, String interceptorId, Object holderInstance, int argCount, Object[] args) {
        ProbeEventImpl event = createEventShell(1);
        if (holderInstance != null) {
            UsageState usageState = findStateFor(ptm, holderInstance, true, false);
            if (usageState != null) {
                event.setUsageState(usageState);
                usageState.setArgumentCount(argCount);
                usageState.setArguments(args);
            }
        }

        return event.withName(this, interceptorId);
    }

    public ProbeEvent openEventFor(Object holderInstance) {
        return openEventForObject(null, holderInstance);
    }

    /**
     * Always a close-kind event whose lookup stops the state. The description comes from the state
     * when one is found; otherwise the event gets a null name.
     */
    public ProbeEvent openEventForObject(ProbeThreadManager ptm, Object holderInstance) {
        ProbeEventImpl event = createEventShell(2);
        UsageState usageState = findStateFor(ptm, holderInstance, false, true);
        if (usageState != null) {
            event.setUsageState(usageState);
            event.withDescription(this, usageState.getDescription());
        } else {
            event.withName(this, null);
        }
        return event;
    }

    /**
     * usageState must not be null, because its description is read.
     */
    public ProbeEvent openEventFromState(UsageState usageState) {
        ProbeEventImpl event = createEventShell(2);
        event.setUsageState(usageState);
        event.withDescription(this, usageState.getDescription());
        return event;
    }

    @Override
    public ProbeEvent createCloseEvent(String interceptorId, Object instance) {
       return closeNamedEvent(null, interceptorId, instance);
    }

    @Override
    public ProbeEvent createCustomEvent(String interceptorId, int customIndex, Object holderInstance) {
        return customNamedEvent(null, interceptorId, customIndex, holderInstance);
    }

    public ProbeEvent closeNamedEvent(ProbeThreadManager ptm, String interceptorId, Object holderInstance) {
        ProbeEventImpl event = createEvent(ptm, 2, holderInstance);
        return event.withName(this, interceptorId);
    }

    public ProbeEvent customNamedEvent(ProbeThreadManager ptm, String interceptorId, int customIndex, Object holderInstance) {
        ProbeEventImpl event = createEvent(ptm, 10 + customIndex, holderInstance);
        return event.withName(this, interceptorId);
    }


    public void markEvent(ProbeThreadManager ptm, Object holderInstance) {
        // Looks up without copy, stop or override and marks the found state with kind 3; nothing
        // happens when no state exists.
        UsageState usageState = findStateInternal(ptm, holderInstance, false, false, false);
        if (usageState != null) {
            usageState.setEventKind(3);
        }
    }

    @Override
    public void startCustomState(Object holderInstance, int customIndex) {
        markStateFlag(null, holderInstance, customIndex, false);
    }

    public void markState(ProbeThreadManager ptm, Object holderInstance, int customIndex) {
        markStateFlag(ptm, holderInstance, customIndex, false);
    }

    /**
     * Sets the state's kind to customIndex + 10, so customIndex 2 gives kind 12; overridePrevious
     * is passed to the lookup.
     */
    public void markStateFlag(ProbeThreadManager ptm, Object holderInstance, int customIndex, boolean overridePrevious) {
        UsageState usageState = findStateInternal(ptm, holderInstance, false, false, overridePrevious);
        if (usageState != null) {
            usageState.setEventKind(customIndex + 10);
        }
    }

    @Override
    public String getOpenEventDescription(Object holderInstance) {
        return getDescription(null, holderInstance);
    }

    /**
     * Returns the description's toString, or null for a null holder, no state or no description.
     */
    public String getDescription(ProbeThreadManager ptm, Object holderInstance) {
        if (holderInstance != null) {
            UsageState usageState = findStateInternal(ptm, holderInstance, false, false, false);
            if (usageState != null && usageState.getDescription() != null) {
                Object description = usageState.getDescription();
                return description != null ? description.toString() : null;
            }
        }
        return null;
    }

    @Override
    public Object getOpenEventDescriptor(Object holderInstance, int customIndex, boolean overridePrevious) {
        return getDescriptor(null, holderInstance, customIndex, overridePrevious);
    }

    public Object getDescriptor(ProbeThreadManager ptm, Object holderInstance, int customIndex, boolean overridePrevious) {
        if (holderInstance != null) {
            UsageState usageState = findStateInternal(ptm, holderInstance, false, false, overridePrevious);
            if (usageState != null) {
                // A negative customIndex marks kind 3, so -1 gives 3, while 0 gives 10 and 4 gives
                // 14. The description is returned after marking.
                usageState.setEventKind(customIndex > -1 ? customIndex + 10 : 3);
                return usageState.getDescription();
            }
        }
        return null;
    }

    @Override
    public void addEvent(ProbeEvent event) {
        // addEvent always records with kind 1, whatever the event itself was created as.
        addEventOfKind(event, 1);
    }

    public void addEventOfKind(ProbeEvent event, int kind) {
        recorder.addEvent((ProbeEventImpl) event, kind);
    }

    @Override
    public boolean implementsInterface(Class clazz, String className) {
        // Results are cached per thread, per class and per interface name, so the recursive walk
        // runs once for each pair on each thread.
        Map<Class, Map<String, Boolean>> cache = implementsCache.get();
        Map<String, Boolean> m = cache.get(clazz);
        if (m == null) {
            m = new HashMap<>();
            cache.put(clazz, m);
        }
        Boolean val = m.get(className);
        if (val == null) {
            val = implementsInterfaceDeep(clazz, className);
            m.put(className, val);
        }
        return val;
    }

    @Override
    public boolean isTargetMethod(final String ownClassName, final String methodName, final String calleeName, final String targetMethodName) {
        // Both names must match exactly; the target names are taken as the callee's.
        return ownClassName.equals(calleeName) && methodName.equals(targetMethodName);
    }

    @Override
    public boolean isRecording() {
        return recorder.isRecording();
    }

    /**
     * Checks each direct interface and, recursively, its superinterfaces, then repeats on the
     * superclass until there is none. Only interface names are compared, in Class.getName form
     * with dots. Example: ArrayList and "java.util.Collection" match through List.
     */
    public static Boolean implementsInterfaceDeep(Class clazz, String className) {
        Class[] intfs = clazz.getInterfaces();
        for (Class intf : intfs) {
            if (intf.getName().equals(className)) {
                return true;
            } else if (implementsInterfaceDeep(intf, className)) {
                return true;
            }
        }
        Class superclass = clazz.getSuperclass();
        return superclass == null ? Boolean.FALSE : implementsInterfaceDeep(superclass, className);
    }


    @Override
    public Map getMap() {
        return attributes;
    }

    public UsageState findState(Object target, Object payload, boolean sysCopy, boolean isStopped) {
        return recorder.findState(target, payload, sysCopy, isStopped);
    }

    public void releaseState(Object instance) {
        recorder.releaseState(instance);
    }

    public void addPayloadState(ProbeThreadManager ptm, BasePayloadInfo payloadInfo) {
        recorder.addPayloadState(ptm, payloadInfo);
    }

    public boolean isCapped() {
        return recorder.isCapped();
    }

    public boolean isPayloadCapped() {
        return recorder.isPayloadCapped();
    }

    /**
     * Used for event creation: overridePrevious is always true here, while findOrCreateState
     * passes false for every flag.
     */
    public UsageState findStateFor(ProbeThreadManager ptm, Object holderInstance, boolean copyData, boolean stop) {
        return findStateInternal(ptm, holderInstance, copyData, stop, true);
    }

    public UsageState findOrCreateState(Object holderInstance) {
        return findStateInternal(null, holderInstance, false, false, false);
    }

    /**
     * Every state lookup in this class funnels through the recorder's lookupState.
     */
    private UsageState findStateInternal(ProbeThreadManager ptm, Object holderInstance, boolean copyData, boolean stopNow, boolean overridePrevious) {
        return recorder.lookupState(ptm, holderInstance, copyData, stopNow, overridePrevious);
    }

    /**
     * These calls go to eventRecorder, which may be a different object from recorder.
     */
    public StateStructure getStructure(Object index) {
        return eventRecorder.getStructure(index);
    }

    public Enablement getEnablement() {
        return enablement;
    }

    public void releaseObject(Object instance) {
        eventRecorder.releaseObject(instance);
    }

    public void addPayloadInfoState(BasePayloadInfo cpi) {
        recorder.addPayloadInfoState(cpi);
    }

    public void flushCache() {
        eventRecorder.flushCache();
    }

}
