/*
 * Panel that draws the call-duration histogram for the record selected in a MethodStatisticsView.
 * generateGraph pushes that record into the DistributionGraph built by createChart. The duration
 * settings, taken from the session's distribution settings or else a shared default, drive both
 * the graph option and the toggle state of generateAction. onInit must run before syncSettings,
 * handleItemEvent or the popup menu touch generateAction, because it is created there. Exports add
 * the method table's selected row, wrap the chart in HTML with a caption, and take CSV rows from
 * the graph.
 */
package com.zendeno.frontend.methodstats;

import com.welneria.framework.util.ReportWriter;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.viewsettings.AbstractTimeAxisSettings;
import com.zendeno.frontend.i.b.c.actions.LogarithmicCountAction;
import com.zendeno.frontend.export.CsvFormat;
import com.zendeno.frontend.export.ReportFormat;
import com.zendeno.frontend.export.SelectableItem;
import com.zendeno.frontend.d.b.charts.BookmarkMenu;
import com.zendeno.frontend.d.b.charts.RowModel;
import com.zendeno.frontend.d.b.charts.TablePanel;
import com.zendeno.frontend.d.b.charts.TimelinePanel;
import com.zendeno.session.ConfigStore;
import com.zendeno.session.ItemEvent;
import com.zendeno.session.Session;
import com.zendeno.session.options.LockView;
import com.zendeno.session.options.ProbeSettings;

import java.awt.Component;
import java.io.File;
import java.io.PrintWriter;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

public class DistributionFrame extends TablePanel {
    /**
     * Shared by every frame whenever no session configuration exists, so changes made to it in
     * that case belong to no session.
     */
    private static final LockView DEFAULT_LOCK = new LockView();
    MethodStatisticsView methodTable;
    private LogarithmicCountAction generateAction;

    public DistributionFrame(MethodStatisticsView methodTable) {
        super(methodTable.getParentView());
        this.methodTable = methodTable;
        setTitle("Method statistics - Distribution Graph");
        // The empty model reads methodTable, so it is assigned only after that field is set.
        setEmptyModel(new DistributionEmptyModel(this));
    }

    public MethodStatisticsView getMethodTable() {
        return methodTable;
    }

    public LogarithmicCountAction getGenerateAction() {
        return generateAction;
    }

    public void setCallDurationVisible(boolean visible) {
        // Order matters: the setting changes first so the refresh sees it, and the configuration
        // defaults are saved last.
        getDurationSettings().setEnabled(visible);
        ((DistributionGraph) getMainComponent()).refresh();
        ConfigStore.getInstance().saveDefault();
    }

    protected DistributionGraph createGraph() {
        return new DistributionGraph(this);
    }

    protected AbstractTimeAxisSettings getGraphOptions() {
        return null;
    }

    protected LockView getDurationSettings() {
        Session sessionConfig = ((FrontendFrame) getParentView().getFrame()).getSession2();
        // With no session configuration, the shared DEFAULT_LOCK stands in.
        return sessionConfig == null ? DEFAULT_LOCK : sessionConfig.getDistributionSettings();
    }

    protected String getSettingsKey() {
        return ((FrontendFrame) getFrame()).getSession2().getStatisticsConfig().getKey();
    }

    public void handleItemEvent(ItemEvent event) {
        super.handleItemEvent(event);
        // Only events named by the statistics configuration key resync the toggle and redraw; all
        // other events are handled by the base class alone.
        if (event.getName().equals(getSettingsKey())) {
            generateAction.getToggleModel().setSelected(getDurationSettings().isEnabled());
            ((DistributionGraph) getMainComponent()).refresh();
        }
    }

    protected RowModel getRowModel() {
        return null;
    }

    protected void updateActions() {
    }

    /**
     * Requires a selected record, because DistributionGraph.setData reads its entries without a
     * null check.
     */
    public void generateGraph() {
        ((DistributionGraph) getMainComponent()).setData(methodTable.getSelectedRecord());
        // The view is updated after the graph has received its new data.
        updateView();
    }

    protected BookmarkMenu createPopupMenu() {
        return new ShowCallDurationMenuItem(this);
    }

    public void syncSettings() {
        super.syncSettings();
        generateAction.getToggleModel().setSelected(getDurationSettings().isEnabled());
    }

    protected void onInit() {
        super.onInit();
        // generateAction exists only from this point on; getGenerateAction returns null before it.
        generateAction = new LogarithmicCountAction(this);
    }

    /**
     * Appends one item per method-table column for the selected row. Each item pairs the
     * spelled-out export column name with the text the cell's renderer would display, escaped for
     * the report.
     */
    protected void collectExportItems(List items) {
        super.collectExportItems(items);
        JTable table = methodTable.getMainComponent();
        MethodStatisticsTableModel model = (MethodStatisticsTableModel) table.getModel();
        int srcRow = table.getSelectedRow();
        TableColumnModel colModel = table.getColumnModel();
        // Columns are walked in view order, so the items follow the on-screen arrangement.
        for (int i = 0, count = colModel.getColumnCount(); i < count; i++) {
            int modelColumn = colModel.getColumn(i).getModelIndex();
            TableCellRenderer renderer = table.getCellRenderer(srcRow, modelColumn);
            // The renderer component is cast to JLabel below, so every column renderer must
            // produce one.
            Component comp = renderer.getTableCellRendererComponent(table,
                    model.getValueAt(srcRow, modelColumn), false, false, srcRow, modelColumn);

            items.add(new SelectableItem(model.getExportColumnName(modelColumn),
                    ReportWriter.escape(((JLabel) comp).getText())));
        }
    }

    protected void writeHtmlPrefix(PrintWriter writer, File file) {
        super.writeHtmlPrefix(writer, file);
        // Opens a one-cell table around the chart; writeHtmlSuffix closes it.
        writer.println("<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\"><tr><td>");
    }

    protected void writeHtmlSuffix(PrintWriter writer, File file) {
        super.writeHtmlSuffix(writer, file);
        // Closes the wrapper table and adds a centred "Call duration" caption row beneath the
        // chart.
        writer.println("</td></tr><tr><td align=\"center\">Call duration</td></tr></table>");
    }

    /**
     * Headers for the two CSV columns; the rows come from the graph's fillRow for each index.
     */
    protected void addCsvHeaders(List values) {
        values.add("Call duration");
        values.add("Invocation count");
    }

    protected boolean fillCsvRow(int index, List values) {
        return ((DistributionGraph) getMainComponent()).fillRow(index, values);
    }

    protected boolean isFormatSupported(ReportFormat f) {
        // CSV is added to whatever formats the base class allows.
        return super.isFormatSupported(f) || f instanceof CsvFormat;
    }

    public boolean isExportable() {
        return true;
    }

    protected ProbeSettings getSettings() {
         // The base class receives the same duration settings used everywhere else in this panel.
         return getDurationSettings();
    }

    protected TimelinePanel createChart() {
        // Delegates to createGraph, so a subclass changes the chart by overriding that method.
        return createGraph();
    }
}
