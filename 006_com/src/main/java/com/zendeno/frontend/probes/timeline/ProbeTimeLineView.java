/*
 * Bar-chart panel that shows the recorded events of one probe as time-line rows. The constructor
 * registers it with the session controller for trigger callbacks and TrackedProbeResponse
 * messages, and removeFromContainer drops both registrations. Responses for this probe's key
 * become row updates, with open counters given a value before display. Rows wrap SampleCounter
 * objects in ProbeListItem, and the filter bar, canvas, popup host and actions are all built from
 * this view and read it back through getDetailView.
 */
package com.zendeno.frontend.probes.timeline;

import com.zendeno.agent.probe.Probe3;
import com.zendeno.session.view.ViewBase;
import com.zendeno.session.view.TimelineView;
import com.zendeno.core.comm.event.ResponseEvent;
import com.zendeno.core.comm.event.ResponseListener;
import com.zendeno.core.comm.response.ProbeRecording;
import com.zendeno.core.comm.response.ProfilingData;
import com.zendeno.core.comm.response.TrackedProbeResponse;
import com.zendeno.core.model2.ListItem;
import com.zendeno.core.data.ProbeListItem;
import com.zendeno.core.model2.ProfileData;
import com.zendeno.core.model.CounterSource;
import com.zendeno.core.model.SampleCounter;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.ProfilingSessionController;
import com.zendeno.frontend.viewsettings.AbstractTimeAxisSettings;
import com.zendeno.frontend.viewsettings.ProbeTimeLineSettings;
import com.zendeno.frontend.export.BaseViewPanel;
import com.zendeno.frontend.export.ExportView;
import com.zendeno.frontend.d.b.charts.RefreshingListModel;
import com.zendeno.frontend.d.b.charts.TimelinePanel;
import com.zendeno.frontend.views.ViewKeys;
import com.zendeno.frontend.views.BaseView;
import com.zendeno.frontend.probe.ProbeCard;
import com.zendeno.frontend.ui.FilterPanel;
import com.zendeno.frontend.chart.bars.AbstractPopupHost;
import com.zendeno.frontend.chart.bars.BarPanel;
import com.zendeno.frontend.probe.ProbeDetailView;
import com.zendeno.frontend.probe.SelectableView;
import com.zendeno.frontend.probes.timeline.action.ShowEventsAction;
import com.zendeno.frontend.probes.timeline.action.ShowSelectedAction;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.swing.ListModel;

public class ProbeTimeLineView extends BarPanel implements ResponseListener, SelectableView, ViewKeys
{
	public static final String VIEW_ID = "zendeno.views.probes.timeLine";

	private ProbeDetailView session;
	private ShowEventsAction showEventsAction;
	private ShowSelectedAction showSelectedAction;

	/**
	 * The two registrations here are paired with the removals in removeFromContainer.
	 */
	public ProbeTimeLineView(ProbeDetailView session)
	{
		super((BaseView) session.getConfig());
		this.session = session;
		setPanelName("Probe Time Line");
		ProfilingSessionController sessionControl = ((FrontendFrame) getSession()).getSessionControl();
		sessionControl.addTriggerListener(this);
		sessionControl.addMessageHandler(TrackedProbeResponse.class, this);
	}

	@Override
	public String getPanelTitle()
	{
		return VIEW_ID;
	}

	public ProbeDetailView getDetailView()
	{
		return session;
	}

	/**
	 * Delegation goes to the detail view's session panel.
	 */
	@Override
	protected BaseViewPanel getDelegate()
	{
		return session.getSession();
	}

	public ShowEventsAction getShowEventsAction()
	{
		return showEventsAction;
	}

	public ShowSelectedAction getShowSelectedAction()
	{
		return showSelectedAction;
	}

	@Override
	protected FilterPanel createFilterBar()
	{
		return new ProbeTimeLineModel(this);
	}

	/**
	 * Rows come from the profile data's event list for this probe's key and agent probe.
	 */
	@Override
	protected List getRows(ProfileData profileData)
	{
		return profileData.getProbeData(getProbeId(), getProbeInfo()).getEvents();
	}

	/**
	 * clampTo is called on the passed counter itself before it is wrapped with the probe info.
	 */
	protected ProbeListItem createRow(SampleCounter counter)
	{
		ProbeRecording analysisSettings = ((ProbeCard) getDetailView().getSession()).getSetting();
		// Counters are clamped to the recording's start time (which the probe card carries in the
		// event count), or to 0 when no recording state is known.
		counter.clampTo(analysisSettings != null ? analysisSettings.getEventCount() : 0);
		return new ProbeListItem(counter, getProbeInfo());
	}

