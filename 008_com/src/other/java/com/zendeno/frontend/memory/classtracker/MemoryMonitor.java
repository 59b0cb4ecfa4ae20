/*
 * Class tracker view that keeps one ClassTracker chart per probe and adds a sample to every chart
 * for each accepted heap-usage response. The constructor registers the view for
 * RecordedHeapUsageData and TotalHeapUsageResponse messages. onMessage ignores them unless the
 * record button is active, and uses only the response type that matches the configured object
 * source. The probes themselves live in the window's ProbeView settings; their charts live in
 * entryCharts, are created lazily by getChart and are pruned by syncCharts. saveState and
 * restoreState pair the charts with the probe list by position.
 */
package com.zendeno.frontend.memory.classtracker;

import com.zendeno.core.primitives.LongKeyedMap;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.config.ConfigManager;
import com.zendeno.model.FilterSettings;
import com.zendeno.view.settings.ChartViewSettings;
import com.zendeno.view.settings.ProbeView;
import com.zendeno.view.settings.ProbeView.ExactProbe;
import com.zendeno.view.settings.ProbeView.PrefixProbe;
import com.zendeno.view.settings.ProbeView.Probe;
import com.zendeno.view.settings.TimelineSettings;
import com.zendeno.chart.options.ObjectSource;
import com.zendeno.core.model.HeapObjectRef;
import com.zendeno.core.statistics.SessionState;
import com.zendeno.core.statistics2.ClassTracker;
import com.zendeno.core.statistics2.SnapshotSession;
import com.zendeno.core.comm.listener.Message;
import com.zendeno.core.comm.listener.MessageListener;
import com.zendeno.core.comm.command.LivenessMode;
import com.zendeno.core.comm.settings.RecordingDescriptor;
import com.zendeno.core.comm.response.CommResult;
import com.zendeno.core.comm.response.HeapUsageBase;
import com.zendeno.core.comm.response.RecordedHeapUsageData;
import com.zendeno.core.comm.response.TotalHeapUsageResponse;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.views.settings.ChartSettingsDialog;
import com.zendeno.frontend.charts.settings.MemorySettingsDialog;
import com.zendeno.frontend.export.SelectableItem;
import com.zendeno.frontend.cardviews.EmptyPanel;
import com.zendeno.frontend.ui.export.views.BaseView;
import com.zendeno.frontend.ui.export.views.ViewHandler;
import com.zendeno.frontend.views.MemoryView;
import com.zendeno.frontend.views.QuickSearchHandler;
import com.zendeno.frontend.views.ViewAvailabilityPolicy;
import com.zendeno.frontend.filter.TimelineHandler;
import com.zendeno.frontend.views.memory.MemoryChart;
import com.zendeno.frontend.views.memory.controls.RecordButton;
import com.welneria.framework.gui.DialogOption;
import com.sylanex.ui.widgets.menu.ToolbarLayout;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

public class MemoryMonitor extends BaseView<MainWindow, ClassTrackerModel> implements MessageListener, QuickSearchHandler
{
	private static final String TRACKER_VIEW_ID = "zendeno.views.memory.classTracker";

	/**
	 * Fallback returned by getData when the window has no filter settings.
	 */
	private static final ChartViewSettings EMPTY_DATA = new ProbeView();

	private static final ViewAvailabilityPolicy settings = new ViewAvailabilityPolicy();
	private static final String RECORD_NOTICE_KEY = "recordNotice";

	private ClassTrackerTable table;
	private EmptyPanel        recordNotice;
	private RecordButton      recordButton;

	private RecordingGuard        recordControl;
	private Map<Probe, ClassTracker> entryCharts;

	/**
	 * Creates a new instance.
	 *
	 * @param parent the parent pane.
	 */
	public MemoryMonitor(MemoryView parent)
	{
		super(parent, SnapshotSession.CLASS_TRACKER.createView
		(parent.getWindow().getSessionController()), settings);

		getWindow().getSessionController().registerHandler(RecordedHeapUsageData.class, this);
		getWindow().getSessionController().registerHandler(TotalHeapUsageResponse.class, this);
	}

	/**
	 * Stores the charts of all probes in the given state while recording.
	 *
	 * @param state the state to fill.
	 */
	public void saveState(SessionState state)
	{
		// State is written only while recording; otherwise the given state is left as it was.
		if (recordButton.isRecording())
		{
			List<Probe> probes = getSettings().getProbes();
			// The list follows the order of the probe list, which restoreState relies on to match
			// charts back to probes.
			List<ClassTracker> charts = new ArrayList<ClassTracker>(probes.size());
			for (Probe probe : probes)
				charts.add(getChart(probe));
			state.setClassTrackers(charts);
		}
	}

