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
	public void writeXml(Element parentElement)
	{
		// The parent content is written before the view element. readXml keeps the same order.
		super.writeXml(parentElement);

		// Children are written to a detached element first, so emptiness can be tested before
		// attaching it.
		Element viewSettingsElement = new Element(VIEW_SETTINGS_TAG);
		// Each child writes its own tag and may write nothing. The order here fixes the element
		// order in the saved file.
		this.invocationView.writeXml(viewSettingsElement);
		this.hotspotsView.writeXml(viewSettingsElement);
		this.threadView.writeXml(viewSettingsElement);
		this.methodView.writeXml(viewSettingsElement);
		this.memoryView.writeXml(viewSettingsElement);
		this.viewFilters.writeXml(viewSettingsElement);
		this.gcView.writeXml(viewSettingsElement);
		this.cpuView.writeXml(viewSettingsElement);
		this.ioView.writeXml(viewSettingsElement);
		this.exceptionView.writeXml(viewSettingsElement);
		this.lockView.writeXml(viewSettingsElement);
		this.samplingView.writeXml(viewSettingsElement);
		this.allocationsMonitor.writeXml(viewSettingsElement);
		this.heapView.writeXml(viewSettingsElement);
		this.allocationClasses.writeXml(viewSettingsElement);
		this.heapSummary.writeXml(viewSettingsElement);
		this.heapWalkerClassesView.writeXml(viewSettingsElement);
		this.heapWalkerAllocationsView.writeXml(viewSettingsElement);
		this.threadDumpView.writeXml(viewSettingsElement);
		this.profilingView.writeXml(viewSettingsElement);
		this.heapWalkerChronoView.writeXml(viewSettingsElement);
		this.classTracker.writeXml(viewSettingsElement);
		this.probeTracker.writeXml(viewSettingsElement);
		this.probeTelemetries.writeXml(viewSettingsElement);
		this.probeTimeLine.writeXml(viewSettingsElement);
		this.probeHotspots.writeXml(viewSettingsElement);
		this.overviewTelemetry.writeXml(viewSettingsElement);
		this.vmTelemetries.writeXml(viewSettingsElement);

		// only write the tag if it has content or empty tags are requested
		if (!viewSettingsElement.getChildren().isEmpty() || isWritingDefaults())
		{
			parentElement.addContent(viewSettingsElement);
		}
	}

	@Override
	public void readXml(Element parentElement)
	{
		// If the viewSettings element is missing, every child keeps its current values instead of
		// being reset.
		super.readXml(parentElement);

		Element viewSettingsElement = parentElement.getChild(VIEW_SETTINGS_TAG);
		if (viewSettingsElement != null)
		{
			// Each child looks up its own tag under viewSettings, so this order does not affect
			// the values read.
			this.invocationView.readXml(viewSettingsElement);
			this.hotspotsView.readXml(viewSettingsElement);
			this.threadView.readXml(viewSettingsElement);
			this.methodView.readXml(viewSettingsElement);
			this.memoryView.readXml(viewSettingsElement);
			this.viewFilters.readXml(viewSettingsElement);
			this.gcView.readXml(viewSettingsElement);
			this.cpuView.readXml(viewSettingsElement);
			this.ioView.readXml(viewSettingsElement);
			this.exceptionView.readXml(viewSettingsElement);
			this.lockView.readXml(viewSettingsElement);
			this.samplingView.readXml(viewSettingsElement);
			this.allocationsMonitor.readXml(viewSettingsElement);
			this.heapView.readXml(viewSettingsElement);
			this.allocationClasses.readXml(viewSettingsElement);
			this.heapSummary.readXml(viewSettingsElement);
			this.heapWalkerClassesView.readXml(viewSettingsElement);
			this.heapWalkerAllocationsView.readXml(viewSettingsElement);
			this.threadDumpView.readXml(viewSettingsElement);
			this.profilingView.readXml(viewSettingsElement);
			this.heapWalkerChronoView.readXml(viewSettingsElement);
			this.classTracker.readXml(viewSettingsElement);
			this.probeTracker.readXml(viewSettingsElement);
			this.probeTelemetries.readXml(viewSettingsElement);
			this.probeTimeLine.readXml(viewSettingsElement);
			this.probeHotspots.readXml(viewSettingsElement);
			this.overviewTelemetry.readXml(viewSettingsElement);
			this.vmTelemetries.readXml(viewSettingsElement);
		}
	}
}
