/*
 * Charts instance counts over time for user-selected classes and packages. The rules come from the
 * session's class tracker settings, and each rule gets a Counter that is created lazily and kept
 * in trackedCounts. While the record toggle is on, incoming all-objects or recorded-objects
 * events, whichever matches the configured object scope, are matched against every rule, and the
 * counts are recorded against elapsed session time. Counters are saved to and restored from
 * SessionData in the order of the selection list. They are cleared on deactivation, on a reset
 * chosen when recording starts, or on a confirmed scope or liveness change.
 */
package com.zendeno.frontend.classtracker;

import com.welneria.framework.gui.DialogOption;
import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.gui.toolbar.LayoutLevels;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.cli.OptionHelp;
import com.zendeno.config.ClassTrackerSettings;
import com.zendeno.config.ClassTrackerSettings.ClassSelection;
import com.zendeno.config.ClassTrackerSettings.PackageSelection;
import com.zendeno.config.ClassTrackerSettings.SelectionRule;
import com.zendeno.config.ConfigManager;
import com.zendeno.config.export.ExportSettings;
import com.zendeno.config.settings.OverviewSettings;
import com.zendeno.settings.option.ObjectSource;
import com.zendeno.core.comm.data.AllObjectsEvent;
import com.zendeno.core.comm.data.ClassInstancesResponse;
import com.zendeno.core.comm.data.ClientState.Capabilities;
import com.zendeno.core.comm.data.CommandResponse;
import com.zendeno.core.comm.data.RecordedObjectsEvent;
import com.zendeno.core.comm.listener.DataEvent;
import com.zendeno.core.comm.listener.DataListener;
import com.zendeno.core.request.LivenessType;
import com.zendeno.core.comm.request.TypeSelection;
import com.zendeno.core.heap.ClassInstanceInfo;
import com.zendeno.core.model.SessionData;
import com.zendeno.core.model.telemetry.Counter;
import com.zendeno.core.model.telemetry.CounterSource;
import com.zendeno.core.model.telemetry.TrackerType;
import com.zendeno.core.util.naming.classes.HotspotMap;
import com.zendeno.frontend.ActionHost;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.SessionPanel;
import com.zendeno.frontend.components.views.DetailEntry;
import com.zendeno.frontend.components.views.hints.ToggleHint;
import com.zendeno.frontend.components.views.telemetry.ChartExporter;
import com.zendeno.frontend.components.views.telemetry.TelemetryModel;
import com.zendeno.frontend.components.views.telemetry.TelemetryView;
import com.zendeno.frontend.dialogs.detail.DetailViewBase;
import com.zendeno.frontend.dialogs.detail.FilterModel;
import com.zendeno.frontend.dialogs.detail.SessionFilterModel;
import com.zendeno.frontend.views.MonitorPageListener;
import com.zendeno.frontend.views.ViewContext;
import com.zendeno.frontend.views.ViewKeys;
import com.zendeno.frontend.views.ViewOptions;
import com.zendeno.frontend.views.export.ViewChartExporter;
import com.zendeno.frontend.views.memory.controls.RecordToggle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.swing.SwingUtilities;

public class ClassTrackerView extends TelemetryView implements DataListener, MonitorPageListener, ViewKeys
{
	private static final ViewOptions defaultOptions = new ViewOptions();
	private static final String recordNoticeKey = "recordNotice";

	public static final String CLASS_KEY = "class";

	private ClassSelectionPanel classList;
	private ToggleHint recordButton;
	private RecordToggle recordToggle;
	private RecordingOptionsDialog trackerPanel;

	/**
	 * Holds one counter per selection rule and is filled on demand by counterFor; pruneSelection
	 * drops keys whose rule left the settings. An empty map means nothing is tracked, which shows
	 * the record notice page and makes isIdle true.
	 */
	private Map<SelectionRule, Counter> trackedCounts;

