/*
 * Holds the frontend's view of one probe's metadata: its internal name, payload type, an optional
 * extended block read through the inherited read method, and display settings such as tree
 * visibility, icon, control-object labels and view switches. Instances are either built with the
 * three-argument constructor or created empty and then filled by readFields. getTelemetry lazily
 * indexes the inherited telemetry list, skipping descriptors of type 0, and compareTo orders
 * instances by probe name.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.ProbeType;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import com.zendeno.agent.probe.structures.ProbeMetaData;
import com.zendeno.agent.probe.structures.TelemetryDescriptor;

import java.io.DataInput;
import java.io.IOException;

/**
 * Comparable is raw, so compareTo accepts any Object and casts it; anything other than a
 * FrontendProbeMetaData throws ClassCastException.
 */
public class FrontendProbeMetaData extends ProbeMetaData implements Comparable {
	public static final String CONTROL_OBJECTS_NAME = "Control Objects";
	public static final String CONTROL_OBJECT_NAME = "Control Object";

	/**
	 * Resolves a name 'probeName' to a probe internal name.
	 * <p/>
	 * Three types of 'probeName' input values are handled:
	 * <ul>
	 *     <li><b>User script</b>: if the input value starts with a digit.</li>
	 *     <li><b>Library probe</b>: the name of a builtin probe without the <b>builtin.</b> prefix.</li>
	 *     <li><b>Custom probe</b>: the name of a custom probe.</li>
	 * </ul>
	 *
	 * @param probeName the name of a probe (not null)
	 * @return the probe internal name string
	 */
	public static String resolveProbeName(String probeName) {
		String resolvedName;
		// Examples: "42" becomes "script.42"; "foo" becomes the name of the type found for
		// "builtin.foo" when one exists and is not ALL_CUSTOM, otherwise stays "foo"; an empty
		// string skips the digit test and goes through the same lookup.
		if (!probeName.isEmpty() && Character.isDigit(probeName.charAt(0))) {
			// user script
			resolvedName = "script." + probeName;
		}
		else {
			ProbeType probeType = ProbeType.findByName("builtin." + probeName);
			// ALL_CUSTOM is rejected even when the lookup finds it, so such a name falls through
			// to the custom-probe branch unchanged.
			if (probeType != null && probeType != ProbeType.ALL_CUSTOM) {
				resolvedName = probeType.getName();
			}
			else {
				// custom probe
				resolvedName = probeName;
			}
		}
		return resolvedName;
	}

	/**
	 * Cache from dense index to telemetry descriptor, built on the first getTelemetry call and
	 * never rebuilt afterwards.
	 */
	private Int2ObjectMap<TelemetryDescriptor> telemetries;
	private String probeName;
	private int payloadType;
	private boolean extendedMetaDataAvailable;

	private boolean showInTree = true;
	private boolean recordable = true;
	private boolean monitorable = true;
	/**
	 * Null means every argument is enabled; otherwise there is one entry per argument index.
	 */
	private boolean[] argumentMask = null;
	private boolean hidden = false;
	/**
	 * The default labels pass through NameAliases as each instance is created; the setters replace
	 * them as given.
	 */
	private String controlObjectsName = NameAliases.resolveAlias(CONTROL_OBJECTS_NAME);
	private String controlObjectName = NameAliases.resolveAlias(CONTROL_OBJECT_NAME);
	private String iconName = null;
	private boolean callTreeView;
	private boolean hotspotsView;
	private boolean timelineView;
	private boolean persistentControlObjects;
	private boolean jfrSource;
	private boolean[] displayOptions;

	/**
	 * Leaves probeName null, so readFields must run before compareProbeName or compareTo, which
	 * dereference it.
	 */
	public FrontendProbeMetaData() {
	}

	public FrontendProbeMetaData(String name, String probeName, int payloadType) {
		super(name);
		this.probeName = probeName;
		this.payloadType = payloadType;
	}

