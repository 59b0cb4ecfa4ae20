/*
 * Holds the settings of the snapshot-comparison views and the extra view filters, and saves and
 * restores them as one XML subtree. Each sub-settings object writes itself into a shared
 * viewSettings element, which sits inside a comparisonSettings element next to the filter data.
 * Listeners registered here are told when a snapshot is added or removed, through events that
 * carry the snapshot id.
 */
package com.zendeno.settings2;

import com.welneria.framework.listener.WeakHashSet;
import com.zendeno.settings.FilterEvent;
import com.zendeno.settings.FilterListener;
import com.zendeno.settings.PathListSupport;
import com.zendeno.settings.ViewFilters;
import com.zendeno.view.SnapshotSymbolSettings;
import com.zendeno.view.config.difference.AllocationCalltreeSettings;
import com.zendeno.view.config.difference.AllocationHotspotsSettings;
import com.zendeno.view.config.difference.CallTreeSettings;
import com.zendeno.view.config.difference.ObjectsComparisonViewSettings;
import com.zendeno.view.config.difference.TimeScaleSettings;

import org.jdom2.Element;

public class SessionSettings extends PathListSupport {
	private static final String comparisonSettingsTag = "comparisonSettings";
	private static final String viewSettingsTag = "viewSettings";
	private static final String telemetryTag = "telemetry";
	private static final String cpuHotSpotsTag = "cpuHotSpots";
	private static final String probeHotSpotsTag = "probeHotSpots";

	private SnapshotSymbolSettings telemetry = new SnapshotSymbolSettings(telemetryTag);
	private ObjectsComparisonViewSettings filterSettings = new ObjectsComparisonViewSettings();
	private AllocationHotspotsSettings sshSettings = new AllocationHotspotsSettings();
	private TimeScaleSettings cpuHotSpots = new TimeScaleSettings(cpuHotSpotsTag);
	private TimeScaleSettings probeHotSpots = new TimeScaleSettings(probeHotSpotsTag);
	private CallTreeSettings threadSettings = new CallTreeSettings();
	private AllocationCalltreeSettings gcSettings = new AllocationCalltreeSettings();
	
	private ViewFilters extraSettings = new ViewFilters();
	
	/**
	 * Kept in a weak set, so registering a listener does not by itself keep it alive.
	 */
	private WeakHashSet<FilterListener> listeners = new WeakHashSet<>();

	public SessionSettings() {}

	public void addListener(FilterListener listener) {
		listeners.add(listener);
	}

	public void removeListener(FilterListener listener) {
		listeners.remove(listener);
	}

	public void notifyAdded(String snapshotId) {
		// One event object is shared by every listener of this notification.
		FilterEvent event = new FilterEvent(this, snapshotId);

		for (FilterListener listener : listeners) {
			// Null entries are skipped rather than called.
			if (listener != null) {
				listener.onFilterAdded(event);
			}
		}
	}

	public void notifyRemoved(String snapshotId) {
		FilterEvent event = new FilterEvent(this, snapshotId);

		for (FilterListener listener : listeners) {
			if (listener != null) {
				listener.onFilterRemoved(event);
			}
		}
	}

	public SnapshotSymbolSettings getTelemetry() {
		return telemetry;
	}

	public TimeScaleSettings getCpuHotSpots() {
		return cpuHotSpots;
	}

	public TimeScaleSettings getProbeHotSpots() {
		return probeHotSpots;
	}

	public AllocationHotspotsSettings getSshSettings() {
		return sshSettings;
	}

	public ObjectsComparisonViewSettings getFilterSettings() {
		return filterSettings;
	}

	public AllocationCalltreeSettings getGcSettings() {
		return gcSettings;
	}

	public CallTreeSettings getThreadSettings() {
		return threadSettings;
	}

	public ViewFilters getExtraSettings() {
		return extraSettings;
	}

	@Override
	public void writeSettings(Element element) {
		// Builds comparisonSettings > viewSettings; the extra filters are written straight into
		// comparisonSettings after the viewSettings child.
		Element comparisonSettings = new Element(comparisonSettingsTag);
		Element viewSettings = new Element(viewSettingsTag);

		telemetry.writeSettings(viewSettings);
		filterSettings.writeSettings(viewSettings);
		sshSettings.writeSettings(viewSettings);
		cpuHotSpots.writeSettings(viewSettings);
		probeHotSpots.writeSettings(viewSettings);
		threadSettings.writeSettings(viewSettings);
		gcSettings.writeSettings(viewSettings);

		comparisonSettings.addContent(viewSettings);
		extraSettings.writeSettings(comparisonSettings);
		element.addContent(comparisonSettings);
	}

	@Override
	public void readSettings(Element element) {
		// Without a comparisonSettings child nothing is read and all current values stay as they
		// are.
		Element comparisonSettings = element.getChild(comparisonSettingsTag);

		if (comparisonSettings == null) {
			return;
		}

		Element viewSettings = comparisonSettings.getChild(viewSettingsTag);

		// A missing viewSettings element leaves the view settings untouched, but the extra filters
		// are still read from comparisonSettings.
		if (viewSettings != null) {
			telemetry.readSettings(viewSettings);
			filterSettings.readSettings(viewSettings);
			sshSettings.readSettings(viewSettings);
			cpuHotSpots.readSettings(viewSettings);
			probeHotSpots.readSettings(viewSettings);
			threadSettings.readSettings(viewSettings);
			gcSettings.readSettings(viewSettings);
		}
		
		extraSettings.readSettings(comparisonSettings);
	}
}
