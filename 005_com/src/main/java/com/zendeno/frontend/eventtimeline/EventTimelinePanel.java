/*
 * Draws the event timeline chart and turns a dragged bin interval into a start-time filter on the
 * events view. Results arrive through showResult, which replaces the data set and writes the match
 * and miss counts below the chart. Bin indices map to time values through getBinCenter. Disabling
 * the chart installs a timeline filter with no range on the events view.
 */
package com.zendeno.frontend.eventtimeline;

import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.core.base.AgentConnection;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.chart.ChartSettingsHolder;
import com.zendeno.frontend.chart.HistogramController;
import com.zendeno.frontend.chart.PopupChartPanel;
import com.zendeno.frontend.filter.LongRange;
import com.zendeno.frontend.views.RecordingPanel;
import com.zendeno.frontend.views.TimelineModel;
import com.zendeno.frontend.eventcalc.EventsView;

import java.awt.BorderLayout;

import javax.swing.Box;
import javax.swing.JPanel;

public class EventTimelinePanel extends RecordingPanel {

	private StyledLabel timelineLabel;

	public EventTimelinePanel(EventTimelineView owner) {
		super(owner);
		initialize();
	}

	public EventTimelineView getOwner() {
		// Goes through super.getModel because this class's getModel delegates to getOwner, so
		// calling the override would recurse.
		return (EventTimelineView) super.getModel();
	}

	@Override
	protected int getMinSize() {
		if (getOwner() == null) {
			return 0;
		}

		AgentConnection connection = getContext().getConnection();
		long startTime = connection.getStartTime();
		// Divides the recording span by 10_000, the same unit getBinCenter uses, then adds a
		// margin of three quarters of a bin width scaled to the view. For example, a span of
		// 50_000_000 gives 5000; with view width 1000 and bin width 4 the margin is 5000 / 1000 *
		// 4 * 0.75 = 15, so the result is 5015.
		int durationMs = (int) ((connection.getEndTime() - startTime) / 10_000);

		return durationMs + (int) (1.0 * durationMs / getViewWidth() * getBinWidth() * 0.75);
	}

	@Override
	protected String getValueLabel() {
		return FrontendMessages.getMessage("events.column");
	}

	@Override
	protected void refreshChart() {
		// getContent is called only for its side effect before the base refresh, and its return
		// value is discarded.
		getContent();
		super.refreshChart();
	}

	@Override
	public void addInterval(int bin1, int bin2) {
		super.addInterval(bin1, bin2);
		// Taking min and max lets a drag in either direction yield the same ordered pair.
		long count1 = getBinCenter(Math.min(bin1, bin2));
		long count2 = getBinCenter(Math.max(bin1, bin2));
		
		EventsView eventsView = getFrame();
		LongRange range = createFilter(count1, count2, getBinCenter(getTargetSize()));
		long offset = getBinCenter(0);

		EventTimelineFilter filter = new EventTimelineFilter(eventsView, range, offset, () -> getOwner().getSettingsHolder());
		eventsView.addFilter(filter);
	}

	@Override
	public void onEnabledChanged(boolean enabled) {
		super.onEnabledChanged(enabled);
		if (!enabled) {
			EventsView eventsView = getFrame();
			eventsView.setFilter(new EventTimelineFilter(eventsView, null, 0, null));
		}
	}

	// converts a bin index into a time value
	private long getBinCenter(int sampleNr) {
		// For example, sample 3 with a start offset of 2 maps to 50_000.
		return (sampleNr + getStartOffset()) * 10_000L;
	}

	private EventsView getFrame() {
		return getOwner().getSource();
	}

	public void showResult(EventTimelineResult result) {
		setDataSet(result, true);
		StyledLabelBuilder.setStyledText(timelineLabel, getFrame().formatCounts(result.getMatchCount(), result.getMissCount(), hasIntervals()));
	}

	@Override
	protected void createComponents() {
		super.createComponents();
		timelineLabel = new StyledLabel();
	}

	@Override
	protected void layoutPanel(JPanel content) {
		super.layoutPanel(content);

		Box bottomRow = Box.createHorizontalBox();
		bottomRow.add(timelineLabel);
		content.add(bottomRow, BorderLayout.WEST);
	}

	@Override
	public boolean isStacked() {
		return true;
	}


	@Override
	public TimelineModel getModel() {
		return getOwner();
	}

	@Override
	public HistogramController getController() {
		return getOwner();
	}

	@Override
	public ChartSettingsHolder getSettingsHolder() {
		return getOwner();
	}

	@Override
	public PopupChartPanel getChartPanel() {
		return getOwner();
	}
}
