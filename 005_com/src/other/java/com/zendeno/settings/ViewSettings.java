/*
 * Groups the display settings of many profiler views under one object, writes them all into a
 * single viewSettings element and reads them back from it, and passes change and restore notices
 * to registered listeners. Each view's settings object is made once in the constructor and never
 * replaced, so getters hand out the same instances for the whole life of this object. Some view
 * types are used more than once, and those instances are built with different tag constants so
 * they can be told apart inside the same root element. writeSettings and readSettings call the
 * children in the same order.
 */
package com.zendeno.settings;

import com.zendeno.view.settings.AllocationHotspotsSettings;
import com.zendeno.view.settings.BackgroundSettings;
import com.zendeno.view.settings.CallTracerSettings;
import com.zendeno.view.settings.ClassMonitorViewSettings;
import com.zendeno.view.settings.ControlObjectsSettings;
import com.zendeno.view.CumulateSettings;
import com.zendeno.view.settings.EventHistogramSettings;
import com.zendeno.flamegraph.FlameGraphSettings;
import com.zendeno.view.settings.GraphTypeSettings;
import com.zendeno.view.settings.HeapWalkerBiggestObjectsSettings;
import com.zendeno.view.settings.HeapWalkerReferencesViewSettings;
import com.zendeno.view.settings.HeapWalkerSettings;
import com.zendeno.view.settings.JfrEventHistogramSettings;
import com.zendeno.view.settings.JfrEventsSettings;
import com.zendeno.view.settings.JfrHotspotsSettings;
import com.zendeno.view.settings.LogarithmicViewSettings;
import com.zendeno.view.settings.MethodGraphSettings;
import com.zendeno.view.settings.MonitorHistoryTelemetrySettings;
import com.zendeno.view.settings.MonitorStatisticsSettings;
import com.zendeno.view.settings.MonitorsSettings;
import com.zendeno.view.settings.OutlierDetectionSettings;
import com.zendeno.view.settings.PrimaryMeasureViewSettings;
import com.zendeno.view.settings.ProbeEventsSettings;
import com.zendeno.view.settings.ThreadsHistoryViewSettings;
import com.zendeno.view.settings.ThreadsMonitorViewSettings;
import com.zendeno.view.settings.TimeViewSettings;
import com.zendeno.view.settings.TimelineGridSettings;
import com.zendeno.view.settings.TimelineViewSettings;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.jdom2.Element;

public class ViewSettings extends AbstractPathSettings {

	private static final String VIEW_SETTINGS_TAG = "viewSettings";
	private static final String PROBE_TELEMETRIES_TAG = "probeTelemetries";
	private static final String PROBE_TRACKER_TAG = "probeTracker";
	private static final String PROBE_TIMELINE_TAG = "probeTimeLine";
	private static final String PROBE_HOTSPOTS_TAG = "probeHotspots";
	private static final String OVERVIEW_TELEMETRY_TAG = "overviewTelemetry";
	private static final String VM_TELEMETRIES_TAG = "vmTelemetries";
	private static final String HEAP_WALKER_ALLOCATIONS_TAG = "heapWalkerAllocationsView";
	private static final String HEAP_WALKER_CLASSES_TAG = "heapWalkerClassesView";
	private static final String HEAP_WALKER_CHRONO_TAG = "heapWalkerChronoView";
	private static final String ALLOCATIONS_MONITOR_TAG = "allocationsMonitor";
	private static final String ALLOCATION_CLASSES_TAG = "allocationClasses";
	private static final String CLASS_TRACKER_TAG = "classTracker";

	private static final String INVOCATION_VIEW_TAG = "invocationView";
	private static final String HOTSPOTS_VIEW_TAG = "hotspotsView";
	private static final String JFR_CHRONO_VIEW_TAG = "jfrChronoView";

	/**
	 * Three fields hold TimeViewSettings (invocation, hotspots and probe hotspots), each given its
	 * own tag in the constructor.
	 */
	private TimeViewSettings invocationView;
	private TimeViewSettings hotspotsView;
	private CallTracerSettings complexityMethodsView;
	private OutlierDetectionSettings telemetryView;
	private ThreadsHistoryViewSettings cpuSamplingView;
	private ThreadsMonitorViewSettings heapTelemetryView;

	private MonitorsSettings probeSettings;
	private MonitorHistoryTelemetrySettings monitorSettings;
	private MonitorStatisticsSettings callTreeSettings;
	private MethodGraphSettings traceSettings;
	private ClassMonitorViewSettings miscSettings;

