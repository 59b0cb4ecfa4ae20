/*
 * Maps a system order string and an ordered list of telemetry groups to and from an XML element.
 * Each group is written as a child element named by its type name, and on reading it is rebuilt
 * from a telemetry or probe child. The list order is the stored order; reorder sorts it against
 * another list by signature, and getChangedTypes compares two settings position by position.
 */
package com.zendeno.settings;

import com.zendeno.agent.config.ChangeKind;
import com.zendeno.telemetry.ChartTelemetry;
import com.zendeno.telemetry.ProbeTelemetry;
import com.zendeno.telemetry.TelemetryGroup;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Element;

public class SystemOrderSettings extends ConditionalSettings {

	public static final String EMPTY = "";
	public static final String SYSTEM_ORDER_TAG = "systemOrder";

	private String systemOrder = EMPTY;
	private List<TelemetryGroup> entries = new ArrayList<>();

	public String getSystemOrder() {
		return systemOrder;
	}

	public void setSystemOrder(String s) {
		String previousOrder = systemOrder;
		systemOrder = s;
		notifyStringChange(SYSTEM_ORDER_TAG, s, previousOrder);
	}

	public List<TelemetryGroup> getEntries() {
		return entries;
	}

	public void setEntries(List<TelemetryGroup> entries) {
		this.entries = entries;
	}

	@Override
	public void readSettings(Element element) {
		systemOrder = readString(element, SYSTEM_ORDER_TAG, systemOrder);
		// Parsed children are appended to the existing list rather than replacing it, and children
		// with any other name are skipped.
		for (Element child : element.getChildren()) {
			String childName = child.getName();
			TelemetryGroup entry;
			if (childName.equals("telemetry")) {
				entry = new ChartTelemetry();
			} else if (childName.equals("probe")) {
				entry = new ProbeTelemetry();
			} else {
				continue;
			}
			entry.readSettings(child);
			entries.add(entry);
		}
	}

	@Override
	public void writeSettings(Element element) {
		writeAttributeIfChanged(element, SYSTEM_ORDER_TAG, systemOrder, EMPTY);
		for (TelemetryGroup entry : entries) {
			Element child = new Element(entry.getTypeName());
			entry.writeSettings(child);
			element.addContent(child);
		}
	}

	@Override
	protected boolean isEnabled() {
		return entries.isEmpty();
	}

	public EnumSet<ChangeKind> getChangedTypes(SystemOrderSettings settings) {
		// A different count reports only CUSTOM_TELEMETRIES without comparing entries; equal
		// counts pair entries by index and take the union of what each applyTo returns.
		if (entries.size() != settings.entries.size()) {
			return EnumSet.of(ChangeKind.CUSTOM_TELEMETRIES);
		}
		EnumSet<ChangeKind> changes = EnumSet.noneOf(ChangeKind.class);
		for (int i = 0; i < entries.size(); ++i) {
			changes.addAll(entries.get(i).applyTo(settings.entries.get(i)));
		}
		return changes;
	}

	public void reorder(List<TelemetryGroup> order) {
		Map<TelemetryGroup, Integer> indexOf = new HashMap<>();
		for (TelemetryGroup entry : entries) {
			int i = indexOfEntry(entry, order);
			indexOf.put(entry, i);
		}
		// Entries missing from order get -1 and sort first, and List.sort is stable, so they keep
		// their relative order; e.g. entries A,B,C with order C,A give B,C,A.
		entries.sort(Comparator.comparing(indexOf::get));
	}

	private static int indexOfEntry(TelemetryGroup entry, List<TelemetryGroup> order) {
		String signature = entry.getSignature();
		int i = 0;
		for (TelemetryGroup otherEntry : order) {
			if (otherEntry.getSignature().equals(signature)) {
				return i;
			}
			++i;
		}
		return -1;
	}

	public void removeEntry(TelemetryGroup probe) {
		// Matches by signature rather than identity and removes only the first match; nothing
		// happens when no entry matches.
		int i = indexOfEntry(probe, entries);
		if (i >= 0) {
			entries.remove(i);
		}
	}
}
