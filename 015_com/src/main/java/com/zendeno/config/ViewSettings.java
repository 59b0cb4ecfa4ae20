/*
 * Holds one settings object per profiler view and saves them all, after the inherited content,
 * inside a single viewSettings element, then reads them back from that element in the same
 * sequence. The constructor builds every child once, and the getters hand out those same
 * instances, so callers edit them in place and the next writeXml call serializes their edits.
 * Several children share a class and differ only in the tag string given at construction.
 * Listeners kept in an insertion-ordered set are notified through fireAdded and fireRemoved.
 */
package com.zendeno.config;

import com.zendeno.view.MeasureSettings;
import com.zendeno.view.CumulateSettings;
import com.zendeno.view.ChartSettings;
import com.zendeno.view.ClassTrackerSettings;
import com.zendeno.view.MethodGraphSettings;
import com.zendeno.view.ThreadsMonitorSettings;
import com.zendeno.view.ThreadsHistorySettings;
import com.zendeno.view.TimeScaleSettings;
import com.zendeno.view.HeapWalkerViewSettings;
import com.zendeno.view.AllocationHotspotsSettings;
import com.zendeno.view.MonitorStatisticsSettings;
import com.zendeno.view.MonitorHistorySettings;
import com.zendeno.view.MethodDistributionSettings;
import com.zendeno.view.MethodStatisticsSettings;
import com.zendeno.view.TimeBasedViewSettings;
import com.zendeno.view.GraphTypeSettings;
import com.zendeno.view.HeapWalkerReferencesSettings;
import com.zendeno.view.ClassMonitorSettings;
import com.zendeno.view.BiggestObjectsSettings;
import com.zendeno.view.CallTracerSettings;
import com.zendeno.view.BackgroundViewSettings;
import com.zendeno.view.CallTreeSettings;

import com.zendeno.settings.SettingsChangeEvent;
import com.zendeno.settings.ViewSettingsListener;

import java.util.LinkedHashSet;

import org.jdom2.Element;

/**
 * Because this class extends PathListSettings, super.writeXml and super.readXml run the inherited
 * serialization before the view element is handled.
 */
public class ViewSettings extends PathListSettings
{
	/**
	 * Name of the wrapper element that all children write into and read from; writeXml leaves it
	 * out when it stays empty, unless defaults are being written.
	 */
	private static final String VIEW_SETTINGS_TAG = "viewSettings";
	private static final String PROBE_TELEMETRIES_TAG = "probeTelemetries";
	private static final String PROBE_TRACKER_TAG = "probeTracker";
	private static final String PROBE_TIMELINE_TAG = "probeTimeLine";
	private static final String PROBE_HOTSPOTS_TAG = "probeHotspots";
	private static final String OVERVIEW_TELEMETRY_TAG = "overviewTelemetry";
	private static final String VM_TELEMETRIES_TAG = "vmTelemetries";
	private static final String HEAP_WALKER_ALLOCATIONS_VIEW_TAG = "heapWalkerAllocationsView";
	private static final String HEAP_WALKER_CLASSES_VIEW_TAG = "heapWalkerClassesView";
	private static final String HEAP_WALKER_CHRONO_VIEW_TAG = "heapWalkerChronoView";
	private static final String ALLOCATIONS_MONITOR_TAG = "allocationsMonitor";
	private static final String ALLOCATION_CLASSES_TAG = "allocationClasses";
	private static final String CLASS_TRACKER_TAG = "classTracker";
	private static final String INVOCATION_VIEW_TAG = "invocationView";
	private static final String HOTSPOTS_VIEW_TAG = "hotspotsView";