	/**
	 * Two CumulateSettings and two PrimaryMeasureViewSettings appear across the allocation and
	 * heap walker groups, each pair kept apart by the tag passed to its constructor.
	 */
	private CumulateSettings allocationsMonitorView;
	private AllocationHotspotsSettings histogramSettings;
	private PrimaryMeasureViewSettings allocationClassesView;

	private HeapWalkerSettings heapSettings;
	private PrimaryMeasureViewSettings heapWalkerClassesView;
	private CumulateSettings heapWalkerAllocationsView;
	private HeapWalkerBiggestObjectsSettings hotspotSettings;
	private HeapWalkerReferencesViewSettings classesViewSettings;
	/**
	 * heapWalkerChronoView and jfrChronoView are both LogarithmicViewSettings and differ only by
	 * their tags.
	 */
	private LogarithmicViewSettings heapWalkerChronoView;

	private TimelineGridSettings classTrackerView;

	/**
	 * probeTrackerView, probeTelemetriesView and vmTelemetriesView are all GraphTypeSettings, told
	 * apart by their tags.
	 */
	private GraphTypeSettings probeTrackerView;
	private GraphTypeSettings probeTelemetriesView;
	private BackgroundSettings probeTimeLineView;
	private TimeViewSettings probeHotspotsView;

	private ControlObjectsSettings telemetrySettings;
	private ProbeEventsSettings complexityView;
	private EventHistogramSettings samplingSettings;
	/**
	 * Declared as TimelineViewSettings but built as BackgroundSettings, which therefore is a
	 * subtype of TimelineViewSettings; the getter returns the declared type.
	 */
	private TimelineViewSettings overviewTelemetryView;
	private GraphTypeSettings vmTelemetriesView;
	private FlameGraphSettings statusSettings;

	private JfrEventsSettings filterSettings;
	private JfrHotspotsSettings asyncView;
	private LogarithmicViewSettings jfrChronoView;
	private JfrEventHistogramSettings jfrSettings;

	/**
	 * Keeps registration order for dispatch and ignores a second add of the same listener.
	 */
	private LinkedHashSet<ViewSettingsListener> listeners = new LinkedHashSet<>();

	/**
	 * Settings types built with a tag constant share their class with another field; the others
	 * are built with no argument. A new view needs a field, a construction here, a getter and a
	 * call in both writeSettings and readSettings.
	 */
	public ViewSettings() {
		invocationView = new TimeViewSettings(INVOCATION_VIEW_TAG);
		hotspotsView = new TimeViewSettings(HOTSPOTS_VIEW_TAG);
		complexityMethodsView = new CallTracerSettings();
		telemetryView = new OutlierDetectionSettings();
		cpuSamplingView = new ThreadsHistoryViewSettings();
		heapTelemetryView = new ThreadsMonitorViewSettings();

		probeSettings = new MonitorsSettings();
		monitorSettings = new MonitorHistoryTelemetrySettings();
		callTreeSettings = new MonitorStatisticsSettings();
		traceSettings = new MethodGraphSettings();
		miscSettings = new ClassMonitorViewSettings();

		allocationsMonitorView = new CumulateSettings(ALLOCATIONS_MONITOR_TAG);
		histogramSettings = new AllocationHotspotsSettings();
		allocationClassesView = new PrimaryMeasureViewSettings(ALLOCATION_CLASSES_TAG);

		heapSettings = new HeapWalkerSettings();
		heapWalkerClassesView = new PrimaryMeasureViewSettings(HEAP_WALKER_CLASSES_TAG);
		heapWalkerAllocationsView = new CumulateSettings(HEAP_WALKER_ALLOCATIONS_TAG);
		hotspotSettings = new HeapWalkerBiggestObjectsSettings();
		classesViewSettings = new HeapWalkerReferencesViewSettings();
		heapWalkerChronoView = new LogarithmicViewSettings(HEAP_WALKER_CHRONO_TAG);

		classTrackerView = new TimelineGridSettings(CLASS_TRACKER_TAG);

		probeTrackerView = new GraphTypeSettings(PROBE_TRACKER_TAG);
		probeTelemetriesView = new GraphTypeSettings(PROBE_TELEMETRIES_TAG);
		probeTimeLineView = new BackgroundSettings(PROBE_TIMELINE_TAG);
		probeHotspotsView = new TimeViewSettings(PROBE_HOTSPOTS_TAG);

		telemetrySettings = new ControlObjectsSettings();
		complexityView = new ProbeEventsSettings();
		samplingSettings = new EventHistogramSettings();
		// overviewTelemetryView is made as BackgroundSettings with its own tag, like
		// probeTimeLineView above.
		overviewTelemetryView = new BackgroundSettings(OVERVIEW_TELEMETRY_TAG);
		vmTelemetriesView = new GraphTypeSettings(VM_TELEMETRIES_TAG);
		statusSettings = new FlameGraphSettings();

		filterSettings = new JfrEventsSettings();
		asyncView = new JfrHotspotsSettings();
		jfrChronoView = new LogarithmicViewSettings(JFR_CHRONO_VIEW_TAG);
		jfrSettings = new JfrEventHistogramSettings();
	}

