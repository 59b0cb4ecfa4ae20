/*
 * Chart view that shows the call-duration distribution of the method selected in a
 * MethodStatisticsPanel, drawn by a DistributionChartPanel and given options by a
 * DistributionMenu. refreshChart pulls the selected method's statistics into the chart panel and
 * redraws, and until a method is selected the empty-state message asks for one. The logarithmic
 * flag lives in the session's MethodDistributionSettings and is mirrored by the button model of a
 * LogarithmicDisplayAction, which setDistribution, onFilterChanged and onReset keep in step.
 * Exports add a header built from the selected table row, and HTML output wraps the chart in a
 * table with a caption.
 */
package com.zendeno.frontend.methodstatistics;

import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.text.TextUtils;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.methodstatistics.actions.LogarithmicDisplayAction;
import com.zendeno.frontend.widgets.ActionDescriptor;
import com.zendeno.frontend.widgets.TitledPanel;
import com.zendeno.frontend.widgets.ViewColumn;
import com.zendeno.frontend.chart.selection.AbstractChartView;
import com.zendeno.frontend.chart.selection.AbstractTimelinePanel;
import com.zendeno.frontend.ui.views.chart.ChartMenu;
import com.zendeno.frontend.chart.selection.DetailPanel;
import com.zendeno.frontend.viewsettings.FilterModel;
import com.zendeno.settings.FilterEvent;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.settings.SessionConfig;
import com.zendeno.export.ExportFormat;
import com.zendeno.view.MethodDistributionSettings;
import com.zendeno.view.TimeBasedViewSettings;

import java.io.File;
import java.io.PrintWriter;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

public class DistributionGraphView extends AbstractChartView {
    //~ Static fields/initializers -------------------------------------------------------------------------------------

    private static final MethodDistributionSettings EMPTY_CONF = new MethodDistributionSettings();

    //~ Instance fields ------------------------------------------------------------------------------------------------

    private MethodStatisticsPanel         owner;
    /**
     * Created in initActions; DistributionMenu and onReset read it, so it is null before that
     * runs.
     */
    private LogarithmicDisplayAction menuModel;

    //~ Constructors ---------------------------------------------------------------------------------------------------

    public DistributionGraphView(MethodStatisticsPanel owner) {
        super(owner.getProfilerView());

        this.owner = owner;
        setTitle("Method statistics - Distribution Graph");
        setEmptyMessage(new EmptyStateMessage());
    }

    //~ Methods --------------------------------------------------------------------------------------------------------

    public MethodStatisticsPanel getOwner() {
        return owner;
    }

    public LogarithmicDisplayAction getMenuModel() {
        return menuModel;
    }

    public void setDistribution(boolean enabled) {
        // Stores the flag, resets zoom so the chart is rescaled, then saves the profiler
        // configuration asynchronously.
        getConf().setEnabled(enabled);
        ((DistributionChartPanel) getChartPanel()).resetZoom();
        ProfilerConfig.getInstance().saveAsync();
    }

    protected DistributionChartPanel createChartPanel() {
        return new DistributionChartPanel(this);
    }

    @Override
    protected FilterModel createFilterModel() {
        return null;
    }

    protected MethodDistributionSettings getConf() {
        SessionFrame sessionFrame = (SessionFrame) getSectionPanel().getSessionFrame();
        SessionConfig sessionConfig = sessionFrame.getSessionConf();
        // A null session config yields EMPTY_CONF instead of failing.
        return (sessionConfig == null) ? EMPTY_CONF : sessionConfig.getGcView();
    }

    @Override
    protected String getSettingsKey() {
        SessionFrame sessionFrame = (SessionFrame) getSessionFrame();
        return sessionFrame.getSessionConf().getSettingsForView().getClassName();
    }

    @Override
    public void onFilterChanged(FilterEvent event) {
        super.onFilterChanged(event);

        // Only events for this view's settings key update the checkbox and the zoom.
        if (event.getValue().equals(getSettingsKey())) {
            menuModel.getButtonModel().setSelected(getConf().isEnabled());
            ((DistributionChartPanel) getChartPanel()).resetZoom();
        }
    }