	/**
	 * Twenty-eight child settings follow, each built in the constructor; writeXml and readXml
	 * visit them in one shared order that differs from the order declared here (exceptionView, for
	 * example, comes after ioView there).
	 */
	private CallTreeSettings invocationView;
	private CallTreeSettings hotspotsView;
	private CallTracerSettings threadView;
	private MethodStatisticsSettings methodView;
	private MethodDistributionSettings memoryView;
	private ThreadsHistorySettings viewFilters;
	private ThreadsMonitorSettings exceptionView;
	private TimeScaleSettings gcView;
	private MethodGraphSettings cpuView;
	private MonitorStatisticsSettings ioView;
	private MonitorHistorySettings lockView;
	private ClassMonitorSettings samplingView;
	private CumulateSettings allocationsMonitor;
	private AllocationHotspotsSettings heapView;
	private MeasureSettings allocationClasses;
	private HeapWalkerViewSettings heapSummary;
	private MeasureSettings heapWalkerClassesView;
	private CumulateSettings heapWalkerAllocationsView;
	private BiggestObjectsSettings threadDumpView;
	private HeapWalkerReferencesSettings profilingView;
	private ChartSettings heapWalkerChronoView;
	private ClassTrackerSettings classTracker;
	private GraphTypeSettings probeTracker;
	private GraphTypeSettings probeTelemetries;
	private BackgroundViewSettings probeTimeLine;
	private CallTreeSettings probeHotspots;
	private TimeBasedViewSettings overviewTelemetry;
	private GraphTypeSettings vmTelemetries;

	/**
	 * Notifies listeners in registration order and ignores a second add of the same listener;
	 * listeners must not be added or removed from inside a callback, because the set's iterator is
	 * fail-fast and would throw ConcurrentModificationException during dispatch.
	 */
	private LinkedHashSet<ViewSettingsListener> listeners = new LinkedHashSet<>();

	/**
	 * Each child that takes a tag receives it here; invocationView, hotspotsView and probeHotspots
	 * are all CallTreeSettings and differ only in the tag string passed below.
	 */
	public ViewSettings()
	{
		this.invocationView = new CallTreeSettings("invocationView");
		this.hotspotsView = new CallTreeSettings("hotspotsView");
		this.threadView = new CallTracerSettings();
		this.methodView = new MethodStatisticsSettings();
		this.memoryView = new MethodDistributionSettings();
		this.viewFilters = new ThreadsHistorySettings();
		this.exceptionView = new ThreadsMonitorSettings();
		this.gcView = new TimeScaleSettings("currentMonitors");
		this.cpuView = new MethodGraphSettings();
		this.ioView = new MonitorStatisticsSettings();
		this.lockView = new MonitorHistorySettings();
		this.samplingView = new ClassMonitorSettings();
		// The two CumulateSettings (allocationsMonitor, heapWalkerAllocationsView) and the two
		// MeasureSettings (allocationClasses, heapWalkerClassesView) are likewise told apart only
		// by their tag strings.
		this.allocationsMonitor = new CumulateSettings("allocationsMonitor");
		this.heapView = new AllocationHotspotsSettings();
		this.allocationClasses = new MeasureSettings("allocationClasses");
		this.heapSummary = new HeapWalkerViewSettings();
		this.heapWalkerClassesView = new MeasureSettings("heapWalkerClassesView");
		this.heapWalkerAllocationsView = new CumulateSettings("heapWalkerAllocationsView");
		this.threadDumpView = new BiggestObjectsSettings();
		this.profilingView = new HeapWalkerReferencesSettings();
		this.heapWalkerChronoView = new ChartSettings("heapWalkerChronoView");
		this.classTracker = new ClassTrackerSettings();
		// probeTracker, probeTelemetries and vmTelemetries share GraphTypeSettings and differ only
		// in their tags.
		this.probeTracker = new GraphTypeSettings("probeTracker");
		this.probeTelemetries = new GraphTypeSettings("probeTelemetries");
		this.probeTimeLine = new BackgroundViewSettings("probeTimeLine");
		this.probeHotspots = new CallTreeSettings("probeHotspots");
		// The field is declared as TimeBasedViewSettings but is built as BackgroundViewSettings under the
		// overviewTelemetry tag.
		this.overviewTelemetry = new BackgroundViewSettings("overviewTelemetry");
		this.vmTelemetries = new GraphTypeSettings("vmTelemetries");
	}

	/**
	 * Returns the instance built in the constructor, not a copy, so changes made through it are
	 * what the next writeXml serializes; each getter below works the same way.
	 */
	public CallTreeSettings getInvocationView()
	{
		return this.invocationView;
	}

	public CallTreeSettings getHotspotsView()
	{
		return this.hotspotsView;
	}

	public CallTracerSettings getThreadView()
	{
		return threadView;
	}