	public TimeViewSettings getInvocationView() {
		return invocationView;
	}

	public TimeViewSettings getHotspotsView() {
		return hotspotsView;
	}

	public CallTracerSettings getComplexityMethodsView() {
		return complexityMethodsView;
	}

	public OutlierDetectionSettings getTelemetryView() {
		return telemetryView;
	}

	public ThreadsHistoryViewSettings getCpuSamplingView() {
		return cpuSamplingView;
	}

	public ThreadsMonitorViewSettings getHeapTelemetryView() {
		return heapTelemetryView;
	}

	public MonitorsSettings getProbeSettings() {
		return probeSettings;
	}

	public MonitorHistoryTelemetrySettings getMonitorSettings() {
		return monitorSettings;
	}

	public MonitorStatisticsSettings getCallTreeSettings() {
		return callTreeSettings;
	}

	public MethodGraphSettings getTraceSettings() {
		return traceSettings;
	}

	public ClassMonitorViewSettings getMiscSettings() {
		return miscSettings;
	}

	public CumulateSettings getAllocationsMonitorView() {
		return allocationsMonitorView;
	}

	public AllocationHotspotsSettings getHistogramSettings() {
		return histogramSettings;
	}

	public PrimaryMeasureViewSettings getAllocationClassesView() {
		return allocationClassesView;
	}

	public HeapWalkerSettings getHeapSettings() {
		return heapSettings;
	}

	public PrimaryMeasureViewSettings getHeapWalkerClassesView() {
		return heapWalkerClassesView;
	}

	public CumulateSettings getHeapWalkerAllocationsView() {
		return heapWalkerAllocationsView;
	}

	public HeapWalkerBiggestObjectsSettings getHotspotSettings() {
		return hotspotSettings;
	}

	public HeapWalkerReferencesViewSettings getClassesViewSettings() {
		return classesViewSettings;
	}

	public LogarithmicViewSettings getHeapWalkerChronoView() {
		return heapWalkerChronoView;
	}

	public TimelineGridSettings getClassTrackerView() {
		return classTrackerView;
	}

	public GraphTypeSettings getProbeTrackerView() {
		return probeTrackerView;
	}

	public GraphTypeSettings getProbeTelemetriesView() {
		return probeTelemetriesView;
	}

	public BackgroundSettings getProbeTimeLineView() {
		return probeTimeLineView;
	}

	public TimeViewSettings getProbeHotspotsView() {
		return probeHotspotsView;
	}

	public ControlObjectsSettings getTelemetrySettings() {
		return telemetrySettings;
	}

	public ProbeEventsSettings getComplexityView() {
		return complexityView;
	}

	public EventHistogramSettings getSamplingSettings() {
		return samplingSettings;
	}

	public FlameGraphSettings getStatusSettings() {
		return statusSettings;
	}

	public JfrEventsSettings getFilterSettings() {
		return filterSettings;
	}

	public JfrHotspotsSettings getAsyncView() {
		return asyncView;
	}

	public LogarithmicViewSettings getJfrChronoView() {
		return jfrChronoView;
	}

	public JfrEventHistogramSettings getJfrSettings() {
		return jfrSettings;
	}

	public TimelineViewSettings getOverviewTelemetryView() {
		return overviewTelemetryView;
	}

	public GraphTypeSettings getVmTelemetriesView() {
		return vmTelemetriesView;
	}

	/**
	 * Adding an already registered listener has no effect, so it is still called once per event.
	 */
	public void addListener(ViewSettingsListener listener) {
		listeners.add(listener);
	}