	public ClassTrackerView(ViewContext session)
	{
		// Listens for both event types, because the object scope can change at runtime;
		// profilingDataAvailable later ignores the type that does not match the scope.
		super(session, TrackerType.CLASS_TRACKER.createDescriptor(session.getSessionContext().getActionHost()), defaultOptions);

		FrontendContext c = (FrontendContext) getContext();
		c.getActionHost().addDataListener(
			RecordedObjectsEvent.class, this);
		c.getActionHost().addDataListener(
			AllObjectsEvent.class, this);
	}

	public void writeState(SessionData state)
	{
		// Saves only after something was recorded. The list follows the selection order and
		// creates empty counters for rules never counted, so readState can pair them by index.
		if (recordToggle.hasRecorded())
		{
			List<SelectionRule> as = getTrackerConf().getSelections();
			List<Counter> rs = new ArrayList<>(as.size());
			for (SelectionRule r : as)
			{
				rs.add(counterFor(r));
			}
			state.setRecords(rs);
		}
	}

	public void readState(SessionData state)
	{
		// Restores counters by position against the current selection list. The stored list must
		// have at least as many entries as there are rules, or ts.get throws
		// IndexOutOfBoundsException.
		trackedCounts.clear();

		List<Counter> ts = (List<Counter>) state.getRecords();
		if (ts == null)
		{
			return;
		}

		// Restored data leaves the record notice page.
		showPage("enabled");

		ClassTrackerSettings c = getTrackerConf();
		List<SelectionRule> as = c.getSelections();
		for (int i = 0; i < as.size(); i++)
		{
			trackedCounts.put(as.get(i), ts.get(i));
		}
	}

	@Override
	protected void addOptions(List options)
	{
		super.addOptions(options);
		options.add(
			new OptionHelp(
				CLASS_KEY,
				"The tracked class. If missing, the first tracked class is exported."));
	}

	@Override
	public boolean applyProperties(Properties p, ExportSettings settings)
	{
		if (!super.applyProperties(p, settings))
		{
			return false;
		}

		String v = p.getProperty(CLASS_KEY, null);
		if (v != null)
		{
			// A class named in the export properties must match an entry in the selection panel;
			// otherwise applying the properties fails with false.
			if (!classList.selectClass(v))
			{
				return false;
			}
		}

		pruneSelection();
		return true;
	}

	public void addSelection(TypeSelection as, ObjectSource scope, LivenessType liveness)
	{
		ClassTrackerSettings c = getTrackerConf();
		// A reset is considered only once data exists. A changed object scope is checked first,
		// and liveness is compared only when the scope matched and a liveness was given. Declining
		// a confirmation abandons the whole addition, before any setting is changed.
		if (recordToggle.hasRecorded())
		{
			boolean reset = false;
			if (scope != c.getObjectScope())
			{
				reset = true;
				if (confirmReset("object type") == false)
				{
					return;
				}
			}

			if (reset == false && liveness != null)
			{
				if (liveness != c.getLivenessType())
				{
					reset = true;
					if (confirmReset("liveness type") == false)
					{
						return;
					}
				}
			}

			if (reset)
			{
				// everything is recorded anew
				trackedCounts.clear();
			}
		}

		c.setObjectScope(scope);
		// A null liveness keeps the previously configured liveness type.
		if (liveness != null)
		{
			c.setLivenessType(liveness);
		}

		SessionPanel sp = ((FrontendContext) getContext()).getSessionPanel();
		// The session panel serves as the naming source for the class name.
		SelectionRule selectionRule = ClassChooser.createSelection(as, sp);

		List<SelectionRule> rules = c.getSelections();
		// For a rule that already exists, the list is refreshed only if nothing has been recorded
		// yet; either way the rule is selected below.
		if (rules.contains(selectionRule))
		{
			if (!recordToggle.hasRecorded())
			{
				this.classList.refresh();
			}
		}
		else
		{
			rules.add(selectionRule);
			this.classList.refresh();
		}

		classList.select(
			selectionRule);
		// The changed settings, including the added rule, are persisted.
		ConfigManager.getInstance().saveAsync();

		// Adding a selection also starts recording if it is off, so the next matching data event
		// produces the first sample.
		if (!recordToggle.isRecording())
		{
			recordToggle.setRecordingState(true);
			setRecording(true);
		}
		updateView();
	}