	/**
	 * Restores the charts of all probes from the given state.
	 *
	 * @param state the state to read.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public void restoreState(SessionState state)
	{
		// Charts are cleared before the null check, so restoring a state without trackers leaves
		// the view with no charts.
		entryCharts.clear();
		List charts = state.getClassTrackers();
		if (charts == null)
			return;

		showCard("enabled");
		List<Probe> probes = getSettings().getProbes();
		// Pairs the i-th stored chart with the i-th current probe. The stored list must have at
		// least as many entries as there are probes, or get(i) throws IndexOutOfBoundsException.
		for (int i = 0; i < probes.size(); i++)
			((Map)entryCharts).put(probes.get(i), charts.get(i));
		table.refresh();
	}

	@Override public boolean isAutoRefresh()
	{
		return true;
	}

	@Override protected void initToggle()
	{
		super.initToggle();
		recordButton = new RecordButton(this);
	}

	public void setRecording(boolean record)
	{
		// Passing false changes nothing here.
		if (record)
		{
			showCard("enabled");
			setDataSource(getDataSource());
		}
	}

	@Override protected ClassTrackerModel createTableModel()
	{
		return new ClassTrackerModel(this);
	}

	public boolean beginRecording()
	{
		MainWindow window = getWindow();
		// The guard is created on first use and reused for later recordings.
		if (recordControl == null)
			recordControl = new RecordingGuard(window);

		window.getSessionController().requestHeapUsage();
		recordControl.check(true);
		// If the guard reports a cancel, the method returns false with the charts untouched.
		// Existing charts are dropped only when the guard reports that data was cleared.
		if (recordControl.isCancelled())
			return false;

		if (recordControl.isDataCleared())
			entryCharts.clear();
		table.refresh();
		if (isShowing())
			getWindow().getStatusBar().updateFor(MemoryMonitor.this);

		return true;
	}

	@Override protected ChartSettingsDialog createController()
	{
		return new MemorySettingsDialog(getWindow());
	}

	@Override public void onReset()
	{
		super.onReset();
		resetView();
		entryCharts.clear();
		recordButton.reset();
		// A reset returns the view to the record notice card. The record button stays disabled
		// while a snapshot is loading.
		showCard(RECORD_NOTICE_KEY);
		recordButton.setEnabled(!getWindow().getSessionController().isLoadingSnapshot());
	}

	@Override public TimelineSettings getData()
	{
		FilterSettings filterSettings = getWindow().getSettings2();
		return filterSettings == null ? EMPTY_DATA : filterSettings.getProbeView();
	}

	@Override public void onSessionEnd()
	{
		super.onSessionEnd();
		recordButton.setEnabled(false);
		recordButton.setActive(false);
	}

	@Override public void onActivate()
	{
		super.onActivate();
		// On the notice card the data source is cleared. Otherwise the data is cleared and a new
		// heap-usage request is sent for the current object source.
		if (getCurrentCard().equals(RECORD_NOTICE_KEY))
			setDataSource(null);
		else
			toggleRecording();
	}

	@SuppressWarnings("synthetic-access")
	@Override public void onMessage(Message msg)
	{
		// While the record button is inactive, every message is dropped.
		if (!recordButton.isActive())
			return;

		CommResult response = msg.getResult();

		switch (getSettings().getObjectSource())
		{
			case ALL_OBJECTS:
				// With ALL_OBJECTS only total heap usage counts. The status bar update is posted
				// with invokeLater so the Swing component is touched on the event dispatch thread.
				if (response instanceof TotalHeapUsageResponse)
				{
					updateCounts((HeapUsageBase)response);
					if (isShowing())
						SwingUtilities.invokeLater(new Runnable()
						{
							@Override public void run()
							{
								getWindow().getStatusBar().updateFor(MemoryMonitor.this);
							}
						});
				}
				break;

			// With RECORDED_OBJECTS only recorded heap usage counts, and the status bar is not
			// updated.
			case RECORDED_OBJECTS:
				if (response instanceof RecordedHeapUsageData)
					updateCounts((HeapUsageBase)response);
				break;

			default: // do nothing
		}
	}

	@Override protected void addInfoRows(List<SelectableItem> rows)
	{
		ProbeView probeView = getSettings();
		ObjectSource source = probeView.getObjectSource();

		rows.add(new SelectableItem("Objects", source.toString()));
		// The liveness row is added only for recorded objects, where liveness applies.
		if (source == ObjectSource.RECORDED_OBJECTS)
			rows.add(new SelectableItem("Liveness mode", probeView.getLivenessMode().toString()));

		super.addInfoRows(rows);
	}

	@Override protected ViewHandler createHeaderModel()
	{
		return new TimelineHandler(this);
	}

	@Override protected void addToolbarItems(MenuBuilder fillButton)
	{
		super.addToolbarItems(fillButton);
		fillButton.addItem(recordButton, MenuBuilder.PRIORITY_LOW + 20);
	}

	@Override protected void addPopupItems(ToolbarLayout builder)
	{
		super.addPopupItems(builder);
		builder.addComponent(recordButton, ToolbarLayout.TRAILING);
	}

	@Override protected String getTitle()
	{
		return getName();
	}

	@Override public int getObjectCount()
	{
		switch (getSettings().getObjectSource())
		{
			case ALL_OBJECTS:
				return MemoryChart.countAllObjects(getWindow());

			case RECORDED_OBJECTS:
				return getWindow().getSessionPort();

			default:
				return 0;
		}
	}

	@Override public boolean isValidView(String viewKey)
	{
		// If the record button is inactive and the view is not showing, no view key is valid.
		// Otherwise the key must match the object source.
		if (!recordButton.isActive() && !isShowing())
			return false;

		switch (getSettings().getObjectSource())
		{
			case ALL_OBJECTS:
				return viewKey.equals("allObjects");
			case RECORDED_OBJECTS:
				return viewKey.equals("heapUsage");
			default:
				return false;
		}
	}

	@Override public String getViewId()
	{
		return TRACKER_VIEW_ID;
	}

	@Override protected void initModels()
	{
		super.initModels();

		// entryCharts is created here. Methods that touch it, such as restoreState and onReset,
		// depend on initModels having run first.
		entryCharts = new HashMap<Probe, ClassTracker>();
		table = new ClassTrackerTable(this);
		// The notice panel embeds recordButton, which initToggle creates.
		recordNotice = new EmptyPanel<>(this, recordButton, "Press",
				"to record class tracker data");
	}

	@Override protected void initLayout()
	{
		super.initLayout();

		addCard(recordNotice, RECORD_NOTICE_KEY);
		getMainPanel().add(table, BorderLayout.NORTH);
	}

	/**
	 * Adds a probe for the given selection and starts tracking it.
	 *
	 * @param path         the recorded selection.
	 * @param source       the object source.
	 * @param livenessMode the liveness mode, or null to keep the current one.
	 */
	public void startRecording(final RecordingDescriptor path, ObjectSource source, LivenessMode livenessMode)
	{
		final ProbeView probeView = getWindow().getSettings2().getProbeView();
		// While recording, a change of object source or liveness mode requires confirmation. For
		// example, recording ALL_OBJECTS and adding a RECORDED_OBJECTS selection shows the dialog.
		// Cancel returns with the settings unchanged; proceed marks the charts for clearing and
		// skips the liveness check.
		if (recordButton.isRecording())
		{
			boolean cleared = false;
			// Each else binds to the inner if, so cleared is set only when the user confirms.
			if (source != probeView.getObjectSource())
				if (!confirmSwitchRecording("object type"))
					return;
				else
					cleared = true;
			// A null livenessMode never triggers the liveness check, and it keeps the current mode
			// below.
			if (!cleared && livenessMode != null && livenessMode != probeView.getLivenessMode())
				if (!confirmSwitchRecording("liveness type"))
					return;
				else
					cleared = true;
			if (cleared)
				entryCharts.clear();
		}
		// The settings are updated even when not recording.
		probeView.setObjectSource(source);
		if (livenessMode != null)
			probeView.setLivenessMode(livenessMode);

		final Probe probe = ProbeFactory.create(path, table);
		final List<Probe> entries = probeView.getProbes();
		// A probe equal to one already present is not added again. The table is refreshed only if
		// recording has not started.
		if (entries.contains(probe))
		{
			if (!recordButton.isRecording())
				table.refresh();
		}
		else
		{
			entries.add(probe);
			table.refresh();
		}
		table.select(probe);
		ConfigManager.getInstance().invalidate();

		// The first probe added while the button is inactive switches it on and shows the chart
		// card.
		if (!recordButton.isActive())
		{
			recordButton.setActive(true);
			setRecording(true);
		}
		updateView();
	}

