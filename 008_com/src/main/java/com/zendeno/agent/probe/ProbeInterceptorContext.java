/*
 * Tracks the recording state of one probe. It maps intercepted objects to ControlObject states,
 * turns probe callbacks into open, close and custom events, and aggregates payload hotspots and
 * telemetry samples. Events are built by the create*Event methods, which attach a state found or
 * made by findState, and are then passed to processEvent, which opens, closes or samples that
 * state and may append the event to a capped store. setRecording(true, ...) must run before events
 * are kept, since it allocates the store, state index, closed list and telemetry arrays; reset
 * drops them again. collectTelemetry drains per-interval counters into buckets, and the write and
 * save methods serialize states, events, buckets, trackers and payloads as lists in which each
 * record is preceded by true and the list ends with false. The lock object guards recording flags,
 * stores and pruning, pendingObjects guards the trackers, and stateByObject is locked for
 * object-to-state lookups.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.Agent;
import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.probe.events.ChildEvent;
import com.zendeno.agent.probe.events.EntryEvent;
import com.zendeno.agent.probe.event.EventType;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.payload.MementoPayloadInfo;
import com.zendeno.agent.probe.payload.CompositePayloadInfo;
import com.zendeno.agent.probe.structures.CappedEventStore;
import com.zendeno.agent.probe.structures.ControlObject;
import com.zendeno.agent.probe.structures.EventStore;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.structures.MetaDataSerializer;
import com.zendeno.agent.probe.structures.ListenerRegistry;
import com.zendeno.agent.probe.structures.TelemetryDescriptor;
import com.zendeno.agent.probe.structures.StatsTracker;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.agent.util.collections.CappedList;
import com.zendeno.agent.util.weak.SynchronizedIdentityMap;
import com.zendeno.agent.util.collections.primitive.IntMap;
import com.zendeno.agent.util.collections.primitive.IntHashMap;
import com.zendeno.agent.probe.define.ToggleState;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongList;
import com.zendeno.api.agent.ProbeObjectType;
import com.zendeno.api.agent.ProbeValueType;
import com.zendeno.agent.probe.structures.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorProbe;
import com.zendeno.api.agent.probe.PayloadInfo;
import com.zendeno.api.agent.probe.Probe;
import com.zendeno.api.agent.probe.ProbeEvent;
import com.zendeno.api.agent.probe.TelemetryProbe;
import com.zendeno.api.agent.probe.ThreadLocalStack;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProbeInterceptorContext extends AnnotationTarget implements EnhancedInterceptorContext {
    /**
     * Upper bound on distinct entries in payloadInfos before mergePayload prunes them; it is read
     * once from the system property zendeno.maximumPayloadHotspots and defaults to 10000.
     */
    public static final int maximumPayloadHotspots = Integer.getInteger("zendeno.maximumPayloadHotspots", 10000);

    final static public String NO_CREATION_INFO = "<no creation info available>";

    /**
     * eventStore holds recorded events, stateIndex maps state ids to states that are currently
     * open, and closedStates keeps states closed by a close event. setRecording creates all three,
     * and reset sets them to null.
     */
    protected EventStore eventStore;
    protected IntMap stateIndex;
    protected CappedList closedStates;

    /**
     * Monitor for the recording flags, the event store, the state containers, telemetry
     * accumulation and payload pruning.
     */
    private final Object lock = new Object();
    private boolean recording = false;
    private boolean recordEvents = false;

    /**
     * The pending flags start as copies of the false defaults. writeFlags reports them and then
     * clears them, so each change is reported once.
     */
    private boolean pendingChanged = recording;
    private boolean pendingRecordEvents = recordEvents;

    private Map customData = new HashMap();

    /**
     * push and pop go through this stack; pop returns null on an empty stack instead of calling
     * into it.
     */
    private ThreadLocalStack payloadStack = new ThreadLocalStack();
    /**
     * Holds a Map from Class to a Map from interface name to Boolean. Because it is a ThreadLocal,
     * each thread reads its own cache in implementsInterface without locking.
     */
    private ThreadLocal interfaceCache = new IClosure(this);

    // Integer.MAX_VALUE means that no payloads can be created
    private int payloadLimit = Integer.MAX_VALUE;

    private boolean secondaryPayloadsEnabled;

    /**
     * One sample list per telemetry index, filled by collectTelemetry. The three int arrays below
     * have the same length and accumulate counts, throughput sums and duration totals between
     * collections; customTelemetryValues is filled by a TelemetryProbe.
     */
    protected IntArrayList [] telemetryBuckets;
    private int [] customTelemetryValues;
    private int [] telemetryCounts;
    private int [] telemetrySums;
    private int [] telemetryTotals;

    /**
     * Hotspot id at the start of the current bucket batch. It is set when the first bucket is
     * empty and reset to 0 when writeData wipes.
     */
    protected int lastHotspotId;

    /**
     * Ids for new states start at 1 and grow under the stateByObject monitor, so two objects never
     * get the same id.
     */
    private int nextStateId = 1;

    private final SynchronizedIdentityMap stateByObject = new SynchronizedIdentityMap();

    private ToggleState configuration = ToggleState.DEFAULT;

    private MetaDataImpl metaData;

    private IntMap customTypeTelemetry;

    /**
     * Keyed by the payload itself, so the payload's equals and hashCode decide which payloads
     * merge into one hotspot.
     */
    private Map payloadInfos = new HashMap();
    private boolean annotatePayloads;
    /**
     * Descriptors that mergePayload adds to every new payload while set; it is volatile because it
     * is read without a lock.
     */
    private volatile Map descriptorsOverride;

    private boolean annotateHotspots;
    private boolean annotateCallTree;

    /**
     * Marker state for objects passed to ignoreObject. processEvent drops events that carry it,
     * and findState never re-registers it.
     */
    private static final ControlObject sentinelState = new ControlObject(Integer.MAX_VALUE);

    /**
     * pendingObjects maps each TrackingInfo to its live StatsTracker. closedObjects keeps trackers
     * that were stopped with close set until writeData wipes them. Both are guarded by the
     * pendingObjects monitor.
     */
    private final Map pendingObjects = new HashMap();
    protected List closedObjects = new ArrayList();

    /**
     * Three tracker registries, one per ProbeObjectType: hotspot trackers get payloads in
     * storePayload, and the two state-based ones get custom events in processEvent.
     */
    private ListenerRegistry.DescriptionKeyedRegistry hotspotTracker = new ListenerRegistry.DescriptionKeyedRegistry();
    private ListenerRegistry.IdKeyedRegistry controlIdTracker = new ListenerRegistry.IdKeyedRegistry();
    private ListenerRegistry.TextKeyedRegistry controlDescriptionTracker = new ListenerRegistry.TextKeyedRegistry();

    /**
     * Chains to the two-argument constructor first, so the flag is set after the payload limit.
     */
    public ProbeInterceptorContext(Probe probe, int payloadLimit, boolean secondaryPayloadsEnabled) {
        this(probe, payloadLimit);
        this.secondaryPayloadsEnabled = secondaryPayloadsEnabled;
    }

    /**
     * Replaces the default limit of Integer.MAX_VALUE, which makes createPayloadInfo usable.
     */
    public ProbeInterceptorContext(Probe probe, int payloadLimit) {
        this(probe);
        this.payloadLimit = payloadLimit;
    }

    /**
     * With a null probe, metaData stays null, and the event and telemetry code then falls back to
     * its metadata-free branches.
     */
    public ProbeInterceptorContext(Probe probe) {
        super(probe);

        if (probe != null) {
            metaData = (MetaDataImpl) probe.getMetaData();
            // Keeps customTypeTelemetry null unless the map has entries, so processEvent can skip
            // telemetry accounting with a single null test.
            if (metaData != null && metaData.getCustomTypeToTelemetryDescriptors() != null && metaData.getCustomTypeToTelemetryDescriptors().size() > 0) {
                customTypeTelemetry = metaData.getCustomTypeToTelemetryDescriptors();
            }

            if (probe instanceof BaseProbe) {
                // hand the context to probes that accept it
                ((BaseProbe) probe).setSession(this);
            }
        }
    }

    /**
     * Text used for the open event that findState creates when it starts a state on demand.
     */
    private String getCreationText(Object state) {
        if (probe instanceof BaseProbe) {
            return ((BaseProbe) probe).getUnrecordedCreationText(state);
        }
        return NO_CREATION_INFO;
    }

    /**
     * Thin wrapper over findState with fetch set, so a state may be created unless closeEvent is
     * set.
     */
    public ControlObject getState(Object state, boolean create, boolean closeEvent) {
        return findState(state, create, closeEvent, true);
    }

    /**
     * Later lookups for obj return the sentinel, and events carrying it are not recorded.
     */
    public void ignoreObject(Object obj) {
        if (obj == null) return;

        synchronized (stateByObject) {
            stateByObject.put(obj, sentinelState);
        }
    }

    /**
     * Looks up the state of obj. A new state is made only when fetch is set and closeEvent is not.
     * If create is false, the new state is also initialised with an open event and indexed; if
     * create is true, it is left for the caller and processEvent to initialise. A known state that
     * is not ended but is missing from stateIndex is reset and put back. Example: a custom event
     * on an unseen object passes create=false, so the state gets an open event with creation text
     * and becomes open.
     */
    private ControlObject findState(Object obj, boolean create, boolean closeEvent, boolean fetch) {
        if (obj == null) { return null; }
        
        ControlObject state;
        synchronized(stateByObject) {
            state = (ControlObject) stateByObject.get(obj);
            if (state == null && fetch && !closeEvent) {
                state = new ControlObject(nextStateId++);
                stateByObject.put(obj, state);
                if (!create) {
                    // createOpenEvent re-enters findState for the same object on this thread. The
                    // stateByObject monitor is reentrant, and the nested lookup finds the entry
                    // put just above.
                    state.init((EntryEvent) createOpenEvent(getCreationText(obj), obj), metaData);
                    stateIndex.put(state.getId(), state);
                }
            } else if (state != null && state != sentinelState && !state.isEnded() && !stateIndex.containsKey(state.getId())) {
                // re-register a known state that is missing from the index
                state.reset();
                // This re-registration keeps stateIndex consistent with stateByObject, for example
                // after writeSnapshot replaced the index.
                stateIndex.put(state.getId(), state);
            }
            return state;
        }
    }

    /**
     * Makes newKey share the state of oldKey. The lookup may create and open a state for oldKey
     * first, and later events on either key update the same ControlObject.
     */
    public ControlObject aliasState(Object newKey, Object oldKey) {
        if (newKey == null || oldKey == null) {
            return null;
        }

        ControlObject control = getState(oldKey, false, false);
        if (control != null) {
            synchronized(stateByObject) {
                stateByObject.put(newKey, control);
            }
        }

        return control;
    }

    /**
     * Lookup only (fetch is false), so an unknown object gets no new state.
     */
    public void markStateOpaque(Object obj) {
        ControlObject control = findState(obj, false, false, false);
        if (control != null) {
            control.setCurrentState(3);
        }
    }

    /**
     * The custom type is stored with an offset of 10, matching the event type numbering used by
     * createCustomEvent and processEvent.
     */
    public void startCustomState(Object obj, int collectedCustomTypeId) {
        ControlObject control = findState(obj, false, false, false);
        if (control != null) {
            control.setCurrentState(collectedCustomTypeId + 10);
        }
    }
    public void setPayloadLimit(int payloadLimit) {
        this.payloadLimit = payloadLimit;
    }

    public PayloadInfo createPayloadInfo(String descriptor) {
        return createPayloadInfo(descriptor, null);
    }

    /**
     * Fails while payloadLimit is still the Integer.MAX_VALUE default. Otherwise the new payload
     * carries the limit and is annotated before it is returned.
     */
    public PayloadInfo createPayloadInfo(String descriptor, Object internal) {
        if (payloadLimit == Integer.MAX_VALUE) {
            throw new UnsupportedOperationException("Return an InterceptorMetaData object in getMetaData to be able to add payload");
        }
        MementoPayloadInfo info = new MementoPayloadInfo(descriptor, internal, payloadLimit);
        AnnotationHandler.fillAnnotationInfo(info, true);
        return info;
    }

    /**
     * Caches results per thread, first by class and then by interface name, so repeated checks of
     * the same pair avoid walking the hierarchy again.
     */
    public boolean implementsInterface(Object o, String iface) {
        if (o == null) {
            return false;
        }
        Class cls = o.getClass();

        Map cache = (Map) interfaceCache.get();
        Map classCache = (Map) cache.get(cls);
        if (classCache == null) {
            classCache = new HashMap();
            cache.put(cls, classCache);
        }

        Boolean interfaceValue = (Boolean) classCache.get(iface);
        if (interfaceValue == null) {
            interfaceValue = implementsInterfaceUncached(cls, iface);
            classCache.put(iface, interfaceValue);
        }

        return interfaceValue.booleanValue();
    }

    public boolean isTargetMethod(String interfaceName, String methodName, String desiredInterfaceName, String desiredMethodName) {
        return interfaceName.equals(desiredInterfaceName) && methodName.equals(desiredMethodName);
    }

    public boolean isRecording() {
        return recording;
    }

    public int getPayloadLimit() {
        return getMaxPayloadCount();
    }

    private static Boolean implementsInterfaceUncached(Class cls, String iface) {
        Class[] interfaces = cls.getInterfaces();
        for (int i = 0; i < interfaces.length; i++) {
            if (interfaces[i].getName().equals(iface)) {
                return Boolean.TRUE;
            }
        }

        Class superCls = cls.getSuperclass();
        if (superCls == null) {
            return Boolean.FALSE;
        } else {
            return implementsInterfaceUncached(superCls, iface);
        }
    }

    /**
     * Returns null when the probe is not an InterceptorProbe.
     */
    public InterceptionMethod[] getInterceptionMethods() {
        if (probe instanceof InterceptorProbe) {
            return ((InterceptorProbe) probe).getInterceptionMethods();
        } else {
            return null;
        }
    }

    public Map getMap() {
        return customData;
    }

    public void push(PayloadInfo payloadInfo) {
        payloadStack.push(payloadInfo);
    }

    /**
     * Returns null when the stack is empty instead of letting pop fail.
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

    /**
     * Get the description that will be used for the current open
     * event.
     */
    public String getOpenEventDescription(Object obj) {
        if (obj == null) {
            return null;
        }

        // Lookup only; returns null when the object has no state or the state has no descriptor.
        ControlObject control = findState(obj, false, false, false);
        if (control != null && control.getDescriptor() != null) {
            Descriptor descriptor = control.getDescriptor();
            return descriptor != null ? descriptor.getText() : null;
        }

        return null;
    }

    /**
     * create is passed as fetch, so a state is made only when create is set. The state is then
     * marked with the custom type plus 10, or 3 when customTypeId is negative.
     */
    public Descriptor getOpenEventDescriptor(Object obj, int customTypeId, boolean create) {
        if (obj == null) {
            return null;
        }

        ControlObject control = findState(obj, false, false, create);
        if (control != null) {
            if (customTypeId > -1) {
                control.setCurrentState(customTypeId + 10);
            } else {
                control.setCurrentState(3);
            }
            return control.getDescriptor();
        }

        return null;
    }

    /**
     * Type 1 opens and passes create=true, so processEvent initialises the state. Type 2 closes
     * and passes closeEvent=true, so no state is made for an unknown object. Custom types pass
     * neither, so findState may create and open a state on the spot.
     */
    private EntryEvent createEvent(int eventType, Object obj) {
        EntryEvent event = newEvent(eventType);
        if (obj != null) {
            event.setControlObject(getState(obj, eventType == 1, eventType == 2));
        }
        return event;
    }

    /**
     * Without metadata a plain EntryEvent is built. Otherwise the factory is told whether
     * secondary payloads are on and which event category the metadata declares.
     */
    private EntryEvent newEvent(int eventType) {
        if (metaData == null) {
            return new EntryEvent(eventType);
        } else {
            EventType eventCategory = metaData.getEventType();

            return (EntryEvent) BaseProbeEvent.create(
                    eventType, metaData.isSecondaryPayloads(),
                    eventCategory, true);
        }
    }

    private EntryEvent createEventWithPayload(int eventType, BasePayloadInfo payloadInfo, Object obj) {
        return createEvent(eventType, obj).fillFromPayload(payloadInfo);
    }

    public ProbeEvent createOpenEvent(PayloadInfo payloadInfo, Object obj) {
        return createEventWithPayload(1, (BasePayloadInfo)payloadInfo, obj);
    }

    public ProbeEvent createCloseEvent(PayloadInfo payloadInfo, Object obj) {
        return createEventWithPayload(2, (BasePayloadInfo)payloadInfo, obj);
    }

    /**
     * Custom event types are 10 plus the collected type id; id 2 gives type 12, and processEvent
     * subtracts 10 again.
     */
    public ProbeEvent createCustomEvent(PayloadInfo payloadInfo, int collectedCustomTypeId, Object obj) {
        return createEventWithPayload(10 + collectedCustomTypeId, (BasePayloadInfo)payloadInfo, obj);
    }

    public ProbeEvent createOpenEvent(String eventDescription, Object obj) {
        return createEvent(1, obj).fromName(eventDescription);
    }

    public ProbeEvent createOpenEventWithoutState(String eventDescription) {
        return createEvent(1, null).fromName(eventDescription);
    }

    public ProbeEvent createOpenEvent(String eventDescription, Object key, Object[] openEventDescriptors) {
        return createOpenEventWithDescriptors(eventDescription, key, 0, openEventDescriptors);
    }

    /**
     * Builds the open event by hand so the state can receive its custom type and extra descriptors
     * before processEvent initialises it. create=true keeps findState from opening the state
     * itself.
     */
    public ProbeEvent createOpenEventWithDescriptors(String eventDescription, Object obj, int customTypeId, Object[] openEventDescriptors) {
        EntryEvent openEvent = newEvent(1);
        if (obj != null) {
            ControlObject control = getState(obj, true, false);
            if (control != null) {
                openEvent.setControlObject(control);
                control.setType(customTypeId);
                control.setAdditionalData(openEventDescriptors);
            }
        }

        return openEvent.fromName(eventDescription);
    }

    /**
     * closeEvent=true means an unknown object gets no state, and the event is then named with
     * null.
     */
    public ProbeEvent createCloseEventForState(Object obj) {
        EntryEvent closeEvent = newEvent(2);
        ControlObject control = getState(obj, false, true);
        if (control != null) {
            closeEvent.setControlObject(control);
            closeEvent.fromDescriptor(control.getDescriptor());
        } else {
            closeEvent.fromName((String) null);
        }

        return closeEvent;
    }

    public ProbeEvent createCloseEvent(String eventDescription, Object obj) {
        return createEvent(2, obj).fromName(eventDescription);
    }

    public ProbeEvent createCustomEvent(String eventDescription, int collectedCustomTypeId, Object obj) {
        return createEvent(10 + collectedCustomTypeId, obj).fromName(eventDescription);
    }

    /**
     * Uses time type 1 for plain added events.
     */
    public void addEvent(ProbeEvent event) {
        processEvent(event, 1);
    }

    /**
     * Does nothing unless recording. Opens put the state in stateIndex, closes move it to
     * closedStates, and custom events add samples to the state and notify the trackers. The event
     * is stored when recordEvents is set and it was not a close of an unknown state. Custom types
     * also feed the telemetry accumulators that collectTelemetry drains.
     */
    public void processEvent(ProbeEvent event, int timeType) {
        synchronized (lock) {
            if (recording) {
                boolean recordEvent = true;

                EntryEvent en = (EntryEvent) event;

                // Events for objects passed to ignoreObject are neither applied nor stored.
                if (en.getControlObject() == sentinelState) {
                    return;
                }

                int eventType = en.getType();
                ControlObject control = en.getControlObject();
                if (control != null) {
                	if (eventType == 1) {
                		control.init(en, metaData);
                		stateIndex.put(control.getId(), control);
                    } else if (eventType == 2) {
                        // only close states that were still open
                        if (stateIndex.remove(control.getId()) != null) {
                            // Only a state removed from stateIndex is ended here; a second close
                            // for the same state is neither applied nor stored.
                            control.setEnd(en);
                            closedStates.add(control);
                        } else {
                        	recordEvent = false;
                        }
                    } else {
                        // sumGroup -1 means no sample. Without metadata or sum names it starts at
                        // 0, and a mapping for the custom type overrides either value. Example:
                        // with sum names and type 12 mapped to group 1, the sample goes to group
                        // 1; with sum names and no mapping, no sample is added.
                        int sumGroup = -1;
                        if (metaData == null || metaData.getSumNames().length == 0) {
                        	// without meta data or sums, default to 0
                        	sumGroup = 0;
                        }
                        int collectedCustomTypeId = en.getType() - 10;
                        if (collectedCustomTypeId >= 0 && metaData != null) {
                            Integer sumGroupFromType = (Integer) metaData.getCustomTypeToSumGroupIndex()
                                    .get(collectedCustomTypeId);
                            if (sumGroupFromType != null) {
                                sumGroup = sumGroupFromType.intValue();
                            }
                        }
                        
                        if (sumGroup > -1) {
                            control.addSample(en, timeType, sumGroup);
                        }
                        // Trackers are notified for custom types even when no sum group applies.
                        if (collectedCustomTypeId >= 0) {
                            controlDescriptionTracker.dispatch(control, collectedCustomTypeId, en);
                            controlIdTracker.dispatch(control, collectedCustomTypeId, en);
                        }
                    }
                }

                if (recordEvents && recordEvent) {
                    eventStore.add(en);
                }

                // Requires both per-type telemetry descriptors and allocated buckets; before
                // setRecording has allocated them, custom events add nothing here.
                if (eventType >= 10 && customTypeTelemetry != null) {
                    List customerTypeTelemetries = (List) customTypeTelemetry.get(eventType - 10);
                    if (customerTypeTelemetries != null && telemetryBuckets != null) {
                        for (int i = 0; i < customerTypeTelemetries.size(); i++) {
                            TelemetryDescriptor telemetry = (TelemetryDescriptor) customerTypeTelemetries.get(i);
                            // Type 3 counts events, type 4 adds throughput, and type 5 counts
                            // events and adds duration so that collectTelemetry can average them.
                            if (telemetry.getType() == 3) {
                                telemetryCounts[telemetry.getIndex()]++;
                            } else if (telemetry.getType() == 4) {
                                telemetrySums[telemetry.getIndex()] += en.getThroughput();
                            } else if (telemetry.getType() == 5) {
                                telemetryCounts[telemetry.getIndex()]++;
                                telemetryTotals[telemetry.getIndex()] += en.getDuration();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Hotspot trackers see every payload before it is merged into the collected set.
     */
    public void storePayload(BasePayloadInfo payloadInfo) {
        hotspotTracker.dispatch(payloadInfo);
        mergePayload(payloadInfo, true);
    }

    /**
     * Merges into an equal payload already collected, including its secondaries when the collected
     * one is a CompositePayloadInfo. Otherwise the payload gets the override descriptors and is
     * stored. If that pushes the size above maximumPayloadHotspots, the set is pruned under lock.
     */
    private void mergePayload(BasePayloadInfo payloadInfo, boolean possiblyPrune) {
        BasePayloadInfo collectedInfo = (BasePayloadInfo) payloadInfos.get(payloadInfo);
        if (collectedInfo != null) {
            collectedInfo.merge(payloadInfo);
            if (collectedInfo instanceof CompositePayloadInfo) {
                ((CompositePayloadInfo) collectedInfo).mergeSecondaries(payloadInfo.getSecondaryPayloads());
            }
        } else {
            // Reads the volatile field once, so the null test and the use see the same map.
            Map descriptorsOverride = this.descriptorsOverride;
            if (descriptorsOverride != null) {
                // add the current descriptors to the new payload
                payloadInfo.addAllDescriptors(descriptorsOverride);
            }
            payloadInfos.put(payloadInfo, payloadInfo);

            if (possiblyPrune && payloadInfos.size() > maximumPayloadHotspots) {
                synchronized (lock) {
                    // Checked again under the lock, so two threads that both saw an oversized map
                    // prune once rather than twice.
                    if (payloadInfos.size() > maximumPayloadHotspots) {
                        pruneLowestPayloads();
                        AnnotationHandler.consolidateDescriptors();
                    }
                }
            }
        }
    }

    /**
     * Sums time type 4 per base descriptor, sorts the sums, and drops every payload whose
     * descriptor sum is at or below the sum at index size/2. Example: sums 5, 10, 20 give a
     * threshold of 10, so payloads of the first two descriptors go. With four sums 1, 2, 3, 4, the
     * threshold is 3 and three descriptor groups are removed.
     */
    private void pruneLowestPayloads() {
        try {
            Map mergedDescriptorsByBaseDescriptor = new HashMap();
            for (Iterator it = payloadInfos.values().iterator(); it.hasNext();) {
                BasePayloadInfo payloadInfo = (BasePayloadInfo) it.next();
                TimeAccumulator accumulator = (TimeAccumulator) mergedDescriptorsByBaseDescriptor.get(payloadInfo.getDescriptor());
                if (accumulator == null) {
                    accumulator = new TimeAccumulator();
                    mergedDescriptorsByBaseDescriptor.put(payloadInfo.getDescriptor(), accumulator);
                }
                accumulator.totalTime += payloadInfo.getTime(4);
            }

            long[] times = new long[mergedDescriptorsByBaseDescriptor.size()];
            int i = 0;
            for (Iterator it = mergedDescriptorsByBaseDescriptor.values().iterator(); it.hasNext();) {
                TimeAccumulator accumulator = (TimeAccumulator) it.next();
                times[i++] = accumulator.totalTime;
            }
            Arrays.sort(times);

            long median = times[mergedDescriptorsByBaseDescriptor.size() / 2];
            for (Iterator it = payloadInfos.values().iterator(); it.hasNext();) {
                BasePayloadInfo payloadInfo = (BasePayloadInfo) it.next();
                TimeAccumulator containingInfo = (TimeAccumulator) mergedDescriptorsByBaseDescriptor.get(payloadInfo.getDescriptor());
                if (containingInfo != null && containingInfo.totalTime <= median) {
                    it.remove();
                }
            }
        } catch (Throwable t) {
            // Errors during pruning are printed, and the payload map keeps whatever was removed
            // before the failure.
            t.printStackTrace();
        }
    }

    /**
     * The call-tree annotation happens only while payload annotation is on and the Agent reports
     * both CPU and call tree recording.
     */
    public void addPayloadInfo(PayloadInfo payloadInfo) {
        BasePayloadInfo collectedInfo = (BasePayloadInfo) payloadInfo;
        if (annotatePayloads && Agent.isCpuRecording() && Agent.isCallTreeRecording()) {
            AnnotationHandler.addCallTreePayload(collectedInfo);
        }

        storePayload(collectedInfo);
    }

    /**
     * Mutable sum per base descriptor, used while pruning.
     */
    private static class TimeAccumulator {
        long totalTime;
    }

    /**
     * Removes the id from the recorded events and closed states; stateIndex is left unchanged.
     */
    public void removeState(int hashVal) {
        synchronized (lock) {
            if (eventStore != null) {
                eventStore.removeId(hashVal);
            }
            if (closedStates != null) {
                closedStates.removeId(hashVal);
            }
        }
    }

    public boolean isRecordingEvents() {
        return recordEvents;
    }

    /**
     * Stopping clears the recording flag. Pending flags are set only when recording was on and
     * pendingChange is set. Starting after a stop clears payloads and replaces the event store,
     * then creates any missing containers. Telemetry arrays are allocated only on the transition
     * from off to on.
     */
    public final void setRecording(boolean recording, boolean recordEvents, boolean pendingChange) {
        if (!recording) {
            synchronized (lock) {
                boolean wasRecording = this.recording;
                this.recording = false;
                if (wasRecording && pendingChange) {
                    this.pendingRecordEvents = recordEvents;
                    this.pendingChanged = true;
                }
            }
        } else {
            synchronized (lock) {
                this.recordEvents = recordEvents;
                // A fresh start drops the old store, so the store created below starts empty with
                // the current event cap.
                if (!this.recording) {
                    clearPayloads();
                    eventStore = null;
                }

                if (eventStore == null) {
                    eventStore = new CappedEventStore(AnnotationHandler.getEventCap());
                }
                if (stateIndex == null) {
                    stateIndex = new IntHashMap();
                }
                if (closedStates == null) {
                    closedStates = new CappedList(AnnotationHandler.getEventCap());
                }

                boolean wasRecording = this.recording;
                this.recording = true;
                pendingChanged = true;
                pendingRecordEvents = recordEvents;

                if (!wasRecording) {
                    MetaDataImpl metaData = getMetaData();
                    if (metaData != null && metaData.isTelemetry() && metaData.getTelemetryCount() > 0) {

                        // Custom telemetry values are kept only for probes that can fill them,
                        // since collectTelemetry casts the probe to TelemetryProbe when this array
                        // exists.
                        if (metaData.getCustomTelemetryCount() > 0 && probe instanceof TelemetryProbe) {
                            customTelemetryValues = new int [metaData.getCustomTelemetryCount()];
                        }

                        // All per-index arrays have length getTelemetryCount, matching the indices
                        // of the telemetry descriptors.
                        telemetryCounts = new int [metaData.getTelemetryCount()];
                        telemetryTotals = new int [metaData.getTelemetryCount()];
                        telemetrySums = new int [metaData.getTelemetryCount()];

                        telemetryBuckets = new IntArrayList [metaData.getTelemetryCount()];
                        for (int i = 0; i < telemetryBuckets.length; i++) {
                            telemetryBuckets[i] = new IntArrayList ();
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes the meta data, the open and closed states and the recorded events.
     * If closeOpenEvents is set, the event store and the closed states start anew.
     */
    public void writeSnapshot(DataOutputStream os, byte [] buffer, TelemetryCollector telemetryRecorder, boolean closeOpenEvents, Set missingClassesOut) throws IOException {
        // Stream layout: metadata, open states, closed states, events, and a final false that ends
        // the event list, since writeEventTree writes no terminator of its own.
        MetaDataImpl metaData = getMetaData();
        MetaDataSerializer.write(metaData, os);

        if (closeOpenEvents) {
            CappedList closed;
            EventStore eventStore;
            synchronized (lock) {
                closed = closedStates;
                eventStore = this.eventStore;

                // Under the lock, new empty containers replace the old ones, so recording goes on
                // while the old events and closed states are written outside the lock.
                this.eventStore = this.eventStore == null ? null : this.eventStore.createEmpty();
                this.closedStates = this.closedStates == null ? null : new CappedList(this.closedStates.getCapacity());
                // Open states are written with onlyForRecording set, so only states whose
                // isChanged is true are written.
                writeStates(os, missingClassesOut, metaData, stateIndex != null ? stateIndex.values() : null, true);
                // When not recording, the open states are dropped after this write. findState
                // re-indexes any that are still in use later on.
                if (!this.recording && stateIndex != null && stateIndex.size() > 0) {
                    stateIndex = new IntHashMap();
                }
            }

            writeStates(os, missingClassesOut, metaData, closed, false);
            writeEventTree(eventStore, buffer, telemetryRecorder, os, missingClassesOut);
        } else {
            synchronized (lock) {
                writeStates(os, missingClassesOut, metaData, stateIndex != null? stateIndex.values() : null, false);
                writeStates(os, missingClassesOut, metaData, closedStates, false);
                writeEventTree(eventStore, buffer, telemetryRecorder, os, missingClassesOut);
            }
        }

        os.writeBoolean(false);
    }

    /**
     * Writes true followed by a record for each state written, then false. A null collection gives
     * just the false.
     */
    private void writeStates(DataOutputStream os, Set missingClassesOut, MetaDataImpl metaData,
            Collection states, boolean onlyForRecording) throws IOException {
        
        if (states != null) {
            Iterator itStates = states.iterator();
            while(itStates.hasNext()) {
                ControlObject control = (ControlObject) itStates.next();
                if (!onlyForRecording || control.isChanged()) {
                    os.writeBoolean(true);
                    control.write(os, metaData, missingClassesOut, onlyForRecording);
                }
            }
        }
        
        os.writeBoolean(false);
    }

    /**
     * Telemetry is taken from each stored event and from its secondary events, at the same time as
     * the event is serialized.
     */
    private void writeEventTree(EventStore eventTree, byte[] buffer, TelemetryCollector telemetryRecorder, DataOutputStream os, Set missingClassesOut) throws IOException {
        if (eventTree != null) {
            MetaDataImpl metaData = getMetaData();

            EventStore.Cursor eventTreeIt = eventTree.cursor();
            while(eventTreeIt.hasNext()) {
                BaseProbeEvent event = eventTreeIt.next();
                os.writeBoolean(true);
                event.write(os, buffer, metaData, missingClassesOut);
                if (telemetryRecorder != null) {
                    recordTelemetry(telemetryRecorder, event);

                    ChildEvent[] childEvents = event.getSecondaryEvents();
                    if (childEvents != null) {
                        for (int i = 0; i < childEvents.length; i++) {
                            recordTelemetry(telemetryRecorder, childEvents[i]);
                        }
                    }
                }
            }
        }
    }

    /**
     * The call tree id is used as the key. Events with zero duration or id 0 are skipped, and the
     * collector's filter decides which ids are kept.
     */
    private void recordTelemetry(TelemetryCollector telemetryRecorder, BaseProbeEvent event) {
        int customTypeId = event.getCallTreeId();

        if (event.getDuration() != 0 && customTypeId != 0) {
            if (telemetryRecorder.accepts(customTypeId)) {
                telemetryRecorder.recordValue(customTypeId, event.getDuration());
            }
        }
    }

    public MetaDataImpl getMetaData() {
        return metaData;
    }

    public int getMaxPayloadCount() {
        return payloadLimit;
    }

    /**
     * Falls back to 1 for probes that are not BaseProbe.
     */
    public int getInstrumentationType2() {
        if (probe instanceof BaseProbe) {
            return ((BaseProbe) probe).getInstrumentationType();
        } else {
            return 1;
        }
    }

    public void setConfiguration2(Probe2 cfg, ToggleState configScope, boolean recursive) {
        // UNCHANGED keeps the current configuration, but the call is still passed on to a
        // BaseProbe.
        if (configScope != ToggleState.UNCHANGED) {
            this.configuration = configScope;
        }

        if (probe instanceof BaseProbe) {
            ((BaseProbe) probe).setConfiguration(cfg, configScope, recursive);
        }
    }

    /**
     * The three interception callbacks need the probe to be an InterceptorProbe; otherwise the
     * cast throws ClassCastException.
     */
    public void enterInterception(Object instance, Class cls, String interfaceName, String methodName, String signature, Object[] arguments) throws Throwable {
        ((InterceptorProbe) probe).interceptionEnter(this, instance, cls, interfaceName, methodName, signature, arguments);
    }

    public void exitInterception(Object instance, Class cls, String interfaceName, String methodName, String signature, Object result) throws Throwable {
        ((InterceptorProbe) probe).interceptionExit(this, instance, cls, interfaceName, methodName, signature, result);
    }

    public void exitWithException(Object instance, Class cls, String interfaceName, String methodName, String signature, Throwable throwable) throws Throwable {
        ((InterceptorProbe) probe).interceptionExceptionExit(this, instance, cls, interfaceName, methodName, signature, throwable);
    }

    /**
     * Always passes recordEvents and pendingChange as true.
     */
    public void startRecording() {
        MetaDataImpl metaData = getMetaData();
        if (metaData != null) {
            // Start recording according to the recording flag in the meta data
            setRecording(metaData.isRecordOnStartup(), true, true);
        } else {
            // Without meta data, always start recording
            setRecording(true, true, true);
        }
    }

    public boolean isFullRecording() {
        return secondaryPayloadsEnabled || configuration == ToggleState.FULL;
    }

    /**
     * Clears the recording structures under lock and the trackers under pendingObjects, taking
     * each monitor in turn and never both at once. A later setRecording(true, ...) recreates the
     * containers.
     */
    public void reset() {
        synchronized(lock) {
            recording = false;
            eventStore = null;
            stateIndex = null;
            closedStates = null;

            telemetryBuckets = null;
            clearPayloads();
        }
        synchronized(pendingObjects) {
            closedObjects.clear();
            pendingObjects.clear();
            hotspotTracker.clear();
            controlIdTracker.clear();
            controlDescriptionTracker.clear();
        }
    }

    /**
     * Passes the elapsed time to every open state, but only while recording and not in FULL
     * configuration; any failure is swallowed.
     */
    public void updateTime(long diff) {
        try {
            if (recording && this.configuration != ToggleState.FULL) {
                Iterator it = stateIndex.values().iterator();

                while(it.hasNext()) {
                    ControlObject control = (ControlObject) it.next();
                    if (control != null) {
                        control.updateState(diff);
                    }
                }
            }
        } catch (Throwable t) {
            // failures are ignored
        }
    }

    public void touchStateMap() {
        // a lookup that only touches the state map
        stateByObject.containsKey(null);
    }

    /**
     * Throws IllegalArgumentException before any change if the combination is not allowed.
     * Tracking the same TrackingInfo twice keeps the first tracker. Untracking unregisters it from
     * the matching registry, and with close set the tracker is kept in closedObjects so writeData
     * emits its data once more.
     */
    public void trackObject(TrackingInfo trackingInfo, boolean track, boolean close) {
        ProbeObjectType objectType = trackingInfo.getObjectType();
        ProbeValueType valueType = trackingInfo.getValueType();
        String[] path = trackingInfo.getDescriptions();

        validateTracking(objectType, valueType);

        if (track) {
	    StatsTracker comparator;
            // The duplicate check and the insert share one monitor, so two concurrent calls cannot
            // create two trackers for the same TrackingInfo.
            synchronized(pendingObjects) {
                if (pendingObjects.containsKey(trackingInfo)) {
                    return;
                }

                comparator = new StatsTracker(trackingInfo, metaData);
                pendingObjects.put(trackingInfo, comparator);
            }

            if (objectType == ProbeObjectType.HOTSPOT) {
                hotspotTracker.register(path, comparator);
            } else if (objectType == ProbeObjectType.CONTROL_OBJECT_FROM_DESCRIPTION) {
                controlDescriptionTracker.register(path, comparator);
            } else if (objectType == ProbeObjectType.CONTROL_OBJECT_FROM_ID) {
            	controlIdTracker.register(path, comparator);
            }
        } else {
	    StatsTracker comparator;
            synchronized(pendingObjects) {
            	comparator = (StatsTracker) pendingObjects.remove(trackingInfo);
            }

            if (comparator != null) {
                if (objectType == ProbeObjectType.HOTSPOT) {
                    hotspotTracker.unregister(path, comparator);
                } else if (objectType == ProbeObjectType.CONTROL_OBJECT_FROM_DESCRIPTION) {
                    controlDescriptionTracker.unregister(path, comparator);
                } else if (objectType == ProbeObjectType.CONTROL_OBJECT_FROM_ID) {
                    controlIdTracker.unregister(path, comparator);
                }

                if (close) {
                    synchronized (pendingObjects) {
                        closedObjects.add(comparator);
                    }
                }
            }
        }
    }

    /**
     * Hotspots never allow throughput. With metadata, throughput also needs a throughput event
     * type, and the object type must be listed as trackable.
     */
    private void validateTracking(ProbeObjectType objectType, ProbeValueType valueType) {
        if (objectType == ProbeObjectType.HOTSPOT && valueType == ProbeValueType.THROUGHPUT) {
                throw new IllegalArgumentException("throughput not available for hotspots");
        }

        if (metaData != null) {
            if (valueType == ProbeValueType.THROUGHPUT && metaData.getEventType() != EventType.THROUGHPUT) {
                throw new IllegalArgumentException("throughput not available");
            }
            if (!metaData.getTrackableObjects().contains(objectType)) {
                throw new IllegalArgumentException(objectType + " not available");
            }
        }
    }

    /**
     * Flushes every tracker with the current hotspot id, then appends one sample per indexed
     * telemetry descriptor and resets the interval counters. Returns true if any tracker was
     * flushed or the buckets were filled. Outside recording, or in FULL configuration, it only
     * touches the state map and returns false.
     */
    public boolean collectTelemetry(int currentHotspotIdHT) {
        boolean telemetryDone = false;
    	if(recording && configuration != ToggleState.FULL) {
    		synchronized(pendingObjects) {
    			for(Iterator iterator = pendingObjects.values().iterator(); iterator.hasNext();) {
    				StatsTracker listener = (StatsTracker) iterator.next();
    				listener.flush(currentHotspotIdHT);
    				telemetryDone = true;
    			}
    		}

            if (telemetryBuckets != null && telemetryBuckets.length > 0) {
                // An empty first bucket marks the start of a batch, either after allocation or
                // after writeData wiped the samples.
                if (telemetryBuckets[0].size() == 0) {
                    // opening the array buckets
                    lastHotspotId = currentHotspotIdHT;
                }

                try {
                    // The probe fills customTelemetryValues in the order that type 1 descriptors
                    // consume them below.
                    if (customTelemetryValues != null) {
                        ((TelemetryProbe) probe).fillTelemetryData(this, customTelemetryValues);
                    }

                    int customTelemetryIdx = 0;
                    final List telemetries = metaData.getTelemetries();
                    for (int i = 0; i < telemetries.size(); i++) {
                        TelemetryDescriptor telemetry = (TelemetryDescriptor) telemetries.get(i);
                        if (telemetry.getIndex() > -1) {
                            switch (telemetry.getType()) {
                                // Type 1 takes the next probe-supplied value, and type 2 records
                                // how many states are currently open.
                                case 1:
                                    telemetryBuckets[telemetry.getIndex()].add(customTelemetryValues[customTelemetryIdx++]);
                                    break;
                                case 2:
                                    telemetryBuckets[telemetry.getIndex()].add(stateIndex.size());
                                    break;
                                // Types 3 and 4 record the interval count or throughput sum and
                                // reset it to 0.
                                case 3:
                                    telemetryBuckets[telemetry.getIndex()].add(telemetryCounts[telemetry.getIndex()]);
                                    telemetryCounts[telemetry.getIndex()] = 0;
                                    break;
                                case 4:
                                    telemetryBuckets[telemetry.getIndex()].add(telemetrySums[telemetry.getIndex()]);
                                    telemetrySums[telemetry.getIndex()] = 0;
                                    break;
                                // Type 5 records the average duration using integer division: a
                                // total of 100 over 3 events stores 33. With no events it stores
                                // 0.
                                case 5:
                                    int count = telemetryCounts[telemetry.getIndex()];
                                    if (count > 0) {
                                        telemetryBuckets[telemetry.getIndex()].add(telemetryTotals[telemetry.getIndex()] / count);
                                    } else {
                                        telemetryBuckets[telemetry.getIndex()].add(0);
                                    }
                                    telemetryTotals[telemetry.getIndex()] = 0;
                                    telemetryCounts[telemetry.getIndex()] = 0;
                                    break;
                                default:
                                    telemetryBuckets[telemetry.getIndex()].add(45660);
                            }
                        }
                    }
                    telemetryDone = true;
                } catch (Throwable e) {
                    // A failure is printed, and samples already appended for this interval stay in
                    // their buckets.
                    e.printStackTrace();
                }
            }
        } else {
        	touchStateMap();
    	}
    	return telemetryDone;
    }

    /**
     * Layout: the batch's starting hotspot id, the buckets, then true followed by a record for
     * each live and each closed tracker, and finally false. wipe clears the samples, resets the
     * hotspot id and drops the closed trackers once written.
     */
    public void writeData(DataOutputStream os, boolean wipe) throws IOException {
        os.writeInt(lastHotspotId);

        writeTelemetryBuckets(os, telemetryBuckets, wipe);
        if (wipe) {
            lastHotspotId = 0;
        }

        synchronized(pendingObjects) {
            for (Iterator iterator = pendingObjects.values().iterator(); iterator.hasNext();) {
                os.writeBoolean(true);
                StatsTracker listener = (StatsTracker) iterator.next();
                listener.write(os, wipe);
            }

            for (int i = 0; i < closedObjects.size(); i++) {
                os.writeBoolean(true);
                StatsTracker listener = (StatsTracker) closedObjects.get(i);
                listener.write(os, wipe);
            }

            if (wipe) {
                closedObjects.clear();
            }

            os.writeBoolean(false);
        }
    }

    /**
     * Reads the layout of writeTelemetryBuckets: a bucket count, then each bucket's sample count
     * followed by its samples.
     */
    public static IntArrayList[] readTelemetryBuckets(DataInput is) throws IOException {
        int bucketCount = is.readInt();

        IntArrayList[] telemetryBuckets = new IntArrayList [bucketCount];
        for (int bucketIdx = 0; bucketIdx < bucketCount; bucketIdx++) {
            int sampleCount = is.readInt();
            telemetryBuckets[bucketIdx] = new IntArrayList (sampleCount);
            for (int sampleIdx = 0; sampleIdx < sampleCount; sampleIdx++) {
                telemetryBuckets[bucketIdx].add(is.readInt());
            }
        }
        return telemetryBuckets;
    }

    /**
     * Example: buckets [3, 5] and [] are written as the ints 2, 2, 3, 5, 0. When the flag is set,
     * each bucket is cleared right after it is written.
     */
    public static void writeTelemetryBuckets(DataOutput os, IntArrayList[] telemetryBuckets, boolean lock) throws IOException {
        if(telemetryBuckets == null) {
            os.writeInt(0); // no buckets
        } else {
            os.writeInt(telemetryBuckets.length); // buckets
            for (int j = 0; j < telemetryBuckets.length; j++) {
                IntArrayList telemetrySampler = telemetryBuckets[j];
                os.writeInt(telemetrySampler.size()); // samples
                for (int k = 0; k < telemetrySampler.size(); k++) {
                    os.writeInt(telemetrySampler.get(k));
                }

                if (lock) {
                    telemetrySampler.clear();
                }
            }
        }
    }

    /**
     * True when there are samples in the first bucket or any live or closed trackers.
     */
    public boolean hasData() {
        return (telemetryBuckets != null && telemetryBuckets.length > 0 && telemetryBuckets[0] != null && telemetryBuckets[0].size() > 0) ||
                pendingObjects.size() > 0 || closedObjects.size() > 0;
    }

    public boolean hasPendingChanges() {
        return recording || pendingChanged;
    }

    /**
     * Writes four flags and clears both pending ones afterwards, so a pending change is reported
     * once.
     */
    public void writeFlags(DataOutputStream os) throws IOException {
        os.writeBoolean(recording);
        os.writeBoolean(pendingChanged);
        os.writeBoolean(recordEvents);
        os.writeBoolean(pendingRecordEvents);
        pendingChanged = false;
        pendingRecordEvents = false;
    }

    private void clearPayloads() {
        payloadInfos.clear();
    }

    public Collection getPayloadInfos() {
        return payloadInfos.values();
    }

    /**
     * Writes true followed by a record for each payload whose primary count is positive, then
     * false.
     */
    public void savePayloads(DataOutputStream os) throws IOException {
        for (Iterator it = payloadInfos.values().iterator(); it.hasNext();) {
            BasePayloadInfo payloadInfo = (BasePayloadInfo) it.next();
            if (payloadInfo.getPrimaryCount() > 0) {
                os.writeBoolean(true);
                payloadInfo.write(os, metaData.isSecondaryPayloads());
            }
        }
        os.writeBoolean(false);
    }

    /**
     * Matching payloads are removed through the iterator and put back after the loop, because
     * inserting into the map while iterating it would break the iterator. With possiblyPrune set,
     * they go through mergePayload so that each can merge into an equal entry, but that path never
     * prunes.
     */
    public void reassignCallTreeId(long oldCallTreeId, long newCallTreeId, boolean possiblyPrune) {
        List movedInfos = new ArrayList();
        for (Iterator it = payloadInfos.values().iterator(); it.hasNext();) {
            BasePayloadInfo foundPayloadInfo = (BasePayloadInfo) it.next();
            if (foundPayloadInfo != null && foundPayloadInfo.getCallTreeId() == oldCallTreeId) {
                it.remove();
                foundPayloadInfo.setCallTreeId((int) newCallTreeId);
                movedInfos.add(foundPayloadInfo);
            }
        }

        for (int i = 0; i < movedInfos.size(); i++) {
            BasePayloadInfo newPayloadInfo = (BasePayloadInfo) movedInfos.get(i);
            if (possiblyPrune) {
                mergePayload(newPayloadInfo, false);
            } else {
                payloadInfos.put(newPayloadInfo, newPayloadInfo);
            }
        }
    }

    public void setAnnotatePayloads(boolean annotatePayloads) {
        this.annotatePayloads = annotatePayloads;
    }

    /**
     * Adds the given descriptors to all payloads, including payloads
     * that are added later on.
     */
    public void setDescriptors(Map descriptorsFromISC) {
        // The map is applied to existing payloads now, and mergePayload adds it to new ones until
        // clearDescriptors runs.
        descriptorsOverride = descriptorsFromISC;
        for (Iterator it = payloadInfos.values().iterator(); it.hasNext();) {
            BasePayloadInfo payloadInfo = (BasePayloadInfo) it.next();
            payloadInfo.addAllDescriptors(descriptorsFromISC);
        }
    }

    /**
     * Only later payloads are affected; payloads already collected keep the descriptors they
     * received.
     */
    public void clearDescriptors() {
        descriptorsOverride = null;
    }

    public boolean isAnnotateCallTree() {
        return annotateCallTree;
    }

    /**
     * Turning annotation on copies the payload annotation setting from the metadata; turning it
     * off leaves annotatePayloads as it was.
     */
    public void setAnnotateCallTree(boolean annotateCallTree) {
        this.annotateCallTree = annotateCallTree;
        if (annotateCallTree) {
            annotatePayloads = metaData.isAnnotatePayloads();
        }
    }

    public boolean isAnnotateHotspots() {
        return annotateHotspots;
    }

    public void setAnnotateHotspots(boolean annotateHotspots) {
        this.annotateHotspots = annotateHotspots;
        if (annotateHotspots) {
            annotatePayloads = metaData.isAnnotatePayloads();
        }
    }

    /**
     * Collects telemetry samples as two parallel lists: values holds the custom type id and totals
     * holds the duration recorded at the same index.
     */
    public static class TelemetryCollector {
        private IntSet filter;

        private IntList values = new IntArrayList ();
        private LongList totals = new LongArrayList();

        public TelemetryCollector(IntSet filter) {
            this.filter = filter;
        }

        public IntList getValues() {
            return values;
        }

        public LongList getTotals() {
            return totals;
        }

        public void recordValue(int customTypeId, long value) {
            values.add(customTypeId);
            totals.add(value);
        }

        /**
         * Only ids in the filter set given to the constructor are accepted.
         */
        public boolean accepts(int customTypeId) {
            return filter.contains(customTypeId);
        }
    }
}
