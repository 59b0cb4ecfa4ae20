/*
 * The base view that binds one DataFeed to a chart. It registers as the feed's listener and tracks
 * a loading flag. On each data event, it refreshes the chart's label, position and actions on the
 * event thread. CSV export first calls addHeaders, then addRow with rising indexes until addRow
 * returns false. Error banners are kept by key in a map and added above the chart or removed from
 * it.
 */
package com.zendeno.frontend.graph;

import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.gui.SizeConstants;
import com.zendeno.config.export.ExportFormat;
import com.zendeno.config.view.ClassTrackerSettings;
import com.zendeno.core.settings.AllocationSettings;
import com.zendeno.core.events.DataEvent;
import com.zendeno.core.events.DataListener;
import com.zendeno.core.model.SeriesBase;
import com.zendeno.core.model.MetricSeries;
import com.zendeno.core.model.telemetry.DataFeed;
import com.zendeno.core.data.feed.SeriesKey;
import com.zendeno.core.model.telemetry.TrackerType;
import com.zendeno.core.util.collections.primitive.SampleSeries;
import com.zendeno.frontend.aggregation.RecordingView;
import com.zendeno.frontend.view.pane.DataSource;
import com.zendeno.frontend.export.SelectableItem;
import com.zendeno.frontend.view.pane.ViewModel;
import com.zendeno.frontend.FrontendContext;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class TelemetryView<F extends FrontendContext, T extends AbstractGraphView<F>> extends TelemetryViewBase<F, T> implements DataListener
{
	protected DataFeed dataModel;
	/**
	 * Captured from the first model only; setDataModel leaves it unchanged, so getType keeps the
	 * first model's tag.
	 */
	private TrackerType dataFormat;

	/**
	 * Set by startLoading and cleared by the next data event.
	 */
	private boolean loading = false;

	private Map<String, ErrorMessagePanel> namedPanels = new HashMap<>();

	public TelemetryView(DataSource<F> dataSource, DataFeed dataModel, ViewModel<F> viewModel)
	{
		super(dataSource, viewModel);
		this.dataModel = dataModel;
		dataFormat = dataModel.getTrackerType();
		setTitle(dataModel.getName());
		dataModel.addListener(this);
	}

	public DataFeed getDataModel()
	{
		return dataModel;
	}

	public void setDataModel(DataFeed dataModel)
	{
		// The old model loses this listener first, so it no longer drives the view. refresh is
		// called after attaching to the new model, so any change it reports reaches this view.
		this.dataModel.removeListener(this);
		this.dataModel = dataModel;
		dataModel.addListener(this);
		dataModel.refresh();
		updateName();
	}

	public void updateName()
	{
		setName(dataModel.getName());
	}

	@Override
	public String getType()
	{
		return dataFormat.getTag();
	}

	@Override
	protected String getDisplayName()
	{
		return getName() + " telemetry";
	}

	protected void startLoading()
	{
		// Locks the current model while clearing it, and the loading flag stays true until the
		// next onDataChanged.
		synchronized(getCurrentModel())
		{
			getCurrentModel().clear();
			loading = true;
			getChart().clearPosition();
		}
	}

	@Override
	public ClassTrackerSettings getFeed()
	{
		return (ClassTrackerSettings) getSettings();
	}

	@Override
	public void onDataChanged(DataEvent dataEvent)
	{
		// The flag is cleared on the calling thread, while all chart work is posted to the event
		// thread.
		loading = false;
		EditorUiUtils.runOnEventThread(() -> {
			refreshView();
			if (dataEvent.requiresRecalculation()) ((AbstractGraphView)getChart()).recalculate();
		});
	}

	protected void refreshView()
	{
		AbstractGraphView chart = (AbstractGraphView) getChart();
		chart.updateLabel();
		// Integer.MIN_VALUE means there is no last position, so the marker is cleared; otherwise
		// the position is made relative to the chart start.
		if (dataModel.getLastPosition() == Integer.MIN_VALUE)
		{
			chart.clearPosition();
		}
		else
		{
			chart.setPosition(dataModel.getLastPosition() - chart.getStartPosition());
		}
		chart.updateView();

		updateActions();
	}

	@Override
	protected void addHeaders(List<String> headers)
	{
		if (getChart().isIndexed())
			headers.add("Number");
		else
			headers.add("Time [s]");

		for (Iterator<MetricSeries> it = dataModel.getSeriesIterator(); it.hasNext(); )
		{
			MetricSeries mpg = it.next();
			headers.add(mpg.getName());
		}
	}

	@Override
	protected boolean addRow(int rowIndex, List<String> lines)
	{
		// Returning false ends the export. That happens when there are no series or when the row
		// is past the first series' length.
		if (dataModel.getSeriesMap().size() == 0)
		{
			return false;
		}

		LinkedHashMap<SeriesKey, MetricSeries> graphMap = dataModel.getSeriesMap();
		// use the first graph in the map for the timestamps
		MetricSeries firstGraph = graphMap.get(graphMap.keySet().iterator().next());
		SeriesBase.Samples samples = firstGraph.getSamples();

		if (rowIndex >= samples.size())
		{
			return false;
		}

		// first content column is the timestamp of this row
		AbstractGraphView chart = getChart();
		if (chart.isIndexed())
		{
			lines.add(String.valueOf(rowIndex+1));
		}
		else
		{
			// The time is taken relative to the source start, divided by the chart's time divisor,
			// and rounded to three decimals, so 2500 with a divisor of 1000 gives 2.5.
			long time = samples.getTimes().get(rowIndex) - firstGraph.getSource().getStartTime();
			lines.add(String.valueOf((float)(Math.round(1000f * time / ((AbstractGraphView) getChart()).getTimeDivisor())) / 1000f));
		}

		// the other content columns of this row are the values at this point in time
		String thousandsSeparator = String.valueOf(SizeConstants.SEPARATOR);
		for (Iterator<MetricSeries> graphIt = dataModel.getSeriesIterator(); graphIt.hasNext();)
		{
			MetricSeries g = graphIt.next();
			SampleSeries s = g.getSamples().getValues();
			// A series shorter than the first series yields "n/a" for this row.
			if (s.size() > rowIndex)
			{
				// Values use justified formatting, and thousands separators are stripped so that
				// the cells stay numeric.
				lines.add(String.valueOf(((AbstractGraphView) getChart()).formatScaledValue(s.get(rowIndex), true, false, false)).replace(thousandsSeparator, ""));
			}
			else
			{
				lines.add("n/a");
			}
		}
		return true;
	}

	@Override
	protected boolean isExportable(ExportFormat format)
	{
		// CSV export is always allowed, whatever the superclass allows.
		return super.isExportable(format) || format == ExportFormat.CSV;
	}

	@Override
	protected void addDetailEntries(List<SelectableItem> list)
	{
		super.addDetailEntries(list);

		AllocationSettings settings = dataModel.getAllocationSettings();
		// The recording rate is listed only for recorded data that has allocation settings.
		if (dataModel.getTrackerType().isRecordedData() && settings != null)
		{
			RecordingView.addRecordingRate(settings, list);
		}
	}

	@Override
	public String getSettingsKey()
	{
		return "dataFeedTelemetry";
	}

	@Override
	protected boolean allowsZoom()
	{
		return false;
	}

	@Override
	public boolean isLoading() {
		return loading;
	}

	public DataFeed getCurrentModel()
	{
		return getDataModel();
	}

	public void onReset()
	{
	}

	public void clearPanels()
	{
		// Removes every registered banner from the chart and forgets them all.
		for (ErrorMessagePanel errorMessagePanel : namedPanels.values())
		{
			getChart().remove(errorMessagePanel);
		}
		namedPanels.clear();
	}

	public void setPanel(String key, ErrorMessagePanel panel)
	{
		// Any banner under this map key is removed first, so passing null only removes. The new
		// banner is skipped when another stored banner has the same panel key, and this map key is
		// then left empty.
		ErrorMessagePanel existing = namedPanels.remove(key);
		if (existing != null)
		{
			getChart().remove(existing);
		}

		if (panel != null && !hasPanel(panel.getKey()))
		{
			// Placed at the top of the chart with a gap of 8 below it.
			getChart().add(panel, "north, gapbottom 8");
			namedPanels.put(key, panel);
		}
	}

	private boolean hasPanel(String key)
	{
		if (key == null)
		{
			return false;
		}

		for (ErrorMessagePanel errorMessagePanel : namedPanels.values())
		{
			if (key.equals(errorMessagePanel.getKey()))
			{
				return true;
			}
		}

		return false;
	}
}
