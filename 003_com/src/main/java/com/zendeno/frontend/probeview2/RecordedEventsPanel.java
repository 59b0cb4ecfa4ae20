/*
 * Time line view over an EventsOwner's data model, using the event time line settings from the
 * global preferences. Items added to the time line are also passed to the owner under ALL_EVENTS,
 * and refreshSelection copies the owner's selected events into the panel.
 */
package com.zendeno.frontend.probeview2;

import com.zendeno.config.ConfigManager;
import com.zendeno.config.views.TimeLineSettings;

import java.util.List;

/**
 * Time line view for the events of an {@link EventsOwner}.
 */
public class RecordedEventsPanel extends com.zendeno.frontend.viewers.analysis.events.TimeLineView

{
	private final EventsOwner owner;

	public RecordedEventsPanel(final EventsOwner owner)

	{
		super(owner.getDataModel());
		this.owner = owner;
		initView();
	}

	public EventsOwner getOwner()
	{
		return owner;
	}

	@Override
	protected TimeLineSettings getViewSettings()
	{
		return ConfigManager.getInstance().getPreferences().getEventTimeLineSettings();
	}

	@Override
	protected PanelModel createPanelModel()
	{
		return new PanelModel(this);
	}

	@Override
	public void onShown()

	{
	}

	@Override
	public void addItems(final List items)

	{
		super.addItems(items);
		owner.addItems(items, EventDataSource.ALL_EVENTS);
	}

	public void refreshSelection()
	{
		((PanelModel)getPanel()).setSelection(owner.getSelectedEvents());
	}

	@Override
	protected boolean isSettingsKey(final String key)

	{
		return super.isSettingsKey(key) || key.equals(getViewPreferences().getTimeLineSettings().getId());
	}
}
