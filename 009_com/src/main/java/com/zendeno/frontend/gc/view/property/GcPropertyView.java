/*
 * Base view for GC property tables inside a probe panel. The constructor registers for key
 * callbacks and GcReport events with the session controller, builds the subclass's model, then
 * sets up the view. handleEvent keeps the latest report and refreshes the model on the Swing event
 * thread. Session snapshots that arrive before initializeView are held and applied once it runs,
 * and acceptData writes the last report and the model's state back into a snapshot. The same model
 * feeds the table and both the HTML and CSV exports.
 */
package com.zendeno.frontend.gc.view.property;

import com.welneria.framework.gui.ScrollPane;
import com.welneria.framework.gui.grid.GroupProperty;
import com.welneria.framework.gui.grid.PropertyTable;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.settings.Configurable;
import com.jidesoft.grid.Property;
import com.zendeno.config.export.ExportFormat;
import com.zendeno.core.comm.data.GcReport;
import com.zendeno.core.comm.data.SessionEvent;
import com.zendeno.core.comm.event.EventHolder;
import com.zendeno.core.comm.event.EventSink;
import com.zendeno.core.session.SessionState;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.sections.ConnectionState;
import com.zendeno.frontend.sections.TelemetryKeys;
import com.zendeno.frontend.probe.ProbePanel;
import com.zendeno.frontend.probe.ProbeView;
import com.zendeno.frontend.stacktrace.ExportableView;
import com.zendeno.frontend.result.table.BaseTablePanel;

