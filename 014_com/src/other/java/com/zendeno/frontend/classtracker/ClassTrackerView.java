/*
 * Plots instance counts over time for classes and packages chosen by the user. For each selection
 * stored in the session's tracker settings it keeps one ClassTracker counter. While recording, it
 * adds a point to every counter each time a matching heap event arrives. recordSelection adds a
 * selection, clears counters after a confirmed change of object source or liveness mode, and
 * switches recording on. profilingDataAvailable picks CountedSetResponse or HeapUsageRecord data
 * by object scope and passes it to updateCounters, which sums matching instance counts for each
 * selection. pruneEntries drops counters whose selection has left the settings.
 */
package com.zendeno.frontend.classtracker;

import com.welneria.framework.gui.ProceedOption;
import com.welneria.framework.gui.toolbar.ButtonList;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.cli.ExportOption;
import com.zendeno.core.calltree.ClassRef;
import com.zendeno.core.metrics.DataSet;
import com.zendeno.core.metrics.ClassTracker;
import com.zendeno.core.metrics.ComparisonType;
import com.zendeno.core.metrics.tracker.LegendValueTicker;
import com.zendeno.core.protocol.event.ProfilingEvent;
import com.zendeno.core.protocol.event.ProfilingListener;
import com.zendeno.core.recording.ClassFilter;
import com.zendeno.core.recording.ObjectScope;
import com.zendeno.core.snapshot.CountedSetResponse;
import com.zendeno.core.snapshot.HeapUsageRecord;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.snapshot.ProfilingSetData;
import com.zendeno.core.protocol.snapshot.RecordingInfo;
import com.zendeno.core.util.names.lookup.ClassLookup;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.ProfilingController;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.SessionView;
import com.zendeno.frontend.widgets.ActionDescriptor;
import com.zendeno.frontend.ui.views.notice.RecordButton;
import com.zendeno.frontend.chart.selection.AbstractTimelinePanel;
import com.zendeno.frontend.chart.selection.BaseTrackerView;
import com.zendeno.frontend.chart.selection.DetailPanel;
import com.zendeno.frontend.viewsettings.FilterModel;
import com.zendeno.frontend.viewsettings.NoticeComponent;
import com.zendeno.frontend.viewsettings.filter.SessionFilterModel;
import com.zendeno.frontend.views2.FeatureSupport;
import com.zendeno.frontend.views2.MemoryView;
import com.zendeno.frontend.views2.ProfilingDataListener;
import com.zendeno.frontend.views2.ViewAvailability;
import com.zendeno.frontend.recordedobjects.actions.ClassTrackerAction;
import com.zendeno.frontend.stacktrace.TimelineBookmarks;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.settings.SessionConfig;
import com.zendeno.export.ExportFormat;
import com.zendeno.view.ChartSettings;
import com.zendeno.settings.view.ClassTrackerSettings;
import com.zendeno.settings.view.ClassTrackerSettings.ClassSelection;
import com.zendeno.settings.view.ClassTrackerSettings.PackageSelection;
import com.zendeno.settings.view.ClassTrackerSettings.Selection;
import com.zendeno.settings.view.ViewSettings;
import com.zendeno.view.config.option.ObjectSource;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class ClassTrackerView extends BaseTrackerView implements ProfilingListener, ProfilingDataListener, FeatureSupport {
	/* returned when the session configuration is not available */
	private static final ChartSettings EMPTY_CONF = new ClassTrackerSettings();

	private static final ViewAvailability EMPTY_OPTIONS = new ViewAvailability();

	private static final String RECORD_NOTICE_NAME = "recordNotice";

	public static final String CLASS_PROPERTY = "class";

	private TrackerSelectionPanel selectionPanel;
	private RecordButton recordButton;
	private ClassTrackerAction recorder;
	private TrackerStatus trackerStatus;

	/**
	 * Counters are keyed by Selection, created lazily by getCounter and emptied on deactivation,
	 * on a confirmed reset, on import and on a status-requested clear.
	 */
	private Map<Selection, ClassTracker> counters;

	public ClassTrackerView(MemoryView memoryView) {
		// Both response types are subscribed here; the current object scope decides later which of
		// them is counted.
		super(memoryView, ComparisonType.CLASS_TRACKER.getTitleFor(memoryView.getSessionFrame().getController()), EMPTY_OPTIONS);
		((SessionFrame)getSessionFrame()).getController().addCommandListener(HeapUsageRecord.class, this);
		((SessionFrame)getSessionFrame()).getController().addCommandListener(CountedSetResponse.class, this);
	}
	
	/**
	 * Values are written in the order of the configured selections, and importValues pairs them
	 * back by that same order. Nothing is written unless recording has happened; selections never
	 * counted get fresh empty counters from getCounter.
	 */
	public void exportValues(DataSet data) {
		if (recorder.isEverRecorded()) {
			List<Selection> selections = getTrackerConf().getSelections();
			List values = new ArrayList<>(selections.size());
			for (Selection selection : selections) {
				values.add(getCounter(selection));
			}
			data.setValues(values);
		}
	}

	public void importValues(DataSet data) {
		// Old counters are dropped before the null check, so importing an empty data set still
		// leaves the view without counters.
		counters.clear();
		List values = data.getValues();
		if (values == null) {
			/* no data recorded */
			return;
		}
		setState("enabled");
		List<Selection> selections = getTrackerConf().getSelections();
		// Pairing is by index, so the settings must list the selections in the same order they had
		// at export.
		for (int i = 0; i < selections.size(); i++) {
			counters.put(selections.get(i), (ClassTracker)values.get(i));
		}
	}

	@Override
	protected void addOptions(List<ExportOption> optionList) {
		super.addOptions(optionList);
		optionList.add(new ExportOption(CLASS_PROPERTY, "The tracked class. If missing, the first tracked class is exported."));
	}
	
	@Override
	public boolean applyProperties(Properties properties, ExportFormat format) {
		// Fails when the base class rejects the properties or when the class named under
		// CLASS_PROPERTY is not supported by the selection panel; otherwise stale counters are
		// pruned before export.
		if (!super.applyProperties(properties, format)) {
			return false;
		}
		String selectedClass = properties.getProperty(CLASS_PROPERTY, null);
		if (selectedClass != null && !selectionPanel.isSupported(selectedClass)) {
			return false;
		}
		pruneEntries();
		return true;
	}
	
	public void recordSelection(ClassFilter constraints, ObjectSource selectedObjectSource, ObjectScope livenessScope) {
		ClassTrackerSettings clsTrCfg = ((SessionFrame)getSessionFrame()).getSessionConf().getTrackerSettings();

		// A reset is considered only after something has been recorded; before that, a new source
		// or liveness mode is simply adopted.
		if (recorder.isEverRecorded()) {
			boolean resetTracker = false;
			if (selectedObjectSource != clsTrCfg.getObjectScope()) {
				/* show warning */
				if (!confirmReset("object type")) {
					return;
				}
				resetTracker = true;
			}
			// Liveness is compared only when the object source matched and a liveness scope was
			// given. Example: recording ALL_OBJECTS and then choosing RECORDED_OBJECTS asks once
			// about the object type, and on proceed every counter is cleared.
			if (!resetTracker && livenessScope != null && livenessScope != clsTrCfg.getLivenessType()) {
				/* show warning */
				if (!confirmReset("liveness type")) {
					return;
				}
				resetTracker = true;
			}
			if (resetTracker) {
				/* reset all counters */
				counters.clear();
			}
		}

		// The settings take the new source even without a reset; a null liveness scope keeps the
		// stored one.
		clsTrCfg.setObjectScope(selectedObjectSource);
		if (livenessScope != null) {
			clsTrCfg.setLivenessType(livenessScope);
		}

		Selection selection = ClassOrPackageAddDialog.createTrackedKey(constraints, ((SessionFrame)getSessionFrame()).getSessionView());
		
		List<Selection> selections = clsTrCfg.getSelections();
		// An already listed selection only refreshes the panel when nothing has been recorded yet.
		// A new one is appended to the settings list itself, so it persists with the
		// configuration.
		if (selections.contains(selection)) {
			if (!recorder.isEverRecorded()) {
				/* just update selection panel as reset */
				selectionPanel.update();
			}
		} else {
			selections.add(selection);
			selectionPanel.update();
		}

		selectionPanel.select(selection);
		ProfilerConfig.getInstance().saveAsync();
		
		// Recording is switched on only if it is off, which also swaps the notice card for the
		// chart; buttons are refreshed in every case.
		if (!recorder.isRecording()) {
			recorder.setRecording(true);
			enableRecording(true);
		}
		updateButtons();
	}

	/**
	 * Returns true only when the user picks the proceed option; actionType is inserted into the
	 * warning text.
	 */
	private boolean confirmReset(String actionType) {
		ProceedOption option = IconLoader.showConfirm(
				this, 
				"Confirm reset", 
				"A different " + actionType + " is currently being recorded.\n\n" + 
				"If you add your selection to the class tracker, all data in the class tracker will be cleared.\n\n" + 
				"Do you want to proceed?", 
				ProceedOption.PROCEED, 
				ProceedOption.CANCEL, 
				JOptionPane.QUESTION_MESSAGE);
		return option.isProceed();
	}

	protected TrackerModel createTreeModel() {
		return new TrackerModel(this);
	}

	@Override
	protected FilterModel createFilterModel() {
		return new SessionFilterModel((SessionFrame)getSessionFrame());
	}

	@Override
	public void onActivated() {
		super.onActivated();
		// The recorded flag is cleared on each activation. With no counters the record notice is
		// shown; otherwise the panel is refreshed from the existing counters.
		resetState();
		recorder.clearRecordedFlag();

		if (counters.isEmpty()) {
			setState(RECORD_NOTICE_NAME);
		} else {
			selectionPanel .update();
		}
		// Recording is disabled while a snapshot is open, since no live data can arrive.
		recorder.setEnabled(!((SessionFrame) getSessionFrame()).getController().isSnapshotOpen());
	}

	@Override
	public ViewSettings getConf() {
		SessionConfig conf = ((SessionFrame)getSessionFrame()).getSessionConf();
		if (conf == null) {
			return EMPTY_CONF;
		}
		return conf.getTrackerSettings();
	}

	@Override
	public void onDeactivated() {
		// Leaving the view stops recording and discards all counters, so the next activation
		// starts at the record notice.
		super.onDeactivated();
		recorder.setEnabled(false);
		recorder.setRecording(false);
		counters.clear();
	}

	@Override
	public void refreshView() {
		super.refreshView();
		// In the notice state no data is requested; otherwise fresh data is requested for the
		// current scope.
		if (getCurrentState().equals(RECORD_NOTICE_NAME)) {
			showNotice((NoticeComponent) null);
		} else {
			requestCurrentData();
		}
	}

	@Override
	public void profilingDataAvailable(ProfilingEvent event) {
		// Events that arrive while not recording are ignored entirely.
		if (!recorder.isRecording()) {
			return;
		}

		ProfilingData data = event.getData();
		
		// ALL_OBJECTS counts only CountedSetResponse data and RECORDED_OBJECTS only
		// HeapUsageRecord data; other combinations add nothing.
		switch (getTrackerConf().getObjectScope()) {
		case ALL_OBJECTS:
			if (data instanceof CountedSetResponse) {
				updateCounters((ProfilingSetData) data);
			}
			break;
		case RECORDED_OBJECTS:
			if (data instanceof HeapUsageRecord) {
				updateCounters((ProfilingSetData) data);
			}
			break;
		}
		
		// The menu refresh is posted to the event thread and is done only while the view is on
		// screen.
		if (isShowing()) {
			SwingUtilities.invokeLater(() -> {
				((SessionFrame) getSessionFrame()).createMenus().update(this);
			});
		}
	}
	
	/**
	 * For each selection, matching instances are summed and added as one increment at the
	 * session's current time. Example: with liveness ALL, a HeapUsageRecord showing 3 live and 2
	 * collected instances of a tracked class adds 5. A CountedSetResponse always counts its
	 * records whatever the liveness mode.
	 */
	private void updateCounters(ProfilingSetData returnValues) {
		ClassTrackerSettings conf = getTrackerConf();
		
		int instances = 0;
		Set<ClassRef> livingObjects;
		Set<ClassRef> gcedObjects;
		ObjectScope livenessScope = conf.getLivenessType();
		
		for (Selection selection : conf.getSelections()) {
			ClassTracker tracker = getCounter(selection);
			// The sum restarts for every selection so counts do not carry over between selections.
			instances = 0;
			LegendValueTicker ticker = (LegendValueTicker) tracker;
			SessionView sessionView = ((SessionFrame)getSessionFrame()).getSessionView();
			
			if (returnValues instanceof CountedSetResponse || 
				(returnValues instanceof HeapUsageRecord && (livenessScope == ObjectScope.LIVE || livenessScope == ObjectScope.ALL))) {
				livingObjects = returnValues.getRecords();
				instances += countInstances(selection, livingObjects);
			}
			if ((returnValues instanceof HeapUsageRecord && (livenessScope == ObjectScope.GCED || livenessScope == ObjectScope.ALL))) {
				gcedObjects = ((HeapUsageRecord)returnValues).getCollectedObjects();
				instances += countInstances(selection, gcedObjects);
			}

			tracker.addSeries(ticker).increment(instances, sessionView.getCurrentTime());
			
			// The chart refresh is deferred through IconLoader.runLater rather than done inline.
			IconLoader.runLater(() -> {
				tracker.refresh();
			});
		}
	}
	
	/**
	 * Selections that are neither class nor package selections count as zero.
	 */
	private int countInstances(Selection selection, Set<ClassRef> objectSet) {
		int instances = 0;
		if (selection instanceof ClassSelection) {
			instances = countExactInstances(selection, objectSet);
		} else if (selection instanceof PackageSelection) {
			instances = countPackageInstances(selection, objectSet);
		}
		return instances;
	}
	
	/**
	 * Returns the count of the first ClassRef whose resolved name equals the selection name,
	 * narrowed to int, or 0 when none matches.
	 */
	private int countExactInstances(Selection selection, Set<ClassRef> classInstances) {
		String className = selection.getName();
		ClassLookup lookup = ((SessionFrame)getSessionFrame()).getSessionView().getClasses();
		for (ClassRef clsRef : classInstances) {
			if (clsRef.toClassName(lookup).equals(className)) {
				return (int)clsRef.getInstanceCount();
			}
		}
		return 0;
	}
	
	private int countPackageInstances(Selection selection, Set<ClassRef> classInstances) {
		// The trailing dot makes "com.a" match "com.a.B" and "com.a.sub.C" but not "com.ab.C", so
		// subpackages are included. The sum is kept in a long and narrowed to int only at the end.
		String packageName = selection.getName() + '.';
		long instances = 0;
		ClassLookup lookup = ((SessionFrame)getSessionFrame()).getSessionView().getClasses();
		for (ClassRef clsRef : classInstances) {
			String className = clsRef.toClassName(lookup);
			if (className.startsWith(packageName)) {
				instances += clsRef.getInstanceCount();
			}
		}
		return (int)instances;
	}

	@Override
	protected void addDetails(List<ActionDescriptor> descriptors) {
		ClassTrackerSettings conf = getTrackerConf();
		ObjectSource selectedObjectSrc = conf.getObjectScope();
		descriptors.add(new ActionDescriptor("Objects", selectedObjectSrc.toString()));

		// Liveness mode only applies to recorded objects, so it is listed only for that source.
		if (selectedObjectSrc == ObjectSource.RECORDED_OBJECTS) {
			descriptors.add(new ActionDescriptor("Liveness mode", conf.getLivenessType().toString()));
		}
		
		super.addDetails(descriptors);
	}
	
	@Override
	protected AbstractTimelinePanel createTimeline() {
		return createTreeModel();
	}

	@Override
	protected DetailPanel createDetailPanel() {
		return new TimelineBookmarks(this);
	}

	@Override
	protected void addComponents(MenuBuilder menuBuilder) {
		super.addComponents(menuBuilder);
		menuBuilder.addAction(recorder, MenuBuilder.RECORD_GROUP);
	}

	@Override
	protected void attachComponents(ButtonList buttonList) {
		super.attachComponents(buttonList);
		buttonList.add(recorder, ButtonList.RECORD_GROUP);
	}

	@Override
	protected String getTitle() {
		return getName();
	}
	
	@Override
	public int getObjectCount() {
		// The reported object count depends on the scope: controller capacity for all objects,
		// session thread count for recorded objects, otherwise 0.
		switch (getTrackerConf().getObjectScope()) {
		case ALL_OBJECTS:
			return ((SessionFrame)getSessionFrame()).getController().getEffectiveCapacity(CountedSetResponse.class);
		case RECORDED_OBJECTS:
			return ((SessionFrame)getSessionFrame()).getSessionThreadCount();
		default:
			return 0;
		}
	}

	@Override
	public boolean isAvailable() {
		return true;
	}
	
	@Override
	public boolean isSupported(String selectionString) {
		// Nothing is supported while the view is neither recording nor showing. Otherwise only the
		// data name that matches the current object scope is accepted.
		if (!recorder.isRecording() && !isShowing()) {
			return false;
		}
		switch (getTrackerConf().getObjectScope()) {
		case ALL_OBJECTS:
			return selectionString.equals("allObjects");
		case RECORDED_OBJECTS:
			return selectionString.equals("heapUsage");
		default:
			return false;
		}
	}

	@Override
	protected void initRecorder() {
		super.initRecorder();
		// initState hands recorder to the RecordButton, so recorder must be set before initState
		// runs.
		recorder = new ClassTrackerAction(this);
	}

	@Override
	protected void initState() {
		super.initState();
		// The counters map is created here, so every method that touches counters relies on
		// initState having run.
		counters = new HashMap<>();
		selectionPanel = new TrackerSelectionPanel(this);
		recordButton = new RecordButton<>(this, recorder, "Press", "to record class tracker data");
	}

	@Override
	protected void layoutComponents() {
		super.layoutComponents();
		// The record notice is registered under RECORD_NOTICE_NAME, the card that
		// setState(RECORD_NOTICE_NAME) shows.
		addCard(recordButton, RECORD_NOTICE_NAME);

		getBodyPanel().add(selectionPanel, BorderLayout.NORTH);
		initLayout();
	}

	@Override
	protected void onInitialized() {
		super.onInitialized();
		((SessionFrame)getSessionFrame()).getController().addTriggerListener((FeatureSupport) this);
	}

	/**
	 * Passing false does nothing; the notice card is only replaced, never brought back, here.
	 */
	public void enableRecording(boolean isEnabled) {
    if (isEnabled) {
      setState("enabled");
      showPanel(getEnabledPanel());
    }
	}
	
	public boolean startRecording() {
		SessionFrame frame = (SessionFrame) getSessionFrame();
		// The status object is built on the first start and reused afterwards.
		if (trackerStatus == null) {
			trackerStatus = new TrackerStatus(frame);
		}
		frame.getController().requestHeapUsageData();
		trackerStatus.refresh(true);
		// Heap data is requested before the status check. A blocked status aborts the start
		// without touching the counters, and false is returned.
		if (trackerStatus.isBlocked()) {
			return false;
		}
		if (trackerStatus.needsClear()) {
			/* reset all counters */
			counters.clear();
		}

		selectionPanel.update();
		if (isShowing()) {
			((SessionFrame) getSessionFrame()).createMenus().update(this);
		}
		return true;
	}

	public void pruneEntries() {
		List<Selection> trackedKeys = getTrackerConf().getSelections();
		// Removal goes through the iterator so the key set can shrink during the loop.
		for (Iterator<Selection> iterator = counters.keySet().iterator(); iterator.hasNext();) {
			Selection oldSelection = iterator.next();
			if (!trackedKeys.contains(oldSelection)) {
				iterator.remove();
			}
		}
		
		// getCounter creates an empty counter if the panel's selection has none, so a counter is
		// always shown after pruning.
		showCounter(getCounter(selectionPanel.getSelection()));
		((TrackerModel)getModel()).rebuild();
	}
	
	private ClassTrackerSettings getTrackerConf() {
		return ((SessionFrame)getSessionFrame()).getSessionConf().getTrackerSettings();
	}

	private ClassTracker getCounter(Selection selection) {
		// Counters are created on first request, initialised, titled with the selection's display
		// name, and then kept in the map.
		ClassTracker tracker = counters.get(selection);
		if (tracker == null) {
			tracker = new ClassTracker(((SessionFrame)getSessionFrame()).getController(), selection.getDisplayName());
			tracker.initialize();
			counters.put(selection, tracker);
		}
		return tracker;
	}

	private void requestCurrentData() {
		ProfilingController controller = ((SessionFrame)getSessionFrame()).getController();
		// Requests go out only to a connected live session, never while a snapshot is open.
		if (controller.isConnected() && !controller.isSnapshotOpen()) {
			switch (getTrackerConf().getObjectScope()) {
			case ALL_OBJECTS:
				controller.requestTotalHeapUsage();
				break;
			case RECORDED_OBJECTS:
				controller.requestHeapUsageData();
				break;
			}
		}
	}

	@Override
	public boolean isNoneRecorded(RecordingInfo.RecordedState state) {
	  // The state argument is not consulted; the answer is true exactly when no counters exist.
	  return counters.size() == 0;
	}
}