	private boolean confirmReset(String property)
	{
		return Dialogs.showConfirm(
			this,
			"Confirm reset",
			"A different " +
				property +
				" is currently being recorded.\n\nIf you add your selection to the class tracker, all data in the class tracker will be cleared.\n\nDo you want to proceed?",
			DialogOption.PROCEED,
			DialogOption.CANCEL,
			3).isConfirmed();
	}

	protected ClassTrackerModel createCounterModel()
	{
		return new ClassTrackerModel(this);
	}

	@Override
	protected FilterModel createFilterModel()
	{
		return new SessionFilterModel((FrontendContext) getContext());
	}

	@Override
	public void onActivate()
	{
		super.onActivate();
		prepareView();
		recordToggle.updateState();
		// With no counters there is nothing to chart, so the page that prompts the user to press
		// record is shown instead.
		if (trackedCounts.isEmpty())
		{
			showPage(recordNoticeKey);
		}
		else
		{
			this.classList.refresh();
		}
		// The record toggle stays disabled for read-only sessions.
		recordToggle.setEnabled(!((FrontendContext) getContext()).getActionHost().isReadOnly());
	}

	@Override
	public OverviewSettings getDataSource()
	{
		return getTelemetrySettings().getOverviewSettings();
	}

	@Override
	public void onDeactivate()
	{
		super.onDeactivate();
		recordToggle.setEnabled(false);
		recordToggle.setRecordingState(false);
		// Leaving the view stops recording and discards all counters.
		trackedCounts.clear();
	}

	@Override
	public void onVisible()
	{
		super.onVisible();
		// From the notice page no detail is shown; otherwise a fresh snapshot is requested so the
		// chart updates when it becomes visible.
		if (getCurrentPage().equals(recordNoticeKey))
		{
			showDetail((DetailViewBase) null);
		}
		else
		{
			triggerSnapshot();
		}
	}

	@Override
	public void profilingDataAvailable(DataEvent event)
	{
		// Events are ignored entirely unless recording is on.
		if (!recordToggle.isRecording())
		{
			return;
		}

		CommandResponse data = event.getResponse();
		// Only the event type matching the configured scope is counted. A non-matching event still
		// triggers the refresh below while the view is showing.
		switch (getTrackerConf().getObjectScope())
		{
			case ALL_OBJECTS:
				if (data instanceof AllObjectsEvent)
				{
					countObject((ClassInstancesResponse) data);
				}
				break;
			case RECORDED_OBJECTS:
				if (data instanceof RecordedObjectsEvent)
				{
					countObject((ClassInstancesResponse) data);
				}
				break;
		}

		if (isShowing())
		{
			// The refresh is posted to the Swing event thread, because this listener may be called
			// on another thread.
			SwingUtilities.invokeLater(() -> ((FrontendContext) getContext()).getRefresher().refresh(ClassTrackerView.this));
		}
	}

	private void countObject(ClassInstancesResponse aObj)
	{
		LivenessType lt = getTrackerConf().getLivenessType();
		List<SelectionRule> aRules = getTrackerConf().getSelections();
		for (SelectionRule r : aRules)
		{
			// Each rule gets one sample per event. Example: with liveness ALL, a recorded-objects
			// event with 5 live and 2 collected matching instances records 7; with GCED it records
			// 2; with LIVE it records 5. An all-objects event counts only getInstances, whatever
			// the liveness.
			Counter counter = counterFor(r);
			int cnt = 0;
			SessionPanel sp = ((FrontendContext) getContext()).getSessionPanel();
			if (aObj instanceof AllObjectsEvent ||
				(aObj instanceof RecordedObjectsEvent &&
					(lt == LivenessType.LIVE || lt == LivenessType.ALL)))
			{
				cnt += countInstances(r, aObj.getInstances());
			}
			if (aObj instanceof RecordedObjectsEvent &&
				(lt == LivenessType.GCED || lt == LivenessType.ALL))
			{
				cnt += countInstances(r, ((RecordedObjectsEvent) aObj).getCollectedInstances());
			}
			// The sample is stamped with the session's elapsed time, and the update notification
			// is deferred to the UI thread.
			counter.getRecorder((CounterSource) counter).record(cnt, sp.getElapsedTime());
			EditorUiUtils.runLater(counter::fireUpdate);
		}
	}

