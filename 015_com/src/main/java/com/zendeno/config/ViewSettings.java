package com.zendeno.config;

import com.zendeno.config.views.AllocationClassSettings;
import com.zendeno.config.views.AllocationMonitorSettings;
import com.zendeno.config.views.ClassTrackerSettings;
import com.zendeno.config.views.CpuViewSettings;
import com.zendeno.config.views.ExceptionViewSettings;
import com.zendeno.config.views.FilterViewSettings;
import com.zendeno.config.views.GcViewSettings;
import com.zendeno.config.views.HeapSummarySettings;
import com.zendeno.config.views.HeapViewSettings;
import com.zendeno.config.views.IoViewSettings;
import com.zendeno.config.views.LockViewSettings;
import com.zendeno.config.views.MemoryViewSettings;
import com.zendeno.config.views.MethodViewSettings;
import com.zendeno.config.views.OverviewSettings;
import com.zendeno.config.views.ProbeSettings;
import com.zendeno.config.views.ProfilingSettings;
import com.zendeno.config.views.SamplingSettings;
import com.zendeno.config.views.ThreadDumpSettings;
import com.zendeno.config.views.ThreadViewSettings;
import com.zendeno.config.views.TimelineSettings;
import com.zendeno.config.views.TraceViewSettings;

import java.util.LinkedHashSet;

import org.jdom2.Element;

/**
 * Aggregates the settings of every view under one viewSettings element, after the inherited
 * settings.
 */
public class ViewSettings extends PathListSettings
{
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

	private TraceViewSettings invocationView;
	private TraceViewSettings hotspotsView;
	private ThreadViewSettings threadView;
	private MethodViewSettings methodView;
	private MemoryViewSettings memoryView;
	private FilterViewSettings viewFilters;
	private ExceptionViewSettings exceptionView;
	private GcViewSettings gcView;
	private CpuViewSettings cpuView;
	private IoViewSettings ioView;
	private LockViewSettings lockView;
	private SamplingSettings samplingView;
	private AllocationMonitorSettings allocationsMonitor;
	private HeapViewSettings heapView;
	private AllocationClassSettings allocationClasses;
	private HeapSummarySettings heapSummary;
	private AllocationClassSettings heapWalkerClassesView;
	private AllocationMonitorSettings heapWalkerAllocationsView;
	private ThreadDumpSettings threadDumpView;
	private ProfilingSettings profilingView;
	private ClassTrackerSettings heapWalkerChronoView;
	private ClassTrackerSettings classTracker;
	private ProbeSettings probeTracker;
	private ProbeSettings probeTelemetries;
	private TimelineSettings probeTimeLine;
	private TraceViewSettings probeHotspots;
	private OverviewSettings overviewTelemetry;
	private ProbeSettings vmTelemetries;

	/**
	 * A LinkedHashSet notifies listeners in registration order and ignores duplicate
	 * registrations.
	 */
	private LinkedHashSet<ViewSettingsListener> listeners = new LinkedHashSet<>();

	public ViewSettings()
	{
		// Views sharing a settings class are told apart by the tag name passed here. Each name
		// must be unique within viewSettings, or reading would mix their data.
		this.invocationView = new TraceViewSettings("invocationView");
		this.hotspotsView = new TraceViewSettings("hotspotsView");
		this.threadView = new ThreadViewSettings();
		this.methodView = new MethodViewSettings();
		this.memoryView = new MemoryViewSettings();
		this.viewFilters = new FilterViewSettings();
		this.exceptionView = new ExceptionViewSettings();
		this.gcView = new GcViewSettings();
		this.cpuView = new CpuViewSettings();
		this.ioView = new IoViewSettings();
		this.lockView = new LockViewSettings();
		this.samplingView = new SamplingSettings();
		this.allocationsMonitor = new AllocationMonitorSettings("allocationsMonitor");
		this.heapView = new HeapViewSettings();
		this.allocationClasses = new AllocationClassSettings("allocationClasses");
		this.heapSummary = new HeapSummarySettings();
		this.heapWalkerClassesView = new AllocationClassSettings("heapWalkerClassesView");
		this.heapWalkerAllocationsView = new AllocationMonitorSettings("heapWalkerAllocationsView");
		this.threadDumpView = new ThreadDumpSettings();
		this.profilingView = new ProfilingSettings();
		this.heapWalkerChronoView = new ClassTrackerSettings("heapWalkerChronoView");
		this.classTracker = new ClassTrackerSettings("classTracker");
		this.probeTracker = new ProbeSettings("probeTracker");
		this.probeTelemetries = new ProbeSettings("probeTelemetries");
		this.probeTimeLine = new TimelineSettings("probeTimeLine");
		this.probeHotspots = new TraceViewSettings("probeHotspots");
		// The field is declared as OverviewSettings but is built as TimelineSettings under the
		// overviewTelemetry tag.
		this.overviewTelemetry = new TimelineSettings("overviewTelemetry");
		this.vmTelemetries = new ProbeSettings("vmTelemetries");
	}