	public void readFields(DataInput dataInput, int version) throws IOException {
		// Fields are read in the fixed order name, payload type, extended flag; the extended block
		// follows only when the flag is true and is given the probe name and stream version.
		probeName = dataInput.readUTF();
		payloadType = dataInput.readInt();
		extendedMetaDataAvailable = dataInput.readBoolean();
		if (extendedMetaDataAvailable) {
			read(dataInput, probeName, version);
		}
	}

	public int compareProbeName(FrontendProbeMetaData other) {
		return getProbeName().compareTo(other.getProbeName());
	}

	public TelemetryDescriptor getTelemetry(int telemetry) {
		if (telemetries == null) {
			telemetries = new Int2ObjectOpenHashMap<>();
			// Only descriptors with a nonzero type get an index, numbered without gaps: for types
			// 3, 0, 5, indexes 0 and 1 map to the first and third descriptor.
			int i = 0;
			for (TelemetryDescriptor descriptor : getTelemetries()) {
				if (descriptor.getType() != 0) {
					telemetries.put(i++, descriptor);
				}
			}
		}
		return telemetries.get(telemetry);
	}

	public String getProbeName() {
		return probeName;
	}

	public int getPayloadType() {
		return payloadType;
	}

	public boolean isExtendedMetaDataAvailable() {
		return extendedMetaDataAvailable;
	}

	@Override
	public String toString() {
		return "FrontendProbeMetaData{" +
				"probeName='" + probeName + '\'' +
				", payloadType=" + payloadType +
				", extendedMetaDataAvailable=" + extendedMetaDataAvailable +
				", iconName =" + iconName +
				'}';
	}

	public String getEventName(int id) {
		return getEventMetaData().getLabel(id);
	}

	public boolean isShowInTree() {
		return showInTree;
	}

	public void setShowInTree(boolean showInTree) {
		this.showInTree = showInTree;
	}

	public boolean isRecordable() {
		return recordable;
	}

	public void setRecordable(boolean recordable) {
		this.recordable = recordable;
	}

	public boolean isMonitorable() {
		return monitorable;
	}

	public void setMonitorable(boolean monitorable) {
		this.monitorable = monitorable;
	}

	public void setArgumentMask(boolean ... argumentMask) {
		this.argumentMask = argumentMask;
	}

	public boolean isArgumentEnabled(int index) {
		// Without a mask every index is enabled; with one, an index beyond its length throws
		// ArrayIndexOutOfBoundsException.
		return argumentMask == null ? true : argumentMask[index];
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public String getControlObjectsName() {
		return controlObjectsName;
	}

	public void setControlObjectsName(String controlObjectsName) {
		this.controlObjectsName = controlObjectsName;
	}

	public String getControlObjectName() {
		return controlObjectName;
	}

	public void setControlObjectName(String controlObjectName) {
		this.controlObjectName = controlObjectName;
	}

	public String getIconName() {
		return iconName;
	}

	public void setIconName(String iconName) {
		this.iconName = iconName;
	}

	/**
	 * The view and source setters return this so they can be chained when declaring a probe.
	 */
	public FrontendProbeMetaData callTreeView(boolean callTreeView) {
		this.callTreeView = callTreeView;
		return this;
	}

	public FrontendProbeMetaData hotspotsView(boolean hotspotsView) {
		this.hotspotsView = hotspotsView;
		return this;
	}

	public FrontendProbeMetaData timelineView(boolean timelineView) {
		this.timelineView = timelineView;
		return this;
	}

	public FrontendProbeMetaData persistentControlObjects(boolean persistentControlObjects) {
		this.persistentControlObjects = persistentControlObjects;
		return this;
	}

	public FrontendProbeMetaData jfrSource(boolean jfrSource) {
		this.jfrSource = jfrSource;
		return this;
	}

	public FrontendProbeMetaData displayOptions(boolean... displayOptions) {
		this.displayOptions = displayOptions;
		return this;
	}

	@Override
	public int compareTo(Object other) {
		return compareProbeName((FrontendProbeMetaData) other);
	}
}
