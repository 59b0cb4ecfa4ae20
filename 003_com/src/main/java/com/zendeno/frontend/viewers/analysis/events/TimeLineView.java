/*
 * Base for chart views that plot a single-interval timeline of event counts, drawn by an
 * EventRenderer, with zoom and range selection turned off. Subclasses supply the timeline data
 * through createTimeLineData. That data serves as the chart's data, decides whether there is
 * anything to show and receives grouping changes, while the source fills the export rows.
 */
package com.zendeno.frontend.viewers.analysis.events;

import com.zendeno.config.ConfigManager;
import com.zendeno.config.charts.ChartData;
import com.zendeno.config.charts.TimeLineData;
import com.zendeno.config.export.ExportFormat;
import com.zendeno.frontend.ui.views.chart.interval.IntervalMode;
import com.zendeno.frontend.ui.views.chart.render.Renderer;
import com.zendeno.frontend.viewers.AnalysisContext;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.viewers.analysis.base.AbstractDataView;

import java.util.List;

/**
 * The view showing a timeline of events
 */
public abstract class TimeLineView<T extends TimeLineSource> extends AbstractDataView<T> {
    public TimeLineView(AnalysisContext ctx) {
        super(ctx);
        // initView runs inside this constructor, before any subclass field initializers have run.
        initView();
    }

    @Override
    public String getTypeName() {
        return "eventsTimeLine";
    }

    @Override
    protected String getDefaultExportPath() {
        // Exports default to the directory stored in the global export preferences.
        return ConfigManager.getInstance().getPreferences().getExportSettings().getDirectory();
    }

    @Override
    public IntervalMode getIntervalMode() {
        return IntervalMode.SINGLE_INTERVAL;
    }

    @Override
    protected void addColumnHeaders(List<String> columns) {
        columns.add("Time [ms]");
        columns.add("Count");
    }

    @Override
    protected boolean addExportRow(int row, List<String> columns) {
        return ((TimeLineSource)getSource()).addRow(row, columns);
    }

    @Override
    protected Renderer createRenderer() {
        return new EventRenderer(this);
    }

    @Override
    protected ChartData getDataSource() {
        return createTimeLineData();
    }

    /**
     * @return true, if the view has any ingredients to be shown
     */
    @Override
    protected boolean hasData() {
        // Reports data only when the timeline data has samples.
        return createTimeLineData().hasSamples();
    }

    protected abstract TimeLineData createTimeLineData();

    @Override
    protected void setGrouped(boolean grouped) {
        createTimeLineData().setGrouped(grouped);
    }

    @Override
    protected String getViewTitle() {
        return CommonMessages.getString("events.chrono.view.title");
    }

    @Override
    protected boolean supportsExportType(ExportFormat format) {
        // Adds CSV to the formats the base class accepts.
        return super.supportsExportType(format) || format == ExportFormat.CSV;
    }

    @Override
    protected boolean supportsRangeSelection() {
        return false;
    }

    @Override
    protected boolean supportsZoom() {
        return false;
    }

    /**
     * Turns off grouping on the source itself rather than going through setGrouped.
     */
    public void disableZoom() {
        ((TimeLineSource)getSource()).setGrouped(false);
    }

    @Override
    protected void onShow() {
        super.onShow();
        // On each show, the layout is refreshed before the source reloads its data.
        refreshLayout();
        ((TimeLineSource)getSource()).reload();
    }
}