	public TraceViewSettings getInvocationView()
	{
		return this.invocationView;
	}

	public TraceViewSettings getHotspotsView()
	{
		return this.hotspotsView;
	}

	public ThreadViewSettings getThreadView()
	{
		return threadView;
	}

	public MethodViewSettings getMethodView()
	{
		return methodView;
	}

	public MemoryViewSettings getMemoryView()
	{
		return this.memoryView;
	}

	public FilterViewSettings getViewFilters()
	{
		return viewFilters;
	}

	public ExceptionViewSettings getExceptionView()
	{
		return exceptionView;
	}

	public GcViewSettings getGcView()
	{
		return gcView;
	}

	public CpuViewSettings getCpuView()
	{
		return this.cpuView;
	}

	public IoViewSettings getIoView()
	{
		return ioView;
	}

	public LockViewSettings getLockView()
	{
		return lockView;
	}

	public SamplingSettings getSamplingView()
	{
		return samplingView;
	}

	public AllocationMonitorSettings getAllocationsMonitor()
	{
		return this.allocationsMonitor;
	}

	public HeapViewSettings getHeapView()
	{
		return this.heapView;
	}

	public AllocationClassSettings getAllocationClasses()
	{
		return this.allocationClasses;
	}

	public HeapSummarySettings getHeapSummary()
	{
		return this.heapSummary;
	}

	public AllocationClassSettings getHeapWalkerClassesView()
	{
		return this.heapWalkerClassesView;
	}

	public AllocationMonitorSettings getHeapWalkerAllocationsView()
	{
		return this.heapWalkerAllocationsView;
	}

	public ThreadDumpSettings getThreadDumpView()
	{
		return this.threadDumpView;
	}

	public ProfilingSettings getProfilingView()
	{
		return this.profilingView;
	}

	public OverviewSettings getOverviewTelemetry()
	{
		return this.overviewTelemetry;
	}

	public ProbeSettings getVmTelemetries()
	{
		return this.vmTelemetries;
	}

	public ClassTrackerSettings getHeapWalkerChronoView()
	{
		return this.heapWalkerChronoView;
	}

	public ClassTrackerSettings getClassTracker()
	{
		return classTracker;
	}

	public ProbeSettings getProbeTracker()
	{
		return probeTracker;
	}

	public ProbeSettings getProbeTelemetries()
	{
		return probeTelemetries;
	}

	public TimelineSettings getProbeTimeLine()
	{
		return probeTimeLine;
	}

	public TraceViewSettings getProbeHotspots()
	{
		return probeHotspots;
	}

	public void addListener(ViewSettingsListener listener)
	{
		this.listeners.add(listener);
	}

	public void removeListener(ViewSettingsListener listener)
	{
		this.listeners.remove(listener);
	}

	/**
	 * Listeners are called on the caller's thread. Adding or removing a listener from inside a
	 * callback would break the iteration.
	 */
	public void fireAdded(String tabName)
	{
		ProfilingEvent event = new ProfilingEvent(this, tabName);
		for (ViewSettingsListener listener : this.listeners)
		{
			listener.added(event);
		}
	}

	public void fireRemoved(String tabName)
	{
		ProfilingEvent event = new ProfilingEvent(this, tabName);
		for (ViewSettingsListener listener : this.listeners)
		{
			listener.removed(event);
		}
	}

	@Override
	public void writeTo(Element parentElement)
	{
		// The parent content is written before the view element. readFrom keeps the same order.
		super.writeTo(parentElement);

		// Children are written to a detached element first, so emptiness can be tested before
		// attaching it.
		Element viewSettingsElement = new Element(VIEW_SETTINGS_TAG);
		// Each child writes its own tag and may write nothing. The order here fixes the element
		// order in the saved file.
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
	public void readFrom(Element parentElement)
	{
		// If the viewSettings element is missing, every child keeps its current values instead of
		// being reset.
		super.readFrom(parentElement);

		Element viewSettingsElement = parentElement.getChild(VIEW_SETTINGS_TAG);
		if (viewSettingsElement != null)
		{
			// Each child looks up its own tag under viewSettings, so this order does not affect
			// the values read.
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
