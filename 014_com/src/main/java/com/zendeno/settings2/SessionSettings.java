package com.zendeno.settings2;

import com.welneria.framework.util.ItemList;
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

/**
 * Holds the per-view settings stored under comparisonSettings. It also forwards snapshot add and
 * remove events to the registered listeners.
 */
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
	
	private ItemList<FilterListener> listeners = new ItemList<>();

	public SessionSettings() {}

	public void addListener(FilterListener listener) {
		listeners.add(listener);
	}

	public void removeListener(FilterListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Null entries in the listener list are skipped. Each listener receives the same event object.
	 */
	public void notifyAdded(String snapshotId) {
		FilterEvent event = new FilterEvent(this, snapshotId);

		for (FilterListener listener : listeners) {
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
	public void writeXml(Element element) {
		Element comparisonSettings = new Element(comparisonSettingsTag);
		Element viewSettings = new Element(viewSettingsTag);

		telemetry.save(viewSettings);
		filterSettings.save(viewSettings);
		sshSettings.save(viewSettings);
		cpuHotSpots.save(viewSettings);
		probeHotSpots.save(viewSettings);
		threadSettings.save(viewSettings);
		gcSettings.save(viewSettings);

		comparisonSettings.addContent(viewSettings);
		extraSettings.writeXml(comparisonSettings);
		element.addContent(comparisonSettings);
	}

	@Override
	public void readXml(Element element) {
		// Without a comparisonSettings element, all fields keep their current values, including
		// ViewFilters.
		Element comparisonSettings = element.getChild(comparisonSettingsTag);

		if (comparisonSettings == null) {
			return;
		}

		Element viewSettings = comparisonSettings.getChild(viewSettingsTag);

		// If viewSettings is missing, only the view settings keep their current values.
		// ViewFilters is still read.
		if (viewSettings != null) {
			telemetry.load(viewSettings);
			filterSettings.load(viewSettings);
			sshSettings.load(viewSettings);
			cpuHotSpots.load(viewSettings);
			probeHotSpots.load(viewSettings);
			threadSettings.load(viewSettings);
			gcSettings.load(viewSettings);
		}
		
		extraSettings.readXml(comparisonSettings);
	}
}