	private boolean confirmSwitchRecording(String what)
	{
		final String msg = "A different " + what + " is currently being recorded.\n\n" +
				"If you add your selection to the class tracker, all data in the class tracker will be cleared.\n\n" +
				"Do you want to proceed?";
		DialogOption option = GuiHelper.selectEnum(this, msg, DialogOption.PROCEED,
				DialogOption.CANCEL, 3);
		return option.isConfirmed();
	}

	/** 
	 * Ensures that all charts correspond to the current probes.
	 */
	public void syncCharts()
	{
		List<Probe> probes = getSettings().getProbes();
		// Removes the charts of probes no longer in the settings through the iterator, which
		// avoids a ConcurrentModificationException.
		for (Iterator<Probe> iter = entryCharts.keySet().iterator(); iter.hasNext();)
			if (!probes.contains(iter.next()))
				iter.remove();

		// getChart recreates a chart for the selected probe if it was just pruned or never
		// existed.
		showChart(getChart(table.getSelectedProbe()));
		getChartPanel().refresh();
	}

	private ProbeView getSettings()
	{
		return getWindow().getSettings2().getProbeView();
	}

	/**
	 * Adds the current object counts to the chart of each probe.
	 */
	private void updateCounts(HeapUsageBase usage)
	{
		final LivenessMode livenessMode = getSettings().getLivenessMode();
		List<Probe> probes = getSettings().getProbes();
		for (Probe probe : probes)
		{
			final ClassTracker chart = getChart(probe);
			int count = 0;
			// Because && binds tighter than ||, a TotalHeapUsageResponse always contributes its
			// live refs. A recorded response contributes live refs only in LIVE or ALL mode. In
			// ALL mode both sets are added: for example, 5 live and 3 from getHeapRefs give 8.
			if (usage instanceof TotalHeapUsageResponse || usage instanceof RecordedHeapUsageData
					&& (livenessMode == LivenessMode.LIVE || livenessMode == LivenessMode.ALL))
				count += countInstances(probe, usage.getLiveHeapRefs());
			if (usage instanceof RecordedHeapUsageData
					&& (livenessMode == LivenessMode.GCED || livenessMode == LivenessMode.ALL))
				count += countInstances(probe, ((RecordedHeapUsageData)usage).getHeapRefs());
			// Each probe receives one sample per response, even when its count is 0.
			chart.getSeries(chart).addSample(count, getWindow().getMainPanel2().getUpdateInterval());
			// publish is run on the event thread, since the chart is shown in Swing.
			GuiHelper.runOnEventThread(new Runnable()
			{
				@Override public void run()
				{
					chart.publish();
				}
			});
		}
	}