	private Probe3 getProbeInfo()
	{
		return getDetailView().getNode().getAgentProbe();
	}

	protected ProbeListItem asRow(Object row)
	{
		return (ProbeListItem) row;
	}

	/**
	 * Both this and getViewMode resolve to the session's probe time line.
	 */
	public TimelineView getTimelineView()
	{
		return ((FrontendFrame) getSession()).getSession2().getProbeTimeLine();
	}

	protected ProbeTypeModel createTypeModel()
	{
		return new ProbeTypeModel(this);
	}

	@Override
	protected AbstractTimeAxisSettings createTimeAxisSettings()
	{
		return new ProbeTimeLineSettings((FrontendFrame) getSession());
	}

	/**
	 * True only for the id "probeTimeLine" while the probe node records events and this panel is
	 * showing; any other id gives false.
	 */
	@Override
	public boolean isViewEnabled(String viewId)
	{
		return viewId.equals("probeTimeLine") && getDetailView().getNode().isRecordingEvents() && isShowing();
	}

	/**
	 * Rather than painting directly, asks the controller for fresh event data for this probe, and
	 * only while the session is running; the data arrives later through onResponse.
	 */
	@Override
	public void repaintView()
	{
		ProfilingSessionController sessionControl = ((FrontendFrame) getSession()).getSessionControl();
		if (sessionControl.isRunning())
			sessionControl.requestProbeEventData(getProbeId());
	}

	/**
	 * Turning the highlight on clears the view and schedules an empty list with the reset flag.
	 * Turning it off fills in a value for every open counter already in the list, and because the
	 * aggregate passed is 0 that value is the current session time.
	 */
	@Override
	public void setHighlighted(boolean active)
	{
		if (active)
		{
			onClear();
			resetList();
		}
		else
		{
			ListModel model = storeSettings();
			for (int i = 0, n = model.getSize(); i < n; i++)
			{
				ProbeListItem row = asRow(model.getElementAt(i));
				applyDefault((SampleCounter) row.getObject(), 0);
			}
		}
	}

	@Override
	public ExportView getFileChooser()
	{
		return this;
	}

	/**
	 * Always reports success and reads nothing from the properties.
	 */
	@Override
	public boolean applyProperties(Properties p)
	{
		return true;
	}

	/**
	 * Only open counters, those with end time 0, are touched. A nonzero aggregateValue is used as
	 * given; 0 means the session view's current time, so at current time 5000 applyDefault(c, 0)
	 * sets the value to 5000.
	 */
	private void applyDefault(SampleCounter counter, int aggregateValue)
	{
		if (counter.getEndTime() == 0)
			counter.setValue(aggregateValue != 0 ? aggregateValue : ((FrontendFrame) getSession()).getSessionView().getCurrentTime());
	}

	/**
	 * The reset flag is true only here; updates coming from responses pass false.
	 */
	private void resetList()
	{
		scheduleUpdate(Collections.EMPTY_LIST, true);
	}

	/**
	 * Clears first, then lets the base remove the panel, then drops both controller registrations
	 * made in the constructor.
	 */
	@Override
	public void removeFromContainer()
	{
		onClear();
		super.removeFromContainer();
		ProfilingSessionController sessionControl = ((FrontendFrame) getSession()).getSessionControl();
		sessionControl.removeTriggerListener(this);
		sessionControl.removeMessageHandler(this);
	}

	/**
	 * Other response types are ignored, and handleUpdate also ignores tracked-probe responses for
	 * a different probe name.
	 */
	@Override
	public void onResponse(ResponseEvent responseEvent)
	{
		ProfilingData profilingData = responseEvent.getResponse();
		if (profilingData instanceof TrackedProbeResponse)
			handleUpdate((TrackedProbeResponse) profilingData);
	}

	/**
	 * Primary entries may be adjusted and are scheduled before the secondary entries, which are
	 * scheduled unchanged.
	 */
	private void handleUpdate(TrackedProbeResponse probeResponse)
	{
		if (!probeResponse.getName().equals(getProbeId()))
			return;
		List<SampleCounter> counters = probeResponse.getPrimaryEntries();
		List<SampleCounter> secondaryEntries = probeResponse.getSecondaryEntries();
		ProbeRecording analysis = ((ProbeCard) getDetailView().getSession()).getSetting();
		// For a stopped recording, open entries are closed before display at the session time the
		// probe card stamped on the last state update.
		if (analysis != null && !analysis.isRecording())
			applyToAll(counters, analysis.getRecordingCount());
		scheduleUpdate(counters, false);
		scheduleUpdate(secondaryEntries, false);
	}