    @Override
    protected DetailPanel createDetailPanel() {
        // does not support detail panel
        return null;
    }

    @Override
    protected void onInit() {
        // no init required, all interesting information is set through refreshChart()
    }

    public void refreshChart() {
        ((DistributionChartPanel) getChartPanel()).setStats(owner.getSelectedMethod());
        refreshContent();
    }

    @Override
    protected ChartMenu createMenu() {
        return new DistributionMenu(this);
    }

    @Override
    public void onReset() {
        super.onReset();
        // Keeps the checkbox in line with the stored flag after a reset.
        menuModel.getButtonModel().setSelected(getConf().isEnabled());
    }

    @Override
    protected void initActions() {
        super.initActions();
        menuModel = new LogarithmicDisplayAction(this);
    }

    @Override
    protected void collectHeaders(List actionDescriptors) {
        super.collectHeaders(actionDescriptors);

        // The header lists, for each table column, the column label and the text its renderer
        // shows for the selected row, HTML-escaped; renderers must return JLabel components for
        // the cast to hold.
        JTable table = owner.getTable();
        DistributionTree treeModel = (DistributionTree) table.getModel();

        int row = table.getSelectedRow();

        TableColumnModel columnModel = table.getColumnModel();
        int count = columnModel.getColumnCount();

        for (int i = 0; i < count; i++) {
            int columnIndex = columnModel.getColumn(i).getModelIndex();
            TableCellRenderer renderer = table.getCellRenderer(row, columnIndex);
            JLabel cellRenderer = (JLabel) renderer.getTableCellRendererComponent(table, treeModel.getValueAt(row, columnIndex), false, false, row, columnIndex);

            actionDescriptors.add(new ActionDescriptor(treeModel.getColumn2(columnIndex).getLabel(), TextUtils.escape(cellRenderer.getText())));
        }
    }

    @Override
    protected void writeHtmlHeader(PrintWriter writer, File parentDirectory) {
        super.writeHtmlHeader(writer, parentDirectory);
        // Opens a table cell that writeBody closes, so the two must stay paired.
        writer.println("<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\"><tr><td>");
    }

    @Override
    protected void writeBody(PrintWriter writer, File parentDirectory) {
        super.writeBody(writer, parentDirectory);
        // Closes the cell and adds a centred "Call duration" caption row under the chart.
        writer.println("</td></tr><tr><td align=\"center\">Call duration</td></tr></table>");
    }

    @Override
    protected void addTitles(List titles) {
        // Titles for the two exported columns: duration first, then count.
        titles.add("Call duration");
        titles.add("Invocation count");
    }

    @Override
    protected boolean describeBin(int index, List descriptions) {
        return ((DistributionChartPanel) getChartPanel()).describeBin(index, descriptions);
    }

    @Override
    protected boolean isFormatSupported(ExportFormat format) {
        // CSV is allowed on top of the formats the superclass accepts.
        return super.isFormatSupported(format) || (format == ExportFormat.CSV);
    }

    @Override
    public boolean isExportSupported() {
        return true;
    }

    @Override
    protected TimeBasedViewSettings getViewSettings() {
        return getConf();
    }

    @Override
    protected AbstractTimelinePanel createPanel() {
        return createChartPanel();
    }

    /**
     * accepts returns true only once the owner has a selected method, and copy returns this same
     * instance.
     */
    private class EmptyStateMessage extends ViewColumn<SessionFrame> {
        @Override
        public boolean accepts(TitledPanel<SessionFrame> titledPanel) {
            return owner.getSelectedMethod() != null;
        }

        @Override
        public String getMessage(SessionFrame sessionFrame, String currentMessage) {
            return "Please select a method above";
        }

        @Override
        public Icon getIcon(SessionFrame sessionFrame) {
            return null;
        }

        @Override
        public ToolbarAction createAction(SessionFrame sessionFrame) {
            return null;
        }

        @Override
        public ViewColumn<SessionFrame> copy() {
            return this;
        }
    }
}
