/*
 * Provides a read-only property table view whose rows come from the PropertyModel each subclass
 * supplies through createModel, and keeps it filled from two paths. Live GcUpdateData events from
 * the event bus are kept as the latest update and passed to the subclass's applyData on the Swing
 * event thread. A loaded snapshot goes to the model, or waits in pendingData until late
 * initialization if the view is not yet initialized. Saving stores the latest update plus whatever
 * the model writes, and the same rows export as HTML or CSV with header rows grouping the value
 * rows below them.
 */
package com.zendeno.frontend.gcview2;

import com.welneria.framework.gui.ScrollPane;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.gui.property2.PropertyItem;
import com.welneria.framework.gui.property2.PropertyValueTable;
import com.welneria.framework.listener.LateInitializer;
import com.jidesoft.grid.Property;
import com.zendeno.settings3.ExportFormat;
import com.zendeno.core.events.DataEvent;
import com.zendeno.core.events.DataListener;
import com.zendeno.core.snapshot.GcUpdateData;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.profile.GcSnapshot;
import com.zendeno.frontend.EventBus;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.sections.ConnectionState;
import com.zendeno.frontend.sections.FeatureKeys;
import com.zendeno.frontend.probes2.GcTabContainer;
import com.zendeno.frontend.probes2.ProfileObserver;
import com.zendeno.frontend.d.display.BasePanel;
import com.zendeno.frontend.d.b.grid.BaseTablePanel;

