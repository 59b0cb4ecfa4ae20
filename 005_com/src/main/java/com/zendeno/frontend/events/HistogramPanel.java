/*
 * Provides a timeline view hosting a histogram chart whose title comes from the subclass. That
 * title appears in the HTML export caption, the CSV header and, through HistogramModel, the chart
 * overlay. Showing the view and refreshing data do nothing here. CSV export is added on top of the
 * superclass formats, with one row per bin described by the chart.
 */
package com.zendeno.frontend.events;

import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.sections.AbstractSection;
import com.zendeno.frontend.views.TimelineModel;
import com.zendeno.frontend.chart.ChartDataSource;
import com.zendeno.frontend.chart.ChartSettingsHolder;
import com.zendeno.frontend.chart.HistogramChart;
import com.zendeno.frontend.timeline.selection.actions.LogScaleToggle;
import com.zendeno.settings3.ExportFormat;

import java.io.File;
import java.io.PrintWriter;
import java.util.List;

import javax.swing.Icon;

public abstract class HistogramPanel<T extends HistogramChart<FrontendContext>> extends TimelineModel<T> {

	public static final Icon icon = DialogUtil.loadIcon("histogram_16.png");

	public HistogramPanel(AbstractSection section) {
		super(section);
	}

	@Override
	public void onShow() {
	}

	protected abstract String getHistogramTitle();

	@Override
	protected LogScaleToggle createLogScaleToggle() {
		return new LogarithmicCountsAction(this);
	}

	@Override
	protected ChartDataSource createDataSource() {
		// No data source is created for this view. refreshData below is likewise empty.
		return null;
	}

	@Override
	protected void refreshData() {
	}

	@Override
	protected void writeHtmlPrefix(PrintWriter writer, File pngFile) {
		super.writeHtmlPrefix(writer, pngFile);
		// Opens a one-column table around the exported image. writeHtmlSuffix closes it, so the
		// two must be emitted as a pair.
		writer.println("<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\"><tr><td>");
	}

	@Override
	protected void writeHtmlSuffix(PrintWriter writer, File pngFile) {
		super.writeHtmlSuffix(writer, pngFile);
		// Closes the image cell, adds a centred row captioned with the histogram title, then
		// closes the table.
		writer.println("</td></tr><tr><td align=\"center\" style=\"font-size: 12px;\">" + getHistogramTitle() + "</td></tr></table>");
	}

	@Override
	protected void addExportHeader(List<String> contents) {
		// Two header columns: the title with the axis unit name in brackets, e.g. "Title [ms]",
		// then the count column.
		contents.add(getHistogramTitle() + " [" + (getChart()).getAxis().getUnit().getName() + "]");
		contents.add("Event count");
	}

	@Override
	protected boolean addExportRow(int index, List<String> contents) {
		// Whether a row is produced for this index is decided entirely by the chart's describeBin.
		return (getChart()).describeBin(index, contents);
	}

	@Override
	protected boolean supportsExport(ExportFormat format) {
		// CSV is allowed even when the superclass does not support it.
		return super.supportsExport(format) || format == ExportFormat.CSV;
	}

	@Override
	public String getViewId() {
		return "eventHistogram";
	}

	@Override
	public boolean isZoomable() {
		return true;
	}

	@Override
	public ChartSettingsHolder.IntervalMode getIntervalMode() {
		return ChartSettingsHolder.IntervalMode.SINGLE_INTERVAL;
	}
}
