/*
 * Events view for connection leaks, reading its recording and stop state from index 0 of the
 * probe's flag arrays. Besides the base data request it asks for the probe's special data and
 * listens for SpecialDataPacket replies. Each reply replaces the event list under the model lock,
 * then rows are rebuilt on the Swing event thread. A no-leaks panel is added as an extra tab and
 * serves as the default while the list is empty.
 */
package com.zendeno.frontend.probeview2;

import com.zendeno.agent.probe.data.SpecialData;
import com.zendeno.core.comm.Command;
import com.zendeno.core.comm.data.ProbeMetadata;
import com.zendeno.core.comm.data.ProbeStatus;
import com.zendeno.core.comm.data.SpecialDataPacket;
import com.zendeno.core.comm.events.CommunicationEvent;
import com.zendeno.core.comm.requests.ProbeRequest;
import com.zendeno.core.view.ViewState;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.views.common.actions.RecordActions;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.probeview.ProbeViewContainer;
import com.zendeno.frontend.views.probeview.events.actions.LeaksActions;

import java.util.List;

import javax.swing.SwingUtilities;

/**
 * View for connection leaks.
 */
public class LeaksView extends AbstractEventsView

{
	/**
	 * Tab key for the LeaksPanel added in buildLayout and returned by getDefaultTab.
	 */
	private static final String NO_LEAKS = "noLeaks";

	public LeaksView(final ProbeViewContainer container)
	{
		super(container, ProbeMessages.getString("connection.leaks.view.title"));
	}

	@Override
	protected RecordActions createActions()
	{
		return new LeaksActions(this);
	}

	@Override
	protected boolean isRecording(final ProbeStatus.State probeState)

	{
		// Leaks use slot 0 of the recording flags, the same slot setRecordingEnabled passes as 0.
		return probeState.getRecordingFlags()[0];
	}

	@Override
	protected boolean isStopEnabled(final ProbeStatus.State probeState)

	{
		return probeState.getStopFlags()[0];
	}

	@Override
	protected void setRecordingEnabled(final boolean enabled)

	{
		getContainer().getRecordingControl().setRecording(enabled, 0);
	}

	@Override
	protected String getPressRecordLabel()

	{
		// "*" fills the message's one placeholder.
		return ProbeMessages.getString("press.record.leaks.label", new Object[]{"*"});
	}

	@Override
	protected void buildLayout()
	{
		super.buildLayout();
		addView(new LeaksPanel(), NO_LEAKS);
	}

	@Override
	protected void registerListeners()

	{
		super.registerListeners();
		((FrontendSession)getSession()).getConnection().addListener(SpecialDataPacket.class, this);
	}

	@Override
	protected void refreshData()

	{
		super.refreshData();
		((FrontendSession)getSession()).getConnection().getExecutor().execute(Command.GET_PROBE_SPECIAL_DATA, new ProbeRequest(getProbeTitle()));
	}

	@Override
	protected String getDefaultTab()
	{
		// without events the no-leaks panel is shown unless the split pane is active
		if (getEvents().isEmpty() && !getSelectedTab().equals("splitPaneEnabled"))
			return NO_LEAKS;
		return super.getDefaultTab();
	}

	@Override
	public void showTab(final String key)
	{
		super.showTab(key);
	}

	@Override
	public void handleEvent(final CommunicationEvent e)

	{
		// Only SpecialDataPacket is handled here; other packets are ignored.
		if (e.getData() instanceof SpecialDataPacket)
		{
			final SpecialDataPacket data = (SpecialDataPacket)e.getData();
			updateFromProbeData(data);
		}
	}

	private void updateFromProbeData(final SpecialDataPacket data)
	{
		// The cast requires the packet's payload to be SpecialData.
		final List newEvents = ((SpecialData)data.getSpecialData()).getEvents();
		// Same lock the base class holds while rebuilding rows, so rows are never built from a
		// half-replaced list.
		synchronized (((LeaksTableModel)getTableHolder().getModel()).getLock())
		{
			getDataModel().update(data.getModelData());
			getEvents().clear();
			getEvents().addAll(newEvents);
		}
		// The list is replaced even before initialization, but the UI is refreshed only
		// afterwards, on the Swing event thread.
		if (isInitialized())
		{
			SwingUtilities.invokeLater(() -> {
                refreshEvents();
                // The tab is switched only when events arrived; an empty reply rebuilds rows but
                // leaves the current tab.
                if (!newEvents.isEmpty())
                    showTab(getDefaultTab());
            });
		}
	}

	@Override
	protected LeaksViewModel newViewModel()
	{
		return new LeaksViewModel(this);
	}

	@Override
	protected LeaksTableModel newTableView()
	{
		return new LeaksTableModel(this, getProbeState());
	}

	@Override
	public void applyView(final ViewState view)

	{
	}

	@Override
	protected boolean isEntryVisible(final ProbeMetadata.Entry entry)

	{
		// Hidden entries make their descriptors unselectable through isSelectableEvent.
		return !entry.isHidden();
	}
}