	public MethodStatisticsSettings getMethodView()
	{
		return methodView;
	}

	public MethodDistributionSettings getMemoryView()
	{
		return this.memoryView;
	}

	public ThreadsHistorySettings getViewFilters()
	{
		return viewFilters;
	}

	public ThreadsMonitorSettings getExceptionView()
	{
		return exceptionView;
	}

	/**
	 * This child was constructed with the tag "currentMonitors", so its tag does not match its
	 * field name.
	 */
	public TimeScaleSettings getGcView()
	{
		return gcView;
	}

	public MethodGraphSettings getCpuView()
	{
		return this.cpuView;
	}

	public MonitorStatisticsSettings getIoView()
	{
		return ioView;
	}

	public MonitorHistorySettings getLockView()
	{
		return lockView;
	}

	public ClassMonitorSettings getSamplingView()
	{
		return samplingView;
	}

	public CumulateSettings getAllocationsMonitor()
	{
		return this.allocationsMonitor;
	}

	public AllocationHotspotsSettings getHeapView()
	{
		return this.heapView;
	}

	public MeasureSettings getAllocationClasses()
	{
		return this.allocationClasses;
	}

	public HeapWalkerViewSettings getHeapSummary()
	{
		return this.heapSummary;
	}

	public MeasureSettings getHeapWalkerClassesView()
	{
		return this.heapWalkerClassesView;
	}

	public CumulateSettings getHeapWalkerAllocationsView()
	{
		return this.heapWalkerAllocationsView;
	}

	public BiggestObjectsSettings getThreadDumpView()
	{
		return this.threadDumpView;
	}

	public HeapWalkerReferencesSettings getProfilingView()
	{
		return this.profilingView;
	}

	public TimeBasedViewSettings getOverviewTelemetry()
	{
		return this.overviewTelemetry;
	}

	public GraphTypeSettings getVmTelemetries()
	{
		return this.vmTelemetries;
	}

	public ChartSettings getHeapWalkerChronoView()
	{
		return this.heapWalkerChronoView;
	}

	public ClassTrackerSettings getClassTracker()
	{
		return classTracker;
	}

	public GraphTypeSettings getProbeTracker()
	{
		return probeTracker;
	}

	public GraphTypeSettings getProbeTelemetries()
	{
		return probeTelemetries;
	}

	public BackgroundViewSettings getProbeTimeLine()
	{
		return probeTimeLine;
	}

	public CallTreeSettings getProbeHotspots()
	{
		return probeHotspots;
	}

	/**
	 * Adding a listener that is already present leaves the set unchanged, so that listener is
	 * still notified once per event and keeps its original position.
	 */
	public void addListener(ViewSettingsListener listener)
	{
		this.listeners.add(listener);
	}

	/**
	 * Removing a listener that was never added has no effect.
	 */
	public void removeListener(ViewSettingsListener listener)
	{
		this.listeners.remove(listener);
	}

	/**
	 * Builds one SettingsChangeEvent carrying this object and tabName, and passes that same
	 * instance to each listener's onChanged in registration order; an exception from one listener
	 * stops delivery to the rest.
	 */
	public void fireAdded(String tabName)
	{
		SettingsChangeEvent event = new SettingsChangeEvent(this, tabName);
		for (ViewSettingsListener listener : this.listeners)
		{
			listener.onChanged(event);
		}
	}

	/**
	 * Works like fireAdded but calls onRestored, again sharing one event object; with no listeners
	 * registered, the event is built and then discarded.
	 */
	public void fireRemoved(String tabName)
	{
		SettingsChangeEvent event = new SettingsChangeEvent(this, tabName);
		for (ViewSettingsListener listener : this.listeners)
		{
			listener.onRestored(event);
		}
	}

