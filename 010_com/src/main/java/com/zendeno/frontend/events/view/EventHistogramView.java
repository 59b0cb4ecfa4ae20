/*
 * Base for event views that show a histogram chart. It adds export support: HTML output wraps the
 * chart in a table captioned with the event type name, and CSV is added as an export format, with
 * headers and rows taken from the chart's bins. It also supplies the logarithmic-count toggle, the
 * view key, sorting and single-interval selection. Subclasses provide the event type name, which
 * EventChart also uses as its group title.
 */
package com.zendeno.frontend.events.view;

import com.welneria.framework.gui.ThemedSvgIcon;
import com.zendeno.common.export.ExportFormat;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.Frontend;
import com.zendeno.frontend.histogram.ChartFooter;
import com.zendeno.frontend.histogram.Display;
import com.zendeno.frontend.histogram.HistogramView;
import com.zendeno.frontend.graph.actions.AbstractRowAction;
import com.zendeno.frontend.views.ViewContext;
import com.zendeno.frontend.views.probes.base.EventViewBase;

import java.io.File;
import java.io.PrintWriter;
import java.util.List;

public abstract class EventHistogramView<T extends HistogramView<Frontend>> extends
    EventViewBase<T> {

  public static final ThemedSvgIcon HISTOGRAM_ICON = DialogUtil.getIcon("histogram.svg");

  public EventHistogramView(ViewContext context) {
    super(context);
  }

  @Override
  public void initialize() {
  }

  @Override
  protected ChartFooter createFooter() {
    // No footer component is created for this view.
    return null;
  }

  protected abstract String getEventTypeName();

  @Override
  protected AbstractRowAction createModelPresenter() {
    return new LogarithmicCountAction(this);
  }

  @Override
  protected void writeHeader(PrintWriter printWriter, File targetFile) {
    super.writeHeader(printWriter, targetFile);
    // Opens the table cell that writeFooter closes, so the two overrides must stay paired to keep
    // the HTML well-formed.
    printWriter.println("<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\"><tr><td>");
  }

  @Override
  protected void writeFooter(PrintWriter printWriter, File targetFile) {
    super.writeFooter(printWriter, targetFile);
    // Closes the chart's cell and adds a centred caption row with the event type name.
    printWriter.println("</td></tr><tr><td align=\"center\" style=\"font-size: 12px;\">"
        + getEventTypeName() + "</td></tr></table>");
  }

  @Override
  protected void addHeaders(List<String> headers) {
    // The first column names the event type and the unit of the chart's value type in brackets.
    String label = getEventTypeName() + " [" + getChart().getValueType().getUnit().getName() + "]";
    headers.add(label);
    headers.add("Event count");
  }

  @Override
  protected boolean addRowValues(int rowIndex, List<String> rowValues) {
    // The chart decides whether a row exists for this index and fills in its values.
    return getChart().addBinDetails(rowIndex, rowValues);
  }

  @Override
  protected boolean isExportable(ExportFormat exportFormat) {
    // CSV is allowed in addition to whatever formats the base view accepts.
    return super.isExportable(exportFormat)
        || exportFormat == ExportFormat.CSV;
  }

  @Override
  public String getViewKey() {
    return "eventHistogram";
  }

  @Override
  public boolean isSortable() {
    return true;
  }

  @Override
  public Display.SelectionMode getIntervalType() {
    return Display.SelectionMode.SINGLE_INTERVAL;
  }

  @Override
  protected void refreshData() {
  }
}
