/*
 * Holds a probe's settings: names, flags, event type, tracked object types, additional data
 * columns, telemetry descriptors, sum groups and custom type labels. Each setter is a chained
 * builder method that returns this. write and read move the serializable part through a binary
 * stream in one fixed field order, so the two must change together. Telemetry ids and the two
 * custom-type IntMaps are not part of that stream. The add-telemetry methods share a running
 * telemetryCount that hands out ids in call order, while addSumGroup grows sumNames and maps
 * custom types to the new group's index.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.event.EventType;
import com.zendeno.agent.util.collections.primitive.IntHashMap;
import com.zendeno.agent.util.collections.primitive.IntMap;
import com.zendeno.api.agent.ProbeObjectType;
import com.zendeno.api.agent.probe.DataType;
import com.zendeno.api.agent.probe.ProbeMetaData;
import com.zendeno.api.agent.probe.Unit;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MetaDataImpl extends ProbeMetaData {

    /**
     * Default description, written as is unless description(String) replaces it.
     */
    public static final String NO_DESCRIPTION = "[No description set]";

    /**
     * Stable wire ids for EventType, used by getEventTypeId and getEventTypeById; changing them
     * makes streams written with the old values unreadable.
     */
    private static final int EVENT_TYPE_DURATION_ONLY = 1;
    private static final int EVENT_TYPE_THROUGHPUT = 2;
    private static final int EVENT_TYPE_FLEXIBLE = 3;

    /**
     * Set by the String constructor or by read. write passes it to writeUTF, which throws
     * NullPointerException on null, so a no-arg instance must be read before it is written.
     */
    private String name;
    private String description = NO_DESCRIPTION;
    /**
     * Starts equal to name in the String constructor. It is also written with writeUTF, so it must
     * stay non-null.
     */
    private String payloadName;
    private boolean payload;
    private boolean recordEvents;
    private boolean telemetry;
    private boolean controlObjectView;
    private boolean deferredOperations;
    private boolean secondaryPayloads;
    private boolean recordOnStartup = true;
    /**
     * Raw lists holding AdditionalData, AdditionalData and TelemetryDescriptor elements; write and
     * read cast each element to those types.
     */
    private List additionalData = new ArrayList();
    private List additionalControlObjectData = new ArrayList();
    private List telemetries = new ArrayList();
    /**
     * May stay null: writeStringArray and writeIntArray then write a zero count, and read gives
     * back an empty array, so null comes back as empty after a round trip.
     */
    private String[] customTypeNames;
    private int[] customColors;
    private String[] customOpenTypeNames;
    /**
     * Starts empty so addSumGroup can copy from it without a null check; its length is also the
     * index the next sum group gets.
     */
    private String[] sumNames = new String[0];
    /**
     * Next id to hand out; customTelemetryCount counts only addCustomTelemetry calls.
     */
    private int telemetryCount;
    private int customTelemetryCount;
    private boolean annotatePayloads;
    private String openTypeName = "Open";
    private String closeTypeName = "Close";
    private EventType eventType = EventType.DURATION_ONLY;
    private final Set trackableObjects = new HashSet();
    /**
     * Not part of the stream. These are filled only by the count, throughput and average-duration
     * telemetry methods and by addSumGroup, so after read they stay empty. This one maps a custom
     * type to a List of descriptors; customTypeToSumGroupIndex maps it to an Integer group index.
     */
    private transient IntMap customTypeToTelemetryDescriptors;
    private transient IntMap customTypeToSumGroupIndex;

    /**
     * Both transient maps are built here, and the String constructor calls this(), so every
     * instance has them non-null.
     */
    public MetaDataImpl() {
        customTypeToTelemetryDescriptors = new IntHashMap();
        customTypeToSumGroupIndex = new IntHashMap();
    }

    public MetaDataImpl(String name) {
        this();
        if (name == null) {
            throw new IllegalArgumentException("name must not be null");
        }
        this.name = name;
        // payloadName defaults to the probe name until payloadName(String) changes it.
        payloadName = name;
    }

    /**
     * The field order here is the wire format read consumes; a field added to one method must be
     * added at the same position in the other.
     */
    public void write(DataOutputStream out) throws IOException {
        out.writeUTF(name);
        out.writeUTF(description);
        out.writeUTF(payloadName);
        out.writeUTF(openTypeName);
        out.writeUTF(closeTypeName);
        out.writeBoolean(payload);
        out.writeBoolean(recordEvents);
        out.writeBoolean(telemetry);
        out.writeBoolean(controlObjectView);
        out.writeBoolean(deferredOperations);
        out.writeBoolean(secondaryPayloads);
        // Writes the count and then each type's int value while holding the set's monitor; the
        // count comes first so read knows how many ints follow.
        synchronized (trackableObjects) {
            out.writeInt(trackableObjects.size());
            for (Iterator iterator = trackableObjects.iterator(); iterator.hasNext();) {
                ProbeObjectType probeObjectType = (ProbeObjectType) iterator.next();
                out.writeInt(TrackingInfo.getObjectTypeIntValue(probeObjectType));
            }
        }
        // Throws RuntimeException if eventType is null or not one of the three known values.
        out.writeInt(getEventTypeId(eventType));
        // Each block is a count followed by that many elements, the layout read's loops expect.
        out.writeInt(additionalData.size());
        for (int i = 0; i < additionalData.size(); i++) {
            ((AdditionalData) additionalData.get(i)).write(out);
        }
        out.writeInt(additionalControlObjectData.size());
        for (int i = 0; i < additionalControlObjectData.size(); i++) {
            ((AdditionalData) additionalControlObjectData.get(i)).write(out);
        }
        out.writeInt(telemetries.size());
        for (int i = 0; i < telemetries.size(); i++) {
            ((TelemetryDescriptor) telemetries.get(i)).write(out);
        }
        // The order sumNames, customTypeNames, customOpenTypeNames, customColors must match the
        // last four assignments in read.
        writeStringArray(out, sumNames);
        writeStringArray(out, customTypeNames);
        writeStringArray(out, customOpenTypeNames);
        writeIntArray(out, customColors);
    }

    /**
     * Fills this instance from a stream produced by write; version selects the layout and is
     * passed on to AdditionalData.read and TelemetryDescriptor.read.
     */
    public void read(DataInput in, int version) throws IOException {
        name = in.readUTF();
        description = in.readUTF();
        payloadName = in.readUTF();
        openTypeName = in.readUTF();
        closeTypeName = in.readUTF();
        payload = in.readBoolean();
        recordEvents = in.readBoolean();
        telemetry = in.readBoolean();
        controlObjectView = in.readBoolean();
        // these fields are only present in data of version 32 and later
        if (version >= 32) {
            deferredOperations = in.readBoolean();
            secondaryPayloads = in.readBoolean();
            int trackableObjectCount = in.readInt();
            for (int i = 0; i < trackableObjectCount; i++) {
                // Tracked types go into a set, so duplicate ints in the stream collapse into one
                // entry.
                ProbeObjectType probeObjectType = TrackingInfo.getObjectTypeFromIntValue(in.readInt());
                trackableObjects.add(probeObjectType);
            }
        }
        // Unknown ids throw RuntimeException in getEventTypeById.
        eventType = getEventTypeById(in.readInt());
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            AdditionalData data = AdditionalData.read(in, version);
            additionalData.add(data);
        }
        int size2 = in.readInt();
        for (int i = 0; i < size2; i++) {
            AdditionalData data = AdditionalData.read(in, version);
            additionalControlObjectData.add(data);
        }
        int size3 = in.readInt();
        for (int i = 0; i < size3; i++) {
            TelemetryDescriptor data = TelemetryDescriptor.read(in, version);
            telemetries.add(data);
        }
        sumNames = readStringArray(in);
        customTypeNames = readStringArray(in);
        customOpenTypeNames = readStringArray(in);
        customColors = readIntArray(in);
    }

    /**
     * Null and empty arrays both write count 0; for example, null becomes the int 0 with no
     * strings after it.
     */
    private static void writeStringArray(DataOutputStream out, String[] value) throws IOException {
        if (value == null) {
            out.writeInt(0);
        } else {
            out.writeInt(value.length);
            for (int i = 0; i < value.length; i++) {
                out.writeUTF(value[i]);
            }
        }
    }

    private static String[] readStringArray(DataInput in) throws IOException {
        // A zero count yields an empty array, never null.
        String[] result = new String[in.readInt()];
        for (int i = 0; i < result.length; i++) {
            result[i] = in.readUTF();
        }
        return result;
    }

    private static void writeIntArray(DataOutputStream out, int[] value) throws IOException {
        if (value == null) {
            out.writeInt(0);
        } else {
            out.writeInt(value.length);
            for (int i = 0; i < value.length; i++) {
                out.writeInt(value[i]);
            }
        }
    }

    private static int[] readIntArray(DataInput in) throws IOException {
        int[] result = new int[in.readInt()];
        for (int i = 0; i < result.length; i++) {
            result[i] = in.readInt();
        }
        return result;
    }

    public IntMap getCustomTypeToTelemetryDescriptors() {
        return customTypeToTelemetryDescriptors;
    }

    public IntMap getCustomTypeToSumGroupIndex() {
        return customTypeToSumGroupIndex;
    }

    /**
     * Example: on a fresh instance, addCountTelemetry then addThroughputTelemetry get ids 0 and 1,
     * and telemetryCount ends at 2.
     */
    public ProbeMetaData addCountTelemetry(String name, int[] customTypes) {
        TelemetryDescriptor telemetryDescriptor = new TelemetryDescriptor(TelemetryDescriptor.TYPE_COUNT, telemetryCount++, name, Unit.PLAIN, 1.0f);
        addBuiltInTelemetry(telemetryDescriptor, customTypes);
        return this;
    }

    public ProbeMetaData addThroughputTelemetry(String name, int[] customTypes) {
        TelemetryDescriptor telemetryDescriptor = new TelemetryDescriptor(TelemetryDescriptor.TYPE_THROUGHPUT, telemetryCount++, name, Unit.BYTES, 1.0f);
        addBuiltInTelemetry(telemetryDescriptor, customTypes);
        return this;
    }

    public ProbeMetaData addAverageDurationTelemetry(String name, int[] customTypes) {
        TelemetryDescriptor telemetryDescriptor = new TelemetryDescriptor(TelemetryDescriptor.TYPE_AVERAGE_DURATION, telemetryCount++, name, Unit.MICROSECONDS, 1.0f);
        addBuiltInTelemetry(telemetryDescriptor, customTypes);
        return this;
    }

    /**
     * Registers the descriptor under each custom type, creating that type's list on first use,
     * then appends it once to telemetries. An empty customTypes array only appends it; a null
     * array throws NullPointerException at customTypes.length.
     */
    private void addBuiltInTelemetry(TelemetryDescriptor telemetryDescriptor, int[] customTypes) {
        for (int i = 0; i < customTypes.length; i++) {
            int customType = customTypes[i];
            List list = (List) customTypeToTelemetryDescriptors.get(customType);
            if (list == null) {
                list = new ArrayList();
                customTypeToTelemetryDescriptors.put(customType, list);
            }
            list.add(telemetryDescriptor);
        }
        telemetries.add(telemetryDescriptor);
    }

    /**
     * Takes the next shared id like the other telemetry kinds but is not linked to any custom
     * type.
     */
    public ProbeMetaData addOpenControlObjectTelemetry(String name) {
        TelemetryDescriptor telemetryDescriptor = new TelemetryDescriptor(TelemetryDescriptor.TYPE_OPEN_CONTROL_OBJECT, telemetryCount++, name, Unit.PLAIN, 1.0f);
        telemetries.add(telemetryDescriptor);
        return this;
    }

    public ProbeMetaData addCustomTelemetry(String name, Unit unit, float factor) {
        // Counts custom telemetries separately while still taking the next shared id. For example,
        // one count telemetry then one custom telemetry gives telemetryCount 2 and
        // customTelemetryCount 1.
        customTelemetryCount++;
        TelemetryDescriptor telemetryDescriptor = new TelemetryDescriptor(TelemetryDescriptor.TYPE_CUSTOM, telemetryCount++, name, unit, factor);
        telemetries.add(telemetryDescriptor);
        return this;
    }

    public ProbeMetaData startTelemetryGroup(String name) {
        // A group start gets id -1 and does not advance telemetryCount, so it only marks a
        // position in the telemetries list.
        TelemetryDescriptor telemetryDescriptor = new TelemetryDescriptor(TelemetryDescriptor.TYPE_GROUP_START, -1, name, Unit.PLAIN, 1.0f);
        telemetries.add(telemetryDescriptor);
        return this;
    }

    public int getCustomTelemetryCount() {
        return customTelemetryCount;
    }

    /**
     * Appends name by copying into an array one element longer; the new group's index is the old
     * length. For example, with sumNames ["a"], adding "b" maps every listed custom type to index
     * 1.
     */
    public ProbeMetaData addSumGroup(String name, int[] customTypes) {
        Integer sumGroupIndexInteger = new Integer(sumNames.length);
        String[] temp = new String[sumNames.length + 1];
        System.arraycopy(sumNames, 0, temp, 0, sumNames.length);
        temp[sumNames.length] = name;
        sumNames = temp;

        for (int i = 0; i < customTypes.length; i++) {
            int customType = customTypes[i];
            customTypeToSumGroupIndex.put(customType, sumGroupIndexInteger);
        }
        return this;
    }

    public String[] getSumNames() {
        return sumNames;
    }

    public EventType getEventType() {
        return eventType;
    }

    public ProbeMetaData eventType(EventType eventType) {
        this.eventType = eventType;
        return this;
    }

    public ProbeMetaData addAdditionalData(String name, DataType dataType) {
        // Adding any additional data sets FLEXIBLE, overwriting an earlier eventType(...) call; a
        // later eventType(...) call still overrides it.
        eventType = EventType.FLEXIBLE;
        AdditionalData additionalData = new AdditionalData(name, dataType, false);
        this.additionalData.add(additionalData);
        return this;
    }

    public List getAdditionalData() {
        return additionalData;
    }

    public ProbeMetaData addAdditionalControlObjectData(String name, DataType dataType, boolean callAsyncUnlessOnAllThreads) {
        AdditionalData additionalData = new AdditionalData(name, dataType, callAsyncUnlessOnAllThreads);
        additionalControlObjectData.add(additionalData);
        return this;
    }

    public List getAdditionalControlObjectData() {
        return additionalControlObjectData;
    }

    public List getTelemetries() {
        return telemetries;
    }

    public String[] getCustomTypeNames() {
        return customTypeNames;
    }

    public ProbeMetaData customTypeNames(String[] customTypeNames) {
        this.customTypeNames = customTypeNames;
        return this;
    }

    public String[] getCustomOpenTypeNames() {
        return customOpenTypeNames;
    }

    public ProbeMetaData customOpenTypeNames(String[] customOpenTypeNames) {
        this.customOpenTypeNames = customOpenTypeNames;
        return this;
    }

    public boolean isControlObjectView() {
        return controlObjectView;
    }

    /**
     * Adds both control-object tracking types whatever the argument is; removeTrackableObject
     * takes them out again.
     */
    public ProbeMetaData controlObjectView(boolean controlObjectView) {
        this.controlObjectView = controlObjectView;
        addTrackableObject(ProbeObjectType.CONTROL_OBJECT_FROM_DESCRIPTION);
        addTrackableObject(ProbeObjectType.CONTROL_OBJECT_FROM_ID);
        return this;
    }

    public int[] getCustomColors() {
        return customColors;
    }

    public ProbeMetaData customColors(int[] customColors) {
        this.customColors = customColors;
        return this;
    }

    public boolean isPayload() {
        return payload;
    }

    public ProbeMetaData payload(boolean payload) {
        this.payload = payload;
        // Adds HOTSPOT tracking for true and false alike.
        addTrackableObject(ProbeObjectType.HOTSPOT);
        return this;
    }

    public boolean isRecordEvents() {
        return recordEvents;
    }

    public ProbeMetaData events(boolean recordEvents) {
        this.recordEvents = recordEvents;
        return this;
    }

    public boolean isTelemetry() {
        return telemetry;
    }

    public ProbeMetaData telemetry(boolean telemetry) {
        this.telemetry = telemetry;
        return this;
    }

    public ProbeMetaData deferredOperations(boolean deferredOperations) {
        this.deferredOperations = deferredOperations;
        return this;
    }

    public boolean isDeferredOperations() {
        return deferredOperations;
    }

    public boolean isSecondaryPayloads() {
        return secondaryPayloads;
    }

    public ProbeMetaData secondaryPayloads(boolean secondaryPayloads) {
        this.secondaryPayloads = secondaryPayloads;
        return this;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getPayloadName() {
        return payloadName;
    }

    public ProbeMetaData payloadName(String payloadName) {
        this.payloadName = payloadName;
        return this;
    }

    public ProbeMetaData openTypeName(String openTypeName) {
        this.openTypeName = openTypeName;
        return this;
    }

    public ProbeMetaData closeTypeName(String closeTypeName) {
        this.closeTypeName = closeTypeName;
        return this;
    }

    public ProbeMetaData description(String description) {
        this.description = description;
        return this;
    }

    public String getOpenTypeName() {
        return openTypeName;
    }

    public String getCloseTypeName() {
        return closeTypeName;
    }

    /**
     * Returns the field's own set, so callers see later additions and removals.
     */
    public Collection getTrackableObjects() {
        return trackableObjects;
    }

    public ProbeMetaData addTrackableObject(ProbeObjectType probeObjectType) {
        trackableObjects.add(probeObjectType);
        return this;
    }

    public ProbeMetaData removeTrackableObject(ProbeObjectType probeObjectType) {
        trackableObjects.remove(probeObjectType);
        return this;
    }

    public boolean isRecordOnStartup() {
        return recordOnStartup;
    }

    public ProbeMetaData recordOnStartup(boolean recordOnStartup) {
        this.recordOnStartup = recordOnStartup;
        return this;
    }

    public boolean isAnnotatePayloads() {
        return annotatePayloads;
    }

    public ProbeMetaData annotatePayloads(boolean annotatePayloads) {
        this.annotatePayloads = annotatePayloads;
        return this;
    }

    public int getTelemetryCount() {
        return telemetryCount;
    }

    /**
     * Compares flags, names, lists, arrays and event type. The lists compare element by element,
     * so TelemetryDescriptor.equals decides whether the telemetries lists match.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MetaDataImpl metaData = (MetaDataImpl) o;

        if (payload != metaData.payload) return false;
        if (telemetry != metaData.telemetry) return false;
        if (deferredOperations != metaData.deferredOperations) return false;
        if (secondaryPayloads != metaData.secondaryPayloads) return false;
        if (recordEvents != metaData.recordEvents) return false;
        if (additionalData != null ? !additionalData.equals(metaData.additionalData) : metaData.additionalData != null)
            return false;
        if (additionalControlObjectData != null ? !additionalControlObjectData.equals(metaData.additionalControlObjectData) : metaData.additionalControlObjectData != null)
            return false;
        if (closeTypeName != null ? !closeTypeName.equals(metaData.closeTypeName) : metaData.closeTypeName != null)
            return false;
        if (!Arrays.equals(customTypeNames, metaData.customTypeNames)) return false;
        if (!Arrays.equals(sumNames, metaData.sumNames)) return false;
        if (name != null ? !name.equals(metaData.name) : metaData.name != null) return false;
        if (openTypeName != null ? !openTypeName.equals(metaData.openTypeName) : metaData.openTypeName != null)
            return false;
        if (payloadName != null ? !payloadName.equals(metaData.payloadName) : metaData.payloadName != null)
            return false;
        if (telemetries != null ? !telemetries.equals(metaData.telemetries) : metaData.telemetries != null)
            return false;
        if (eventType != metaData.eventType) return false;

        return true;
    }

    /**
     * Hashes only name, which equals also compares, so equal instances share a hash.
     */
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }

    /**
     * Maps by identity to the wire ids 1 to 3; null or any other value throws RuntimeException.
     */
    public static int getEventTypeId(EventType eventType) {
        if (eventType == EventType.DURATION_ONLY) {
            return EVENT_TYPE_DURATION_ONLY;
        } else if (eventType == EventType.THROUGHPUT) {
            return EVENT_TYPE_THROUGHPUT;
        } else if (eventType == EventType.FLEXIBLE) {
            return EVENT_TYPE_FLEXIBLE;
        }
        throw new RuntimeException("unknown type " + eventType);
    }

    /**
     * Inverse of getEventTypeId: for example, 3 gives FLEXIBLE, while 0 or 4 throw
     * RuntimeException.
     */
    public static EventType getEventTypeById(int id) {
        if (id == EVENT_TYPE_DURATION_ONLY) {
            return EventType.DURATION_ONLY;
        } else if (id == EVENT_TYPE_THROUGHPUT) {
            return EventType.THROUGHPUT;
        } else if (id == EVENT_TYPE_FLEXIBLE) {
            return EventType.FLEXIBLE;
        }
        throw new RuntimeException("unknown type " + id);
    }
}