	@Override
	public void writeXml(Element parentElement)
	{
		// The parent content is written before the view element. readXml keeps the same order.
		super.writeXml(parentElement);

		// All twenty-eight children write into this element before the emptiness test below, so
		// the wrapper is kept if any single child added an element to it.
		Element viewSettingsElement = new Element(VIEW_SETTINGS_TAG);
		// A new child field has to be written here and read in readXml, as well as built in the
		// constructor; otherwise its state is never saved or never restored.
		this.invocationView.writeTo(viewSettingsElement);
		this.hotspotsView.writeTo(viewSettingsElement);
		this.threadView.writeTo(viewSettingsElement);
		this.methodView.writeTo(viewSettingsElement);
		this.memoryView.writeTo(viewSettingsElement);
		this.viewFilters.writeTo(viewSettingsElement);
		this.gcView.writeTo(viewSettingsElement);
		this.cpuView.writeTo(viewSettingsElement);
		this.ioView.writeTo(viewSettingsElement);
		this.exceptionView.writeTo(viewSettingsElement);
		this.lockView.writeTo(viewSettingsElement);
		this.samplingView.writeTo(viewSettingsElement);
		this.allocationsMonitor.writeTo(viewSettingsElement);
		this.heapView.writeTo(viewSettingsElement);
		this.allocationClasses.writeTo(viewSettingsElement);
		this.heapSummary.writeTo(viewSettingsElement);
		this.heapWalkerClassesView.writeTo(viewSettingsElement);
		this.heapWalkerAllocationsView.writeTo(viewSettingsElement);
		this.threadDumpView.writeTo(viewSettingsElement);
		this.profilingView.writeTo(viewSettingsElement);
		this.heapWalkerChronoView.writeTo(viewSettingsElement);
		this.classTracker.writeTo(viewSettingsElement);
		this.probeTracker.writeTo(viewSettingsElement);
		this.probeTelemetries.writeTo(viewSettingsElement);
		this.probeTimeLine.writeTo(viewSettingsElement);
		this.probeHotspots.writeTo(viewSettingsElement);
		this.overviewTelemetry.writeTo(viewSettingsElement);
		this.vmTelemetries.writeTo(viewSettingsElement);

		// only write the tag if it has content or empty tags are requested
		if (!viewSettingsElement.getChildren().isEmpty() || isWritingDefaults())
		{
			parentElement.addContent(viewSettingsElement);
		}
	}

	@Override
	public void readXml(Element parentElement)
	{
		super.readXml(parentElement);

		Element viewSettingsElement = parentElement.getChild(VIEW_SETTINGS_TAG);
		// A document without a viewSettings element leaves every child as it was, whether freshly
		// constructed or loaded earlier, instead of resetting it.
		if (viewSettingsElement != null)
		{
			// Each child receives the wrapper element itself, not an element of its own, and is
			// called even when the wrapper has no children.
			this.invocationView.readFrom(viewSettingsElement);
			this.hotspotsView.readFrom(viewSettingsElement);
			this.threadView.readFrom(viewSettingsElement);
			this.methodView.readFrom(viewSettingsElement);
			this.memoryView.readFrom(viewSettingsElement);
			this.viewFilters.readFrom(viewSettingsElement);
			this.gcView.readFrom(viewSettingsElement);
			this.cpuView.readFrom(viewSettingsElement);
			this.ioView.readFrom(viewSettingsElement);
			this.exceptionView.readFrom(viewSettingsElement);
			this.lockView.readFrom(viewSettingsElement);
			this.samplingView.readFrom(viewSettingsElement);
			this.allocationsMonitor.readFrom(viewSettingsElement);
			this.heapView.readFrom(viewSettingsElement);
			this.allocationClasses.readFrom(viewSettingsElement);
			this.heapSummary.readFrom(viewSettingsElement);
			this.heapWalkerClassesView.readFrom(viewSettingsElement);
			this.heapWalkerAllocationsView.readFrom(viewSettingsElement);
			this.threadDumpView.readFrom(viewSettingsElement);
			this.profilingView.readFrom(viewSettingsElement);
			this.heapWalkerChronoView.readFrom(viewSettingsElement);
			this.classTracker.readFrom(viewSettingsElement);
			this.probeTracker.readFrom(viewSettingsElement);
			this.probeTelemetries.readFrom(viewSettingsElement);
			this.probeTimeLine.readFrom(viewSettingsElement);
			this.probeHotspots.readFrom(viewSettingsElement);
			this.overviewTelemetry.readFrom(viewSettingsElement);
			this.vmTelemetries.readFrom(viewSettingsElement);
		}
	}
}