import java.awt.EventQueue;
import java.io.File;
import java.io.PrintWriter;
import java.util.List;
import java.util.Properties;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public abstract class BaseConfigView extends BasePanel<FrontendContext> implements LateInitializer, DataListener, ProfileObserver, FeatureKeys {

    private final String title;
    private GcTabContainer frame;
    private PropertyValueTable table;
    private PropertyModel model;

    private ScrollPane scrollPane;

    /**
     * Holds a snapshot loaded before initialization; initialize applies it once and clears it. A
     * second early load replaces the first, so only the most recent is applied.
     */
    private GcSnapshot pendingData;
    /**
     * Most recent live update; written into saved snapshots and passed to applyData.
     */
    private GcUpdateData latestData;

    protected abstract PropertyModel createModel();

    protected abstract void applyData(GcUpdateData data);

    @Override
    public GcTabContainer getContainer() {
        return frame;
    }

    protected PropertyModel getModel() {
        return model;
    }

    public BaseConfigView(String title, GcTabContainer frame) {
        super(frame.getFrontendContext());
        this.title = title;
        this.frame = frame;

        EventBus emitter = ((FrontendContext)getContext()).getEventBus();
        emitter.registerFeatureKeys(this);
        emitter.addDataListener(GcUpdateData.class, this);

        // createModel is called inside the base constructor, so a subclass override runs before
        // that subclass's own field initializers and constructor body and must not rely on them.
        this.model = createModel();
        initPanel();
    }

    @Override
    public void showView() {
        frame.showTab();
    }

    @Override
    public boolean isFeatureEnabled(String key) {
        return key.equals("probeTimeLine");
    }

    @Override
    public void recordingStateChanged(boolean recording) {
        // Only the start of a recording clears the model; stopping leaves the collected rows in
        // place.
        if (recording) {
            model.reset();
        }
    }

    @Override
    public final void saveSnapshot(GcSnapshot snapshot) {
        // The update goes into the snapshot first, then the model adds its own state: GcPauseModel
        // writes its accumulated statistics, and a model without an override adds nothing.
        snapshot.setGcData(latestData);
        model.writeSnapshot(snapshot);
    }

	@Override
	public final void loadSnapshot(GcSnapshot snapshot) {
		// Before initialization the snapshot is parked in pendingData and replayed by initialize;
		// afterwards it goes straight to the model.
		if (!isInitialized()) {
			pendingData = snapshot;
		} else {
			applySnapshot(snapshot);
		}
	}

	private void applySnapshot(GcSnapshot loSnapshot) {
		model.applySnapshot(loSnapshot);
	}

	@Override
    public BasePanel getViewPanel() {
        return this;
    }

    @Override
    public boolean restoreSettings(Properties properties) {
        return false;
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        this.table = new PropertyValueTable();
        table.setTableHeader(null);
        table.setModel(model);
        table.expandAllProperties();
        this.scrollPane = new ScrollPane(table);
        this.scrollPane.getViewport().setOpaque(false);
        this.scrollPane.setOpaque(false);
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        JPanel panel = getContentPanel();
        panel.setLayout(new MigLayout("insets 0, wrap", "[grow]", "[grow]"));
        panel.add(scrollPane, "grow, aligny top");
    }

    @Override
    public void profilingDataAvailable(DataEvent event) {
        ProfilingData data = event.getData();
        if (data instanceof GcUpdateData) {
            latestData = (GcUpdateData) data;
            // The subclass updates the model, which fires table events, on the Swing event thread
            // rather than on the thread that delivered the event.
            EventQueue.invokeLater(() -> {applyData(latestData);});
        }
    }

    @Override
    public void lateInit(Runnable run) {
        LateInitializer.super.lateInit(run);
    }

    @Override
    public void prepareForDisplay() {
        // Queues initialization at most once, because scheduleInit does nothing once isInitialized
        // is true.
        scheduleInit();
        super.prepareForDisplay();
    }

    protected void scheduleInit() {
        if (!isInitialized()) {
            lateInit(this::initialize);
        }
    }

    protected void initialize() {
        if (isInitialized() == true) {
            throw new IllegalStateException();
        }

        setViewTitle(title);
        ConnectionState.register(this);
        if (pendingData != null) {
			applySnapshot(pendingData);
            pendingData = null;
        }
    }

    @Override
    protected void fillMenu(MenuBuilder menuBuilder) {
        super.fillMenu(menuBuilder);

        menuBuilder.addSpacer(MenuBuilder.PRIORITY_HIGH);
        menuBuilder.addAction(getPanelAction(), MenuBuilder.PRIORITY_HIGH);
    }

    @Override
    protected boolean isExportFormatSupported(ExportFormat format) {
        return super.isExportFormatSupported(format) || format == ExportFormat.CSV;
    }

    @Override
    protected boolean writeHtml(PrintWriter writer, File file) {
        BaseTablePanel.writeTableStart(writer);

        // Rows are walked in model order, so each header is written before the value rows that
        // follow it. Header rows span both columns on a grey background; other rows get a name
        // cell and the formatted getValue, unlike CSV, which uses raw values.
        for (int row = 0, rowCount = model.getRowCount(); row < rowCount; row++) {
            Property property = model.getPropertyAt(row);
            writer.print("<tr>");
            if (isCategoryHeader(property)) {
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

    private boolean isCategoryHeader(Property property) {
        // Jide category rows such as CategoryProperty, and PropertyItem group nodes such as the
        // young and old groups of GcPauseModel, both count as headers, so neither gets a value
        // cell or a CSV line.
        return property.isCategoryRow() || property instanceof PropertyItem;
    }

    @Override
    protected void addCsvHeader(List<String> list) {
        list.add("Property");
        list.add("Value");
    }

    @Override
    protected boolean addCsvRow(int row, List<String> list) {
        Property property = model.getPropertyAt(row);
        // Header rows add no cells. A value row is named "<header>: <name>" after the nearest
        // header above it. A value row with no header above it adds nothing.
        if (!isCategoryHeader(property)) {
            Property categoryHeader = findCategoryHeader(row);
            if (categoryHeader != null) {
                list.add(categoryHeader.getDisplayName() + ": " + property.getDisplayName());
                Object value = getPropertyValue(property);
                list.add(value != null ? value.toString() : "");
            }
        }
        // Returns whether another row follows: with 5 rows, row 3 gives true and row 4 gives
        // false.
        return row < model.getRowCount() - 1;
    }

    /**
     * BaseProperty rows export their unformatted value, so a GcStatProperty gives a plain
     * microsecond number rather than a formatted time; other Property types fall back to getValue.
     */
    protected Object getPropertyValue(Property property) {
        if (property instanceof BaseProperty) {
            return ((BaseProperty)property).getRawValue();
        } else {
            return property.getValue();
        }
    }

    private Property findCategoryHeader(int row) {
        // Scans upward from row - 1 to row 0 and returns the first header found; for row 0 the
        // loop does not run and null is returned.
        while (row > 0) {
            Property property = model.getPropertyAt(--row);
            if (isCategoryHeader(property)) {
                return property;
            }
        }
        return null;
    }

}