	private int countInstances(Probe probe, Set<HeapObjectRef> heapRefs)
	{
		int count = 0;
		// Probes that are neither exact nor prefix always count 0.
		if (probe instanceof ExactProbe)
			count = countExactInstances(probe, heapRefs);
		else if (probe instanceof PrefixProbe)
			count = countPrefixInstances(probe, heapRefs);
		return count;
	}

	private int countExactInstances(Probe probe, Set<HeapObjectRef> heapRefs)
	{
		String name = probe.getName();
		LongKeyedMap m = getWindow().getMainPanel2().getIdNameMap();
		for (HeapObjectRef ref : heapRefs)
			if (ref.resolveName(m).equals(name))
				return (int)ref.getInstanceCount();
		return 0;
	}

	private int countPrefixInstances(Probe probe, Set<HeapObjectRef> heapRefs)
	{
		// The appended dot makes a prefix of "a.b" match "a.b.C" but neither "a.bc.D" nor "a.b"
		// itself. The sum is kept as a long and wraps if it exceeds the int range when cast.
		String prefix = probe.getName() + ".";
		LongKeyedMap m = getWindow().getMainPanel2().getIdNameMap();
		long l = 0;
		for (HeapObjectRef ref : heapRefs)
			if (ref.resolveName(m).startsWith(prefix))
				l += ref.getInstanceCount();
		return (int)l;
	}

	private ClassTracker getChart(Probe probe)
	{
		ClassTracker chart = entryCharts.get(probe);
		// A missing chart is created for the probe's target class, initialized and cached, so
		// later calls return the same instance.
		if (chart == null)
		{
			chart = new ClassTracker(getWindow().getSessionController(), probe.getTargetClass());
			chart.initialize();
			entryCharts.put(probe, chart);
		}

		return chart;
	}

	private void toggleRecording()
	{
		SessionController session = getWindow().getSessionController();
		// When not connected, nothing is cleared or requested.
		if (!session.isConnected())
			return;

		// Data is cleared before the request. A source other than the two handled cases sends no
		// request.
		clearData();
		switch (getSettings().getObjectSource())
		{
			case ALL_OBJECTS:
				session.requestTotalHeapUsage();
				break;
			case RECORDED_OBJECTS:
				session.requestHeapUsage();
				break;
		}
	}
}