	private int countInstances(SelectionRule selectionRule, Set<ClassInstanceInfo> classInstanceInfos)
	{
		int nInstances = 0;
		// Rules that are neither class nor package selections count as 0.
		if (selectionRule instanceof ClassSelection)
		{
			nInstances = countExactClass(selectionRule, classInstanceInfos);
		}
		else if (selectionRule instanceof PackageSelection)
		{
			nInstances = countPackage(selectionRule, classInstanceInfos);
		}

		return nInstances;
	}

	private int countExactClass(SelectionRule sr, Set<ClassInstanceInfo> classInstanceInfos)
	{
		String wantedLabel = sr.getSelectionName();
		HotspotMap hm = ((FrontendContext) getContext()).getSessionPanel().getHotspotMap();

		for (ClassInstanceInfo info : classInstanceInfos)
		{
			// Returns at the first entry whose resolved name equals the rule's name exactly,
			// narrowing the long count to int.
			if (info.getClassName(hm).equals(wantedLabel))
			{
				return (int) info.getInstanceCount();
			}
		}
		return 0;
	}

	private int countPackage(SelectionRule sr, Set<ClassInstanceInfo> classInstanceInfos)
	{
		// The trailing dot makes package com.a match com.a.B and com.a.sub.C but not com.ab.C.
		// Counts are summed in a long and narrowed to int at the end.
		String pkgPrefix = sr.getSelectionName() + ".";

		long nInstances = 0;
		HotspotMap hm = ((FrontendContext) getContext()).getSessionPanel().getHotspotMap();

		for (ClassInstanceInfo info : classInstanceInfos)
		{
			String classLabel = info.getClassName(hm);
			if (classLabel.startsWith(pkgPrefix))
			{
				nInstances += info.getInstanceCount();
			}
		}

		return (int) nInstances;
	}

	@Override
	protected void addDetails(List details)
	{
		ClassTrackerSettings cs = getTrackerConf();
		ObjectSource scope = cs.getObjectScope();
		details.add(
			new DetailEntry("Objects", scope.toString()));
		// Liveness applies only to recorded objects, so it is listed only for that scope.
		if (scope == ObjectSource.RECORDED_OBJECTS)
		{
			LivenessType lt = cs.getLivenessType();
			details.add(
				new DetailEntry("Liveness mode", lt.toString()));
		}

		super.addDetails(details);
	}

	@Override
	protected ChartExporter createChartExporter()
	{
		return new ViewChartExporter(this);
	}

	@Override
	protected void addComponents(MenuBuilder control)
	{
		super.addComponents(control);
		control.add(
			recordToggle,
			MenuBuilder.TOGGLES);
	}

	@Override
	protected void layoutComponents(LayoutLevels layout)
	{
		super.layoutComponents(layout);

		layout.addComponent(
			recordToggle,
			LayoutLevels.TOGGLES);
	}

	@Override
	protected String getTitle()
	{
		return getName();
	}

	@Override
	public int getItemCount()
	{
		// The item count comes from a different source per scope: the request count of all-objects
		// events, or the recorded object count. Any other scope gives 0.
		switch (getTrackerConf().getObjectScope())
		{
			case ALL_OBJECTS:
				return ((FrontendContext) getContext()).getActionHost().getRequestCount(new Class[] { AllObjectsEvent.class });
			case RECORDED_OBJECTS:
				return ((FrontendContext) getContext()).getRecordedObjectCount();
		}
		return 0;
	}

	@Override
	public boolean accepts(String oid)
	{
		// Data is accepted while recording or while the view is visible, and only from the source
		// id that matches the current scope.
		if (recordToggle.isRecording() == false && !isShowing())
		{
			return false;
		}

		switch (getTrackerConf().getObjectScope())
		{
			case ALL_OBJECTS:
				return oid.equals("allObjects");
			case RECORDED_OBJECTS:
				return oid.equals("heapUsage");
		}
		return false;
	}

