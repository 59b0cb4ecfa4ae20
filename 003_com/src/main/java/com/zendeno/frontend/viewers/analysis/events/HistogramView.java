/*
 * Base for chart views that show an event histogram for a single interval, drawn by an
 * EventRenderer with no legend. Subclasses supply the axis title and an event source. The title
 * serves both as the caption under the HTML export and in the first export column, and each export
 * row is filled by the source.
 */
package com.zendeno.frontend.viewers.analysis.events;

import com.welneria.framework.gui.SvgIcon;
import com.zendeno.config.export.ExportFormat;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.ui.views.chart.ChartLegend;
import com.zendeno.frontend.ui.views.chart.EventView;
import com.zendeno.frontend.ui.views.chart.interval.IntervalMode;
import com.zendeno.frontend.ui.views.chart.render.Renderer;
import com.zendeno.frontend.viewers.AnalysisContext;
import com.zendeno.frontend.viewers.analysis.base.AbstractDataView;

import java.io.File;
import java.io.PrintWriter;
import java.util.List;

public abstract class HistogramView<T extends EventView<FrontendSession>> extends AbstractDataView<T> {
    public static final SvgIcon HISTOGRAM_ICON = DialogUtil.loadIcon("histogram.svg");

    public HistogramView(AnalysisContext ctx) {
        super(ctx);
    }

    @Override
    public void activate() {
    }

    @Override
    public String getTypeName() {
        return "eventHistogram";
    }

    @Override
    public boolean isSummaryVisible() {
        return true;
    }

    @Override
    public IntervalMode getIntervalMode() {
        return IntervalMode.SINGLE_INTERVAL;
    }

    @Override
    protected Renderer createRenderer() {
        return new EventRenderer(this);
    }

    protected abstract String getAxisTitle();

    @Override
    protected ChartLegend getLegend() {
        return null;
    }

    @Override
    protected void onDataChanged() {
    }

    @Override
    protected void writeHeader(PrintWriter writer, File parent) {
        super.writeHeader(writer, parent);

        // Opens a one-cell table after the inherited header; writeFooter closes it and adds a
        // centered row with the axis title, so the two always wrap the chart as a pair.
        writer.println("<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\"><tr><td>");
    }

    @Override
    protected void writeFooter(PrintWriter writer, File parent) {
        super.writeFooter(writer, parent);

        writer.println("</td></tr><tr><td align=\"center\" style=\"font-size: 12px;\">" + getAxisTitle() + "</td></tr></table>");
    }

    @Override
    protected void addColumnHeaders(List<String> columns) {
        // The first header joins the axis title with the event kind's name in brackets; the second
        // names the event count column.
        columns.add(getAxisTitle() + " [" + getSource().getEventInfo().getKind().getName() + "]");
        columns.add("Event count");
    }

    @Override
    protected boolean addExportRow(int row, List<String> columns) {
        // Whatever the source returns for the row goes back unchanged to the export code.
        return getSource().addRow(row, columns);
    }

    @Override
    protected boolean supportsExportType(ExportFormat format) {
        // Adds CSV to whatever formats the base class already accepts.
        return super.supportsExportType(format) || format == ExportFormat.CSV;
    }
}
