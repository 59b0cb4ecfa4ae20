/*
 * Shows a histogram of one column of the events held by an EventsOwner, sharing the owner's data
 * model. Data is fetched from the owner on demand and pushed into the histogram panel. Whether the
 * view is supported, and its filter flag, are kept in HistogramSettings under the probe's id. With
 * no recorded events a placeholder message is shown.
 */
package com.zendeno.frontend.probeview2;

import com.welneria.framework.gui.LinkAction;
import com.zendeno.config.views.HistogramSettings;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.ui.base.SessionContext;
import com.zendeno.frontend.export.ViewModel;
import com.zendeno.frontend.views.common.charts.HistogramData;
import com.zendeno.frontend.views.context.ViewContext;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.columns.BaseColumn;
import com.zendeno.frontend.views.probeview.events.source.HistogramDataSource;

import java.util.List;

import javax.swing.Icon;

/**
 * Histogram view for one column of the recorded events.
 */
public class HistogramView extends com.zendeno.frontend.views.common.charts.HistogramView

{
	private EventsOwner owner;
	private BaseColumn histogram;

	public HistogramView(final EventsOwner owner, final BaseColumn histogram)

	{
		// The histogram reads the owner's data model rather than keeping its own.
		super(owner.getDataModel());
		this.owner = owner;
		this.histogram = histogram;
		// Replaces the empty view with the no-events message while the owner has no events.
		setEmptyProvider(new EmptyPlaceholder());
		setTitle(ProbeMessages.getString("event.histogram.view") + " " + histogram.getName());
	}

	public EventsOwner getOwner()
	{
		return owner;
	}

	public BaseColumn getHistogram()
	{
		return histogram;
	}

	@Override
	protected HistogramSettings getViewSettings()

	{
		return getViewPreferences().getHistogramSettings();
	}

	@Override
	protected String getTitleText()
	{
		return getViewPreferences().getHistogramSettings().getId();
	}

	@Override
	protected boolean isSettingsKey(final String key)

	{
		return super.isSettingsKey(key) || key.equals(getViewPreferences().getTimeLineSettings().getId());
	}

	public String getHistogramKey()

	{
		// The key holds only the probe id, so histograms for different columns of one probe share
		// one enabled flag.
		return owner.getContainer().getProbe().getId();
	}

	public void showHistogramData()
	{
		// Null data leaves the panel as it was; the cast relies on createPanel returning a
		// HistogramPanel.
		final HistogramData data = getOwner().getHistogramData(histogram);
		if (data != null)
		{
			((HistogramPanel)getPanel()).setData(data);
			updateView();
		}
	}

	@Override
	public void onOpen()
	{
		super.onOpen();
		reload();
	}

	@Override
	protected void addItems(final List items)

	{
		super.addItems(items);
		// Items are also handed to the owner along with a new data source for this column, created
		// on each call.
		owner.addItems(items, createDataSource());
	}

	@Override
	protected String getTitle()
	{
		return histogram.getDisplayName();
	}

	private class EmptyPlaceholder extends ViewModel<FrontendSession>

	{
		@Override
		public boolean isSatisfied(final SessionContext<FrontendSession> context)

		{
			// Satisfied once the owner holds any event; otherwise the message below is shown with
			// no icon or link.
			return !owner.getEvents().isEmpty();
		}

		@Override
		public String getMessage(final FrontendSession session, final ViewContext view)

		{
			return ProbeMessages.getString("no.events.recorded.label");
		}

		@Override
		public Icon getIcon(final FrontendSession session)

		{
			return null;
		}

		@Override
		public LinkAction getLink(final FrontendSession session)

		{
			return null;
		}

		@Override
		public ViewModel<FrontendSession> resolve()
		{
			return this;
		}
	}

	@Override
	protected HistogramPanel createPanel()
	{
		return new HistogramPanel(this);
	}

	@Override
	protected boolean isSupported()

	{
		final HistogramSettings params = getViewSettings();
		// Missing settings make the view unsupported; otherwise the per-probe flag decides.
		return params != null ?
				params
						.isEnabled(getHistogramKey())
				: false;
	}

	@Override
	protected void setFilterEnabled(final boolean enabled)

	{
		// Writes the same per-probe flag that isSupported reads; assumes the settings are not
		// null.
		getViewSettings().setEnabled(enabled, getHistogramKey());
	}

	public HistogramDataSource createDataSource()

	{
		// The source is bound to this view's column; the second argument is passed as null.
		return new HistogramDataSource(histogram, null);
	}
}