import java.awt.EventQueue;
import java.io.File;
import java.io.PrintWriter;
import java.util.List;
import java.util.Properties;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public abstract class GcPropertyView extends ExportableView<FrontendFrame> implements Configurable, EventSink, ProbeView, TelemetryKeys {

    private final String title;

    private ProbePanel parentView;
    private PropertyTable table;
    private PropertyModel model;
    private ScrollPane scrollPane;
    /**
     * Snapshot received before initialization; only the latest is kept, because each early
     * processData call overwrites it.
     */
    private SessionState pendingSnapshot;
    /**
     * Most recent report from handleEvent, stored into the session state by acceptData; null until
     * the first report arrives.
     */
    private GcReport gcData;

    public GcPropertyView(String title, ProbePanel probePanel) {
        super(probePanel.getProbeTreeView());
        this.title = title;
        parentView = probePanel;

        // The owner must be a FrontendFrame, or this cast throws ClassCastException.
        SessionController controller = ((FrontendFrame) getOwner()).getSessionController();
        controller.addListener((TelemetryKeys) this);
        controller.addConsumer(GcReport.class, this);

        // createModel runs inside this constructor, before any subclass field initializers, so
        // implementations must not depend on subclass state.
        model = createModel();

        setUp();
    }

    protected abstract PropertyModel createModel();

    protected abstract void refreshFrom(GcReport objectStatsAdded);

    @Override
    public ProbePanel getProbePanel() {
        return parentView;
    }

    protected PropertyModel getModel() {
        return model;
    }

    @Override
    public void onHide() {
        parentView.requestGcData();
    }

    @Override
    public boolean supportsKey(String key) {
        // Only the "probeTimeLine" key is handled; a null key throws NullPointerException.
        return key.equals("probeTimeLine");
    }

    @Override
    public void setTracking(boolean state) {
        // Turning tracking on clears the model's accumulated values; turning it off leaves them as
        // they are.
        if (state) {
            model.reset();
        }
    }

    @Override
    public final void acceptData(SessionState state) {
        // The report is stored first, then the model adds its own state to the same snapshot.
        state.setGcReport(gcData);

        model.writeSnapshot(state);
    }

    @Override
    public final void processData(SessionState state) {
        if (!isInitialized()) {
            // Postpone loading
            pendingSnapshot = state;
        } else {
            applyToModel(state);
        }
    }

    private void applyToModel(SessionState state) {
        model.applySnapshot(state);
    }

    @Override
    public ExportableView getProbeDescriptor() {
        return this;
    }

    @Override
    public boolean applySettings(Properties properties) {
        return false;
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        table = new PropertyTable();
        // Removing the header leaves a plain two-column list with no column titles.
        table.setTableHeader(null);
        table.setModel(model);
        table.configure();

        scrollPane = new ScrollPane(table);
        scrollPane.getViewport().setOpaque(false);
        scrollPane.setOpaque(false);
    }

    @Override
    protected void initializeOptions() {
        super.initializeOptions();
        JPanel panel = getContentPanel();

        // A single growing column and row let the scroll pane fill the whole panel.
        panel.setLayout(new MigLayout("insets 0, wrap", "[grow]", "[grow]"));
        panel.add(scrollPane, "grow, aligny top");
    }

    @Override
    public void handleEvent(EventHolder eventHolder) {
        SessionEvent event = eventHolder.getEvent();
        if (event instanceof GcReport) {
            gcData = (GcReport) event;
            // The lambda reads the field when it runs, so it refreshes from whichever report is
            // latest at that moment.
            EventQueue.invokeLater(() -> GcPropertyView.this.refreshFrom(gcData));
        }
    }

    @Override
    public void prepare() {
        // Late initialization must finish before the superclass prepares the view.
        initLate();
        super.prepare();
    }


    protected void initLate() {
        lateInit();
    }

    @Override
    public void initializeView() {
        // A second call throws IllegalStateException, so initialize and the pending replay run
        // only once.
        if (isInitialized()) {
            throw new IllegalStateException();
        }

        initialize(title);
        ConnectionState.applyConnectionState(this);

        // The postponed snapshot is applied once and then cleared so it is not replayed.
        if (pendingSnapshot != null) {
            applyToModel(pendingSnapshot);
            pendingSnapshot = null;
        }
    }

    @Override
    protected void fillMenu(MenuBuilder menu) {
        super.fillMenu(menu);

        menu.addSeparator(MenuBuilder.DEFAULT_GROUP);
        menu.add(getExportButton(), MenuBuilder.DEFAULT_GROUP);
    }

    @Override
    protected boolean writeExport(ExportFormat exportData) {
        // Adds CSV to the formats the superclass already accepts.
        return super.writeExport(exportData) || exportData == ExportFormat.CSV;
    }

    @Override
    protected boolean writeHtmlBody(PrintWriter writer, File file) {
        BaseTablePanel.writeTableStart(writer);

        // Header rows span both columns on a grey background; other rows show the name and the
        // formatted display value, not the raw value.
        int rowCount = model.getRowCount();
        for (int i = 0; i < rowCount; i++) {
            Property property = model.getPropertyAt(i);
            writer.print("<tr>");
            if (isHeaderRow(property)) {
                writer.println("<td colspan=\"2\" style=\"background-color: #ddd;\"><b>");
                writer.println(property.getDisplayName());
                writer.println("</b></td>");
            } else {
                writer.println("<td>");
                writer.println(property.getDisplayName());
                writer.println("</td>");
                writer.println("<td>");
                writer.println(property.getValue());
                writer.println("</td>");
            }

            writer.print("</tr>\n");
        }

        BaseTablePanel.writeTableEnd(writer);

        return true;
    }


    private boolean isHeaderRow(Property property) {
        // A row counts as a header if it is marked as a category row or is a group.
        return property.isCategoryRow() || property instanceof GroupProperty;
    }

    @Override
    protected void addCsvColumns(List<String> columns) {
        columns.add("Property");
        columns.add("Value");
    }

    // Rows are exported as "category: name" with the raw value; rows without a category above are skipped
    @Override
    protected boolean nextRow(int rowIndex, List<String> data) {
        Property property = model.getPropertyAt(rowIndex);
        if (!isHeaderRow(property)) {
            Property category = findCategoryAbove(rowIndex);
            if (category != null) {
                data.add(category.getDisplayName() + ": " + property.getDisplayName());
                Object value = readValue(property);
                data.add(value != null ? value.toString() : "");
            }
        }
        // True while rows remain after this one: with 5 rows, index 3 returns true and index 4
        // returns false. Header rows return this result without adding data.
        return rowIndex < model.getRowCount() - 1;
    }

    protected Object readValue(Property property) {
        // BaseProperty rows give their unformatted value, for example a StatProperty's number
        // instead of a formatted string; other rows fall back to their display value.
        if (property instanceof BaseProperty) {
            return ((BaseProperty) property).getRawValue();
        }
        else {
            return property.getValue();
        }
    }

    private Property findCategoryAbove(int index) {
        // Checks rows index-1 down to 0 and returns the nearest header; for index 3 it tries rows
        // 2, 1 and 0, and for index 0 it returns null straight away.
        while (index > 0) {
            Property property = model.getPropertyAt(--index);
            if (isHeaderRow(property)) {
                return property;
            }
        }
        return null;
    }
}