	public void removeListener(ViewSettingsListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Sends onChanged with path as the event name to each listener in registration order. It
	 * iterates over a copy of the set, so a listener may add or remove listeners during its
	 * callback without changing this round of calls.
	 */
	public void normalizePath(String path) {
		SettingsChangeEvent event = new SettingsChangeEvent(this, path);
		for (ViewSettingsListener viewSettingsListener : new ArrayList<>(listeners)) {
			viewSettingsListener.onChanged(event);
		}
	}

	/**
	 * Sends onRestored with path as the event name to each registered listener in registration
	 * order.
	 */
	public void notifyRestored(String path) {
		SettingsChangeEvent event = new SettingsChangeEvent(this, path);
		for (ViewSettingsListener viewSettingsListener : listeners) {
			viewSettingsListener.onRestored(event);
		}
	}

	/**
	 * Base settings are written first; then every view writes into one new viewSettings element,
	 * and the order of these calls fixes the order of their elements in the output.
	 */
	@Override
	public void writeSettings(Element element) {
		super.writeSettings(element);
		Element rootElement = new Element(VIEW_SETTINGS_TAG);
		invocationView.writeSettings(rootElement);
		hotspotsView.writeSettings(rootElement);
		complexityMethodsView.writeSettings(rootElement);
		telemetryView.writeSettings(rootElement);
		cpuSamplingView.writeSettings(rootElement);
		probeSettings.writeSettings(rootElement);
		monitorSettings.writeSettings(rootElement);
		callTreeSettings.writeSettings(rootElement);
		heapTelemetryView.writeSettings(rootElement);
		traceSettings.writeSettings(rootElement);
		miscSettings.writeSettings(rootElement);
		allocationsMonitorView.writeSettings(rootElement);
		histogramSettings.writeSettings(rootElement);
		allocationClassesView.writeSettings(rootElement);
		heapSettings.writeSettings(rootElement);
		heapWalkerClassesView.writeSettings(rootElement);
		heapWalkerAllocationsView.writeSettings(rootElement);
		hotspotSettings.writeSettings(rootElement);
		classesViewSettings.writeSettings(rootElement);
		heapWalkerChronoView.writeSettings(rootElement);
		classTrackerView.writeSettings(rootElement);
		probeTrackerView.writeSettings(rootElement);
		probeTelemetriesView.writeSettings(rootElement);
		probeTimeLineView.writeSettings(rootElement);
		probeHotspotsView.writeSettings(rootElement);
		telemetrySettings.writeSettings(rootElement);
		complexityView.writeSettings(rootElement);
		samplingSettings.writeSettings(rootElement);
		overviewTelemetryView.writeSettings(rootElement);
		vmTelemetriesView.writeSettings(rootElement);

		statusSettings.writeSettings(rootElement);
		filterSettings.writeSettings(rootElement);
		asyncView.writeSettings(rootElement);
		jfrChronoView.writeSettings(rootElement);
		jfrSettings.writeSettings(rootElement);

		// The viewSettings element is attached only when some view added a child or expanded mode
		// is on, so a file whose views write nothing has no viewSettings element.
		if (!rootElement.getChildren().isEmpty() || isExpandedMode()) {
			element.addContent(rootElement);
		}
	}

	/**
	 * Reads the views from the viewSettings child in the same order writeSettings writes them.
	 */
	@Override
	public void readSettings(Element element) {
		super.readSettings(element);
		Element rootElement = element.getChild(VIEW_SETTINGS_TAG);
		// When the element is missing, no view is read and each keeps the values it already holds.
		if (rootElement != null) {
			invocationView.readSettings(rootElement);
			hotspotsView.readSettings(rootElement);
			complexityMethodsView.readSettings(rootElement);
			telemetryView.readSettings(rootElement);
			cpuSamplingView.readSettings(rootElement);
			probeSettings.readSettings(rootElement);
			monitorSettings.readSettings(rootElement);
			callTreeSettings.readSettings(rootElement);
			heapTelemetryView.readSettings(rootElement);
			traceSettings.readSettings(rootElement);
			miscSettings.readSettings(rootElement);
			allocationsMonitorView.readSettings(rootElement);
			histogramSettings.readSettings(rootElement);
			allocationClassesView.readSettings(rootElement);
			heapSettings.readSettings(rootElement);
			heapWalkerClassesView.readSettings(rootElement);
			heapWalkerAllocationsView.readSettings(rootElement);
			hotspotSettings.readSettings(rootElement);
			classesViewSettings.readSettings(rootElement);
			heapWalkerChronoView.readSettings(rootElement);
			classTrackerView.readSettings(rootElement);
			probeTrackerView.readSettings(rootElement);
			probeTelemetriesView.readSettings(rootElement);
			probeTimeLineView.readSettings(rootElement);
			probeHotspotsView.readSettings(rootElement);
			telemetrySettings.readSettings(rootElement);
			complexityView.readSettings(rootElement);
			samplingSettings.readSettings(rootElement);
			overviewTelemetryView.readSettings(rootElement);
			vmTelemetriesView.readSettings(rootElement);

			statusSettings.readSettings(rootElement);
			filterSettings.readSettings(rootElement);
			asyncView.readSettings(rootElement);
			jfrChronoView.readSettings(rootElement);
			jfrSettings.readSettings(rootElement);
		}
	}
}
