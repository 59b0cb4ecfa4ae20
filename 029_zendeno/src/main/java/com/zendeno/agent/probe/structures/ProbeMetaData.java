/*
 * Holds a probe's configuration and moves it to and from a binary stream. The configuration covers
 * names and labels, feature flags, telemetries, sum groups, additional data descriptors, trackable
 * object types, extra event structures and payload metrics. The fluent setters return this for
 * chaining. write emits the fields in a fixed order; read consumes the same order, gates later
 * fields by serialization version and resolves display strings through NameAliases. read appends
 * to the existing lists and set, so it expects a fresh instance. The telemetry adders share
 * telemetryCount to number telemetries, and the built-in ones also index them by call tree node
 * type id.
 */
package com.zendeno.agent.probe.structures;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import com.zendeno.agent.probe.NameAliases;
import com.zendeno.agent.probe.event.EventType;
import com.zendeno.agent.util.DataIoUtil;
import com.zendeno.api.agent.ProbeObjectType;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ProbeMetaData {
	/**
	 * Default description, kept until description() is called or read replaces it.
	 */
	public static final String MSG_NO_DESCRIPTION = "[No description set]";

	public static ProbeMetaData create(String name) {
		return new ProbeMetaData(name);
	}

	private String name; // This is the probe name
	private String description = MSG_NO_DESCRIPTION;
	/**
	 * The named constructor starts this equal to the probe name.
	 */
	private String payloadName;
	private boolean payload, recordEvents, telemetry, controlObjectView,
			deferredOperations, secondaryPayloads;

	private List<AdditionalDataDescriptor> additionalControlObjectData = new ArrayList<AdditionalDataDescriptor>();
	private List<TelemetryDescriptor> telemetries = new ArrayList<TelemetryDescriptor>();
	private List<AdditionalMetricDescriptor> additionalPayloadMetrics = new ArrayList<AdditionalMetricDescriptor>();
	/**
	 * One entry per addSumGroup call; an entry's position is that sum group's index.
	 */
	private String[] sumNames = new String[0];
	/**
	 * The next telemetry index, advanced by every add*Telemetry method but not by
	 * startTelemetryGroup. After read, it holds the value returned by TelemetryDescriptor.readAll.
	 */
	private int telemetryCount;
	/**
	 * Counts only addCustomTelemetry calls.
	 */
	private int customTelemetryCount;
	private boolean annotatePayloads;
	private boolean formatPayloadOperation;
	private boolean uncappedEvents;
	
	private boolean untimed;
	
	private boolean partiallyTimed; 
	private boolean heapWalkerControlObject;
	/**
	 * payloadHotspots starts true, but isPayloadHotspots reports it only when payload is also set.
	 */
	private boolean payloadHotspots = true, uncappedPayloads;
	private boolean async;

	/**
	 * null means no override; this value is neither written by write nor compared by equals.
	 */
	private Integer eventCapOverride = null;
	/**
	 * write locks on this set while it iterates over it.
	 */
	private final Set<ProbeObjectType> trackableObjects = new HashSet<ProbeObjectType>();
	/**
	 * Built only by addBuiltInTelemetry and addSumGroup and not part of write or read. A read-in
	 * instance therefore has both maps empty until those methods are called.
	 */
	private transient Int2ObjectMap<TelemetryDescriptor[]> customTypeToTelemetryDescriptors = new Int2ObjectOpenHashMap<TelemetryDescriptor[]>();
	private transient Int2ObjectMap<Integer> customTypeToSumGroupIndex = new Int2ObjectOpenHashMap<Integer>();
	/**
	 * The main event structure: mode, descriptors, open and close labels, custom type labels,
	 * extra names and ids.
	 */
	private ProbeStructure eventMetaData = new ProbeStructure();
	private List<ProbeStructure> specialEventMetaData = new ArrayList<ProbeStructure>();

	public ProbeMetaData() {
	}

	/**
	 * Rejects null because the name is also the default payloadName and is written with writeUTF.
	 */
	public ProbeMetaData(String name) {
		if (name == null) {
			throw new IllegalArgumentException("name must not be null");
		}
		this.name = name;
		payloadName = name;
	}

	/**
	 * Emits every persisted field in one fixed sequence; read must consume exactly the same
	 * sequence, so any field added here needs a matching versioned read.
	 */
	public void write(DataOutputStream dos) throws IOException {
		dos.writeUTF(name);
		dos.writeUTF(description);
		dos.writeUTF(payloadName);

		// event definition
		dos.writeUTF(eventMetaData.getOpenLabel());
		dos.writeUTF(eventMetaData.getCloseLabel());

		dos.writeBoolean(payload);
		dos.writeBoolean(recordEvents);
		dos.writeBoolean(telemetry);
		dos.writeBoolean(controlObjectView);
		
		dos.writeBoolean(deferredOperations);
		dos.writeBoolean(secondaryPayloads);
		
		// Writes the count, then each type's int code from TrackingInfo.
		synchronized (trackableObjects) {
			dos.writeInt(trackableObjects.size());
			for (final ProbeObjectType type : trackableObjects) {
				dos.writeInt(TrackingInfo.getObjectTypeIntValue(type));
			}
		}
		
		// The mode code comes first, then the descriptors of the main event structure.
		dos.writeInt(eventMetaData.getMode().getCode());
		eventMetaData.writeDescriptors(dos);
		dos.writeInt(additionalControlObjectData.size());
		for (AdditionalDataDescriptor ad : additionalControlObjectData) {
			ad.write(dos);
		}

		dos.writeInt(telemetries.size());
		for (TelemetryDescriptor telemetry : telemetries) {
			telemetry.write(dos);
		}
		// sumNames, then labels, extra names and ids of the main structure, each length-prefixed
		// by DataIoUtil.
		DataIoUtil.writeStrings(dos, sumNames);
		
		DataIoUtil.writeStrings(dos, eventMetaData.getLabels());
		DataIoUtil.writeStrings(dos, eventMetaData.getExtraNames());
		DataIoUtil.writeInts(dos, eventMetaData.getIds());

		// These booleans share one stream order with read, where each is gated by the version that
		// introduced it; partiallyTimed comes last.
		dos.writeBoolean(formatPayloadOperation);
		dos.writeBoolean(uncappedEvents);
		dos.writeBoolean(untimed);
		dos.writeBoolean(heapWalkerControlObject);
		dos.writeBoolean(payloadHotspots);
		dos.writeBoolean(uncappedPayloads);
		dos.writeBoolean(async);
		dos.writeBoolean(partiallyTimed);

		// Count-prefixed list of extra structures, each written by the structure itself.
		dos.writeInt(specialEventMetaData.size());
		for (final ProbeStructure structure : specialEventMetaData) {
			structure.writeTo(dos);
		}
		
		// Metric ids are not written; read reassigns them in order.
		dos.writeInt(additionalPayloadMetrics.size());
		for (AdditionalMetricDescriptor amd : additionalPayloadMetrics) {
			amd.write(dos);
		}
	}

	/**
	 * probeName is consulted only to default formatPayloadOperation for pre-36 streams; name
	 * itself comes from the stream.
	 */
	public void read(DataInput di, String probeName, int serializationVersion) throws IOException {
		name = di.readUTF();
		// The description, payload name and labels pass through NameAliases, but name is stored as
		// read.
		description = NameAliases.resolveAlias(di.readUTF());
		payloadName = NameAliases.resolveAlias(di.readUTF());

		eventMetaData.setOpenLabel(NameAliases.resolveAlias(di.readUTF()));
		eventMetaData.setCloseLabel(NameAliases.resolveAlias(di.readUTF()));

		payload = di.readBoolean();
		recordEvents = di.readBoolean();
		telemetry = di.readBoolean();
		controlObjectView = di.readBoolean();
		
		// Streams before version 32 carry neither these two flags nor trackable object types, so
		// the flags stay false and the set stays as it was.
		if (serializationVersion >= 32) {
			deferredOperations = di.readBoolean();
			secondaryPayloads = di.readBoolean();
			final int numberOfTrackableObjects = di.readInt();
			for (int i = 0; i < numberOfTrackableObjects; i++) {
				final int serializeCode = di.readInt();
				final ProbeObjectType type = TrackingInfo.getObjectTypeFromIntValue(serializeCode);
				trackableObjects.add(type);
			}
		}

		eventMetaData.setMode(EventType.fromCode(di.readInt()));
		eventMetaData.readDescriptors(di, serializationVersion);
		final int numberOfAdditionalData = di.readInt();
		for (int i = 0; i < numberOfAdditionalData; i++) {
			additionalControlObjectData.add(AdditionalDataDescriptor.read(di, serializationVersion));
		}

		// The telemetry descriptors are appended to telemetries, and the returned value becomes
		// the next telemetry index.
		telemetryCount = TelemetryDescriptor.readAll(telemetries, di, serializationVersion);
		sumNames = DataIoUtil.readStrings(di);
		eventMetaData.setLabels(DataIoUtil.readStrings(di));
		eventMetaData.setExtraNames(DataIoUtil.readStrings(di));
		eventMetaData.setIds(DataIoUtil.readInts(di, false));

		// Before version 36 the flag is not stored, so it is inferred: only the
		// builtin.PersistenceProbe name turns it on.
		if (serializationVersion >= 36) {
			formatPayloadOperation = di.readBoolean();
		} else {
			// formatPayloadOperation is implied
			if ("builtin.PersistenceProbe".equals(probeName)) {
				formatPayloadOperation = true;
			}
		}

		// Each group appears only from its version onward (38, 54, 59, 67); otherwise the field
		// keeps its initializer, so payloadHotspots stays true for older streams.
		if (serializationVersion >= 38) {
			uncappedEvents = di.readBoolean();
			untimed = di.readBoolean();
			heapWalkerControlObject = di.readBoolean();
		}
		if (serializationVersion >= 54) {
			payloadHotspots = di.readBoolean();
			uncappedPayloads = di.readBoolean();
		}
		if (serializationVersion >= 59) {
			async = di.readBoolean();
		}
		if (serializationVersion >= 67) {
			partiallyTimed = di.readBoolean();
		}

		// Extra event structures exist only from version 47.
		if (serializationVersion >= 47) {
			final int numberOfSpecialMetaData = di.readInt();
			for (int i = 0; i < numberOfSpecialMetaData; i++) {
				specialEventMetaData.add(new ProbeStructure().readFrom(di, serializationVersion));
			}
		}
		
		// Each metric's id is 10 plus the count already in the list, so metrics read in stream
		// order get ids 10, 11, 12 and so on.
		if (serializationVersion >= 69) {
			final int numberOfPayloadMetricDescriptors = di.readInt();
			for (int i = 0; i < numberOfPayloadMetricDescriptors; i++) {
				additionalPayloadMetrics.add(AdditionalMetricDescriptor.read(di, getNextMetricId(), serializationVersion));
			}
		}
	}

	public Int2ObjectMap<TelemetryDescriptor[]> getCustomTypeToTelemetryDescriptors() {
		return customTypeToTelemetryDescriptors;
	}

	public Int2ObjectMap<Integer> getCustomTypeToSumGroupIndex() {
		return customTypeToSumGroupIndex;
	}

	/**
	 * Adds a count telemetry for the given call tree node types.
	 * @param name the name of the chart
	 * @param ids call tree node type ids
	 * @param description the description of the telemetry
	 * @return the probe meta data itself
	 */
	public ProbeMetaData addCountTelemetry(String name, int[] ids, String description, boolean hasThresholds) {
		// Takes the index before incrementing, so the first telemetry added gets index 0 and the
		// next gets 1; 3 marks a count telemetry here, 4 throughput and 5 average duration.
		addBuiltInTelemetry(new TelemetryDescriptor(3, telemetryCount++, name, TelemetryType.PLAIN, 0, description, hasThresholds, false), ids);
		return this;
	}

	/**
	 * Adds a throughput telemetry for the given call tree node types.
	 * @param name the name of the chart
	 * @param ids call tree node type ids
	 * @param description the description of the telemetry
	 * @param stacked if the data should be stacked
	 * @return the probe meta data itself
	 */
	public ProbeMetaData addThroughputTelemetry(String name, int[] ids, String description, boolean hasThresholds, boolean stacked) {
		addBuiltInTelemetry(new TelemetryDescriptor(4, telemetryCount++, name, TelemetryType.PER_SECOND, 0, description, hasThresholds, stacked), ids);
		return this;
	}

	/**
	 * Adds an average duration telemetry for the given call tree node types.
	 * @param name the name of the chart
	 * @param ids call tree node type ids
	 * @param description the description of the telemetry
	 * @return the probe meta data itself
	 */
	public ProbeMetaData addAverageDurationTelemetry(String name, int[] ids, String description, boolean hasThresholds) {
		addBuiltInTelemetry(new TelemetryDescriptor(5, telemetryCount++, name, TelemetryType.MICROSECONDS, 0, description, hasThresholds, false), ids);
		return this;
	}

	/**
	 * For each node type id, replaces that id's array with a copy one longer that ends in td. For
	 * example, if id 7 maps to [a], adding b maps it to [b's predecessor a, b], i.e. [a, b]. The
	 * telemetry joins the telemetries list once, however many ids are given, while a duplicate id
	 * in ids gets td twice.
	 */
	private void addBuiltInTelemetry(TelemetryDescriptor td, int[] ids) {
		for (final int id : ids) {
			TelemetryDescriptor[] cds = customTypeToTelemetryDescriptors.get(id);
			final TelemetryDescriptor[] dest;
			if (cds == null) {
				dest = new TelemetryDescriptor[1];
			} else {
				dest = new TelemetryDescriptor[cds.length + 1];
				System.arraycopy(cds, 0, dest, 0, cds.length);
			}
			dest[dest.length - 1] = td;
			customTypeToTelemetryDescriptors.put(id, dest);
		}
		telemetries.add(td);
	}

	/**
	 * Adds a telemetry of open control objects.
	 * @param name the name of the telemetry
	 * @param testText the description of the telemetry
	 * @return the probe meta data itself
	 */
	public ProbeMetaData addOpenControlObjectTelemetry(String name, String testText) {
		// Open control object telemetries take an index but are not tied to any node type id.
		telemetries.add(new TelemetryDescriptor(2, telemetryCount++, name, TelemetryType.PLAIN, 0, testText, false, false));
		return this;
	}

	/**
	 * Adds a custom telemetry.
	 * @param name the name of the telemetry
	 * @param type the type of the telemetry
	 * @param baseValue the base value of the telemetry, or 0 for automatic scaling
	 * @param description the description of the telemetry
	 * @param hasThresholds specifies if this telemetry may have thresholds
	 * @return the probe meta data itself
	 */
	public ProbeMetaData addCustomTelemetry(String name, TelemetryType type, float baseValue, String description, boolean hasThresholds) {
		// Both custom overloads advance customTelemetryCount and telemetryCount together.
		customTelemetryCount++;
		telemetries.add(new TelemetryDescriptor(1, telemetryCount++, name, type, baseValue, description, hasThresholds));
		return this;
	}

	/**
	 * Adds a custom telemetry.
	 * @param name the name of the telemetry
	 * @param type the type of the telemetry
	 * @param howManyDigits the number of digits
	 * @param description the description of the telemetry
	 * @param hasThresholds this telemetry gets threshold monitoring
	 * @return the probe meta data itself
	 */
	public ProbeMetaData addCustomTelemetry(String name, TelemetryType type, int howManyDigits, String description, boolean hasThresholds) {
		customTelemetryCount++;
		telemetries.add(new TelemetryDescriptor(1, telemetryCount++, name, type, howManyDigits, description, hasThresholds, false));
		return this;
	}

	/**
	 * @see #addOpenControlObjectTelemetry
	 */
	public ProbeMetaData addOpenControlObjectTelemetry(String name) {
		return addOpenControlObjectTelemetry(name, "");
	}

	/**
	 * Rounds the base-10 logarithm: 1000 gives 3 and 0.5 gives 0. A base of 0 returns 0 directly
	 * instead of rounding the logarithm of zero.
	 */
	private static int getScale(float baseValue) {
		return (baseValue == 0) ? 0 : (int) Math.round(Math.log10(baseValue));
	}

	public ProbeMetaData startTelemetryGroup(String name) {
		return startTelemetryGroup(name, false, false);
	}

	public ProbeMetaData startTelemetryGroup(String name, boolean stack, boolean hasThresholds) {
		// Defaults to an empty description and isStacked false.
		return startTelemetryGroup(name, stack, hasThresholds, "", false);
	}

	/**
	 * Starts a group of telemetries.
	 * @param name title of the telemetry chart
	 * @param stack stacked or normal area chart
	 * @param hasThresholds this telemetry gets threshold monitoring
	 * @param description the description of the telemetry group
	 */
	public ProbeMetaData startTelemetryGroup(String name, boolean stack, boolean hasThresholds, String description, boolean isStacked) {
		// A group start is appended in order among the telemetries but takes no telemetryCount
		// index.
		telemetries.add(new TelemetryDescriptor(name, stack, description, isStacked, hasThresholds));
		return this;
	}

	/**
	 * @return the number of custom telemetries added
	 */
	public int getCustomTelemetryCount() {
		return customTelemetryCount;
	}

	/**
	 * Adds a sum group that contains the given call tree node types.
	 * @param name the sum group name
	 * @param ids call tree node type ids
	 * @see #addCountTelemetry
	 */
	public ProbeMetaData addSumGroup(String name, int[] ids) {
		// The new group's index is the old array length. For example, with two groups present, the
		// third gets index 2 and every id in ids maps to 2; an id already in another group is
		// reassigned to the new one.
		Integer id = sumNames.length;
		String[] newSumNames = new String[sumNames.length + 1];
		System.arraycopy(sumNames, 0, newSumNames, 0, sumNames.length);
		newSumNames[sumNames.length] = name;
		sumNames = newSumNames;

		for (final int absoluteCallTreeNodeTypeId : ids) {
			customTypeToSumGroupIndex.put(absoluteCallTreeNodeTypeId, id);
		}
		return this;
	}

	public String[] getSumNames() {
		return sumNames;
	}

	public ProbeStructure getEventMetaData() {
		return eventMetaData;
	}

	/**
	 * Same as the four-argument form with nested false and an empty text.
	 */
	public ProbeMetaData addAdditionalData(String name, ProbeDataType dataType) {
		return addAdditionalData(name, dataType, false, "");
	}

	public ProbeMetaData addAdditionalData(String name, ProbeDataType dataType, boolean nested) {
		eventMetaData.addDescriptor(name, dataType, nested, "");
		return this;
	}

	public ProbeMetaData addAdditionalData(String name, ProbeDataType dataType, boolean nested, String text) {
		eventMetaData.addDescriptor(name, dataType, nested, text);
		return this;
	}

	public ProbeMetaData addAdditionalControlObjectData(String name, ProbeDataType dataType, boolean nested) {
		additionalControlObjectData.add(new AdditionalDataDescriptor(name, dataType, nested, false, description));
		return this;
	}

	public List<AdditionalDataDescriptor> getAdditionalControlObjectData() {
		return additionalControlObjectData;
	}

	/**
	 * Shifts each event type code by 10 in the caller's varargs array itself, so {1, 2} becomes
	 * {11, 12} in that array too. The id is taken before the metric is added, so the first metric
	 * gets 10.
	 */
	public ProbeMetaData addAdditionalPayloadMetric(String name, MetricUnit metricUnit, String description, int... eventTypes) {
		for (int i = 0; i < eventTypes.length; i++) {
			eventTypes[i] += 10;
		}
		additionalPayloadMetrics.add(new AdditionalMetricDescriptor(name, metricUnit, description, getNextMetricId(), eventTypes));
		return this;
	}
	
	/**
	 * Payload metric ids start at 10 and follow list order.
	 */
	private int getNextMetricId() {
		return 10 + additionalPayloadMetrics.size();
	}

	public List<AdditionalMetricDescriptor> getAdditionalPayloadMetrics() {
		return additionalPayloadMetrics;
	}

	public List<TelemetryDescriptor> getTelemetries() {
		return telemetries;
	}

	public ProbeMetaData customTypeNames(String... names) {
		// The names become the main event structure's labels, which write persists.
		eventMetaData.setLabels(names);
		return this;
	}

	public boolean isControlObjectView() {
		return controlObjectView;
	}

	/**
	 * Adds the two control object types whether the flag is true or false; nothing here removes
	 * them.
	 */
	public ProbeMetaData controlObjectView(boolean controlObjectView) {
		this.controlObjectView = controlObjectView;
		addTrackableObject(ProbeObjectType.CONTROL_OBJECT_FROM_DESCRIPTION);
		addTrackableObject(ProbeObjectType.CONTROL_OBJECT_FROM_ID);
		return this;
	}

	public ProbeMetaData customColors(int... rgb) {
		eventMetaData.setIds(rgb);
		return this;
	}

	public boolean isPayload() {
		return payload;
	}

	/**
	 * Adds HOTSPOT to the trackable types whatever value is passed.
	 */
	public ProbeMetaData payload(boolean payload) {
		this.payload = payload;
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
		eventMetaData.setOpenLabel(openTypeName);
		return this;
	}

	public ProbeMetaData closeTypeName(String closeTypeName) {
		eventMetaData.setCloseLabel(closeTypeName);
		return this;
	}

	public ProbeMetaData description(String description) {
		this.description = description;
		return this;
	}

	/**
	 * Returns the live set, not a copy.
	 */
	public Collection getTrackableObjects() {
		return trackableObjects;
	}

	public ProbeMetaData addTrackableObject(ProbeObjectType trackableObjectType) {
		trackableObjects.add(trackableObjectType);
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

	@Override
	public boolean equals(Object o) {
		// Compares only the fields checked below; description, controlObjectView,
		// formatPayloadOperation, heapWalkerControlObject, async, partiallyTimed, trackable types,
		// special structures, payload metrics, cap override and annotatePayloads are ignored.
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ProbeMetaData that = (ProbeMetaData) o;

		if (uncappedEvents!=that.uncappedEvents)
			return false;
		if (untimed != that.untimed) return false;
		if (payloadHotspots != that.payloadHotspots) return false;
		if (uncappedPayloads != that.uncappedPayloads) return false;
		if (payload != that.payload) return false;
		if (telemetry != that.telemetry) return false;
		if (deferredOperations != that.deferredOperations) return false;
		if (secondaryPayloads != that.secondaryPayloads) return false;
		if (recordEvents != that.recordEvents) return false;
		if (additionalControlObjectData != null ? !additionalControlObjectData.equals(that.additionalControlObjectData) : that.additionalControlObjectData != null)
			return false;
		if (!Arrays.equals(sumNames, that.sumNames)) return false;
		if (name != null ? !name.equals(that.name) : that.name != null) return false;
		if (payloadName != null ? !payloadName.equals(that.payloadName) : that.payloadName != null) return false;
		if (telemetries != null ? !telemetries.equals(that.telemetries) : that.telemetries != null) return false;
		if (!eventMetaData.equals(that.eventMetaData))
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Hashes only the name, which equals also compares, so equal objects get equal hashes.
		return name == null ? 0 : name.hashCode();
	}

	public boolean isFormatPayloadOperation() {
		return formatPayloadOperation;
	}

	public ProbeMetaData formatPayloadOperation(boolean rv) {
		formatPayloadOperation = rv;
		return this;
	}

	public boolean isUncappedEvents() {
		return uncappedEvents;
	}

	public ProbeMetaData uncappedEvents(boolean uncappedEvents) {
		this.uncappedEvents = uncappedEvents;
		return this;
	}

	public boolean isUntimed() {
		return untimed;
	}

	public ProbeMetaData untimed(boolean untimed) {
		this.untimed = untimed;
		return this;
	}
	
	public boolean isPartiallyTimed() {
		return partiallyTimed;
	}

	public ProbeMetaData partiallyTimed(boolean partiallyTimed) {
		this.partiallyTimed = partiallyTimed;
		return this;
	}

	public boolean isPayloadHotspots() {
		return payload && payloadHotspots;
	}

	public ProbeMetaData payloadHotspots(boolean payloadHotspots) {
		this.payloadHotspots = payloadHotspots;
		return this;
	}

	public boolean isUncappedPayloads() {
		return uncappedPayloads;
	}

	public ProbeMetaData uncappedPayloads(boolean uncappedPayloads) {
		this.uncappedPayloads = uncappedPayloads;
		return this;
	}

	public Integer getEventCapOverride() {
		return eventCapOverride;
	}

	/**
	 * Sets a probe-specific event cap override.
	 * @param eventCap the maximum number of events that should be recorded
	 */
	public ProbeMetaData eventCapOverride(int eventCap) {
		// Autoboxed into the Integer field; no method here sets it back to null.
		eventCapOverride = eventCap;
		return this;
	}

	public boolean isHeapWalkerControlObject() {
		return heapWalkerControlObject;
	}

	public ProbeMetaData heapWalkerControlObject(boolean heapWalkerControlObject) {
		this.heapWalkerControlObject = heapWalkerControlObject;
		return this;
	}

	/**
	 * Returns nothing, unlike most mutators here, so it cannot be chained.
	 */
	public void addSpecialEventMetaData(ProbeStructure specialEventMetaData) {
		this.specialEventMetaData.add(specialEventMetaData);
	}

	public List<ProbeStructure> getSpecialEventMetaData() {
		return specialEventMetaData;
	}
	
	public ProbeMetaData async(boolean async) {
		this.async = async;
		return this;
	}

	public boolean isAsync() {
		return async;
	}

}