	@Override
	protected void createRecordToggle()
	{
		super.createRecordToggle();
		// initFields hands recordToggle to the ToggleHint, so the toggle must already exist by
		// then.
		recordToggle =
				new RecordToggle(this);
	}

	@Override
	protected void initFields()
	{
		super.initFields();
		trackedCounts = new HashMap<>();
		classList = new ClassSelectionPanel(this);

		recordButton = new ToggleHint<>(this, recordToggle, "Press", "to record class tracker data");
	}

	@Override
	protected void buildLayout()
	{
		super.buildLayout();

		// The record notice is a separate page that showPage switches to when there are no
		// counters.
		addPage(recordButton, recordNoticeKey);

		getContentPanel().add(classList, "North");

		finishLayout();
	}

	@Override
	protected void registerListeners()
	{
		super.registerListeners();

		((FrontendContext) getContext()).getActionHost().addViewListener((ViewKeys) this);
	}

	@Override
	public boolean isDataView()
	{
		return true;
	}

	public void setRecording(boolean recording)
	{
		// Passing false changes nothing here; only turning recording on switches pages.
		if (recording)
		{
			showPage("enabled");
			showDetail(getCurrentDetail());
		}
	}

	public boolean startRecording()
	{
		FrontendContext uiContext = (FrontendContext) getContext();

		if (trackerPanel == null)
		{
			trackerPanel =
					new RecordingOptionsDialog(uiContext);
		}
		ActionHost cc = uiContext.getActionHost();
		// Recorded objects are requested before the options dialog opens, and this happens even if
		// the dialog is then canceled.
		cc.requestRecordedObjects();

		trackerPanel.showDialog(true);
		if (trackerPanel.isCanceled())
		{
			return false;
		}

		// reset only after options are known
		if (trackerPanel.isResetSelected())
		{
			trackedCounts.clear();
		}
		classList.refresh();

		if (isShowing())
		{
			((FrontendContext) getContext()).getRefresher().refresh(this);
		}

		return true;
	}

	public void pruneSelection()
	{
		List<SelectionRule> rules = getTrackerConf().getSelections();
		// remove stale items
		Iterator<SelectionRule> it = trackedCounts.keySet().iterator();
		while (it.hasNext())
		{
			SelectionRule rule = it.next();
			if (!rules.contains(rule))
			{
				it.remove();
			}
		}

		// Shows the counter of the selected rule; counterFor creates an empty one if that rule has
		// none yet.
		showDetail(counterFor(classList.getSelectedRule()));
		((ClassTrackerModel) getModel()).fireSelectionChanged();
	}

	protected ClassTrackerSettings getTrackerConf()
	{
		return ((FrontendContext) getContext()).getSessionConf().getClassTrackerSettings();
	}

	private Counter counterFor(SelectionRule r)
	{
		// Counters are created on first request, labelled with the rule's display label, and
		// stored, so every later call for an equal rule returns the same counter.
		Counter counter = trackedCounts.get(r);
		if (counter == null)
		{
			counter = new Counter(
				((FrontendContext) getContext()).getActionHost(),
				r.getDisplayLabel());
			counter.initialize();
			trackedCounts.put(
				r,
				counter);
		}
		return counter;
	}

	private void triggerSnapshot()
	{
		ActionHost cc = ((FrontendContext) getContext()).getActionHost();
		// No snapshot is requested when profiling is off or the session is read-only.
		if (cc.isProfiling() == false || cc.isReadOnly())
		{
			return;
		}

		switch (getTrackerConf().getObjectScope())
		{
			case ALL_OBJECTS:
				cc.requestAllObjects();
				break;
			case RECORDED_OBJECTS:
				cc.requestRecordedObjects();
				break;
		}
	}

	@Override
	public boolean isIdle(Capabilities capabilities)
	{
		// The view counts as idle exactly when no counters exist.
		return trackedCounts.size() == 0;
	}

	@Override
	protected TelemetryModel createModel()
	{
		return createCounterModel();
	}
}