	private void applyToAll(List<SampleCounter> counters, int aggregateValue)
	{
		for (SampleCounter counter : counters)
			applyDefault(counter, aggregateValue);
	}

	private String getProbeId()
	{
		return getDetailView().getNode().getKey();
	}

	/**
	 * The actions are created after the base initialisation; until then both action getters return
	 * null.
	 */
	@Override
	protected void onInit()
	{
		super.onInit();
		showSelectedAction = new ShowSelectedAction(this);
		showEventsAction = new ShowEventsAction(this);
	}

	@Override
	protected void layoutPanel()
	{
		super.layoutPanel();
		getContentPanel().setBackground(Color.WHITE);
	}

	@Override
	protected AbstractPopupHost createPopupMenu2()
	{
		return new ProbeTimeLineToolbar(this);
	}

	/**
	 * Does nothing when no row is selected; otherwise passes the selected counter's id to the
	 * detail view.
	 */
	public void showSelectedProbe()
	{
		Long selectedId = getSelectedId();
		if (selectedId != null)
			getDetailView().showSelected(selectedId);
	}

	/**
	 * Same selection rule as showSelectedProbe, but asks the detail view for the events of that
	 * id.
	 */
	public void showEventsForSelected()
	{
		Long selectedId = getSelectedId();
		if (selectedId != null)
			getDetailView().showEvents(selectedId);
	}

	/**
	 * Returns null when the row list has no selection, otherwise the boxed id of the counter
	 * inside the selected row.
	 */
	private Long getSelectedId()
	{
		Long id = null;
		ProbeListItem probeListItem = (ProbeListItem) getRowList().getSelectedValue();
		if (probeListItem != null)
			id = Long.valueOf(((SampleCounter) probeListItem.getObject()).getId());
		return id;
	}

	/**
	 * Probe card info is added before the base items, so it comes first in the list.
	 */
	@Override
	protected void addHtmlItems(List infoItems)
	{
		((ProbeCard) session.getSession()).addProbeInfo(infoItems);
		super.addHtmlItems(infoItems);
	}

	@Override
	public String getTitle()
	{
		return "ProbeTimeLine";
	}

	protected String getLayoutKey()
	{
		return "nestedView";
	}

	/**
	 * Returns null, meaning nothing to remove, when the probe allows uncapped events or the list
	 * size does not exceed the frame's getProfiledMethodCount value.
	 */
	@Override
	protected Collection getRowsToRemove()
	{
		if (session.getNode().getAgentProbe().isUncappedEvents())
			return null;
		RefreshingListModel listModel = storeSettings();
		int size = listModel.size();
		// above the row limit, the older half of the closed entries is dropped
		if (size > ((FrontendFrame) getSession()).getProfiledMethodCount())
		{
			// Only closed counters, with an end time above 0, are candidates; open ones are never
			// returned.
			List<SampleCounter> counters = new ArrayList<SampleCounter>();
			for (int i = 0; i < size; i++)
			{
				ProbeListItem listItem = asRow(listModel.get(i));
				SampleCounter counter = (SampleCounter) listItem.getObject();
				if (counter.getEndTime() > 0)
					counters.add(counter);
			}
			// After sorting by ascending start time the first half holds the oldest closed
			// counters; with 7 closed counters 7 / 2 = 3 are returned, and with 1 none is.
			Collections.sort(counters, new ProbeTimeComparator(this));
			return counters.subList(0, counters.size() / 2);
		}
		else
			return null;
	}

	@Override
	protected ListItem toRowOf(Object row)
	{
		return asRow(row);
	}

	/**
	 * Casts to SampleCounter, so any other CounterSource throws ClassCastException; the row goes
	 * through createRow and so is clamped.
	 */
	@Override
	protected ListItem toRow(CounterSource counter)
	{
		return createRow((SampleCounter) counter);
	}

	@Override
	public TimelineView getViewMode()
	{
		return getTimelineView();
	}

	/**
	 * The canvas is a ProbeTypeModel built for this view.
	 */
	@Override
	protected TimelinePanel createCanvas()
	{
		return createTypeModel();
	}
}
