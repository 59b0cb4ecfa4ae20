/*
 * Abstract base view for one comparison. It holds the comparison's data and shows a header above
 * an export table inside the owning window's comparison area. Setup is split across overrides:
 * createActions builds the column and row model actions, createComponents builds and initializes
 * the table and header and merges their menu and toolbar sources, and layoutComponents places the
 * header at the top and the table in the centre. The table-based getters and initializeView need
 * createComponents to have run first. The alert helpers throw ComparisonException to stop a
 * comparison when a snapshot lacks the data it needs.
 */
package com.zendeno.frontend.comparison.view;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.lazy.LazyHolder;
import com.welneria.framework.gui.toolbar.CompositeMenuSource;
import com.welneria.framework.gui.toolbar.CompositeToolBarSource;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.MenuItemSource;
import com.welneria.framework.gui.toolbar.ToolBarItemSource;
import com.welneria.framework.util.ResourceUtil;
import com.zendeno.config.ViewSettings;
import com.zendeno.core.data.info.RecordingInfo;
import com.zendeno.core.load.LoadedSnapshot;
import com.zendeno.core.load.SnapshotLoadException;
import com.zendeno.frontend.comparison.ComparisonHost;
import com.zendeno.frontend.comparison.ComparisonWindow;
import com.zendeno.frontend.snapshots.SnapshotMessages;
import com.zendeno.frontend.comparison.SnapshotFile;
import com.zendeno.frontend.comparison.view.action.ComparisonColumnModel;
import com.zendeno.frontend.comparison.view.action.ComparisonRowModel;
import com.zendeno.frontend.options.view.ViewOptions;
import com.zendeno.frontend.export.ExportView;
import com.zendeno.frontend.view.export.InputDialog;
import com.zendeno.frontend.export.Row2;
import com.zendeno.frontend.snapshots.comparison.ComparisonEntry;
import com.zendeno.frontend.export.ViewBase;

import java.awt.BorderLayout;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public abstract class ComparisonPanel extends ViewBase<ComparisonWindow> implements ExportView.ExportViewProvider<ComparisonWindow>, ComparisonHost {

    /**
     * Same as the three-argument form with a null default, so a missing id yields null.
     */
    public static Object lookupValue(String id, Map<String, ComparisonEntry> identifyEntryMap) {
        return lookupValue(id, identifyEntryMap, null);
    }

    /**
     * A missing id returns defaultValue; for example, an absent id with default 0 yields 0. A
     * present entry returns its getEntryValue, even when that is null.
     */
    public static Object lookupValue(String id, Map<String, ComparisonEntry> identifyEntryMap, Object defaultValue) {
        ComparisonEntry entry = identifyEntryMap.get(id);
        if( entry == null ) {
            return defaultValue;
        } else {
            return entry.getEntryValue();
        }
    }

    /**
     * Every subclass reports this same view id.
     */
    private static final String PANEL_ID = "zendeno.compare";

    public ComparisonPanel(ComparisonData comparison, ComparisonWindow context) {
        // The window's comparison area is passed to the superclass as this view's parent.
        super(context.getComparisonArea());
        this.comparison = comparison;
    }

    @Override
    public String getViewId() {
        return PANEL_ID;
    }

    public abstract boolean isReady();

    private ComparisonData comparison;

    protected abstract ExportView<ComparisonWindow> createTable();

    /**
     * Calls createTable on every call, so the result is a new table from the subclass factory, not
     * the table field that getTableView returns.
     */
    public ExportView<ComparisonWindow> getTable() {
        return createTable();
    }

    public ComparisonData getComparison() {
        return comparison;
    }

    @Override
    public ExportView<ComparisonWindow> getExportView() {
        return table;
    }

    public ExportView<ComparisonWindow> getTableView() {
        return table;
    }

    @Override
    public void initializeView() {
        super.initializeView();
        addEntries(table.getExportToggle());
        repaintView();
        table.reload();
        table.finishSetup();
    }

    @Override
    public LazyHolder<? extends ViewOptions<ComparisonWindow>> getOptionsHolder() {
        return table.getOptionsHolder();
    }

    @Override
    public ViewOptions<ComparisonWindow> getOptions() {
        return table.getOptions();
    }

    /**
     * Removes this panel from the window's comparison area, then repaints the snapshot list so it
     * reflects the change.
     */
    public void remove() {
        ((ComparisonWindow) getOwner()).getComparisonArea().removeComparison(this);
        repaintView();
    }

    private void repaintView() {
        ((ComparisonWindow) getOwner()).getSnapshotsPanel().getSnapshotList().repaint();
    }

    private ExportView<ComparisonWindow> table;

    private ComparisonHeader header;

    private ComparisonColumnModel leftToolbar;

    private ComparisonRowModel rightToolbar;

    private CompositeMenuSource columnSizes;

    private CompositeToolBarSource rowHeights;

    @Override
    protected void buildToolBar(MenuBuilder builder) {
        super.buildToolBar(builder);
        builder.addAction(leftToolbar, MenuBuilder.PRIORITY_HIGH);
        builder.addAction(rightToolbar, MenuBuilder.PRIORITY_HIGH);
        builder.addSeparator(MenuBuilder.PRIORITY_HIGH);
    }

    public void renameComparison() {
        String title = comparison.getTitle();
        String newTitle = InputDialog.showInputDialog(getParentComponent(), SnapshotMessages.getString("rename.comparison.title"),
                SnapshotMessages.getString("rename.comparison.header"), title);
        // The rename applies only to a non-null, non-blank title that differs from the old one.
        // Cancel, "   " or the unchanged title leave the comparison and the area untouched.
        if( newTitle != null && !newTitle.trim().isEmpty() && !title.equals(newTitle) ) {
            comparison.setTitle(newTitle);
            ((ComparisonWindow) getOwner()).getComparisonArea().updateComparison(this);
        }
    }

    @Override
    public void beforeLoad() {
        ResourceUtil.release();
    }

    @Override
    public void snapshotLoaded(int totalItems, LoadedSnapshot snapshot) throws SnapshotLoadException {
    }

    @Override
    public void afterLoad() throws SnapshotLoadException {
        // Sets the title on the event dispatch thread and blocks the loading thread until that
        // finishes.
        GuiUtils.runOnEdtAndWait(() -> {
            setViewTitle(this.comparison.getTitle());
        });
    }

    @Override
    protected void buildMenu(MenuBuilder builder) {
        super.buildMenu(builder);
        builder.addAction(leftToolbar, MenuBuilder.PRIORITY_HIGH);
        builder.addAction(rightToolbar, MenuBuilder.PRIORITY_HIGH);
        builder.addSeparator(MenuBuilder.PRIORITY_HIGH);
    }

    @Override
    public boolean isCancelable() {
        return false;
    }

    @Override
    public MenuItemSource getMenuItems() {
        return columnSizes;
    }

    @Override
    public MenuItemSource getContextMenuItems() {
        return table.getContextMenuItems();
    }

    @Override
    public ToolBarItemSource getToolBarItems() {
        return rowHeights;
    }

    @Override
    protected void createActions() {
        super.createActions();

        // Both actions receive this panel, and the toolbar and menu builders add them later.
        this.leftToolbar = new ComparisonColumnModel(this);
        this.rightToolbar = new ComparisonRowModel(this);
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        // The table is initialized before the header is built; the header's constructor reads only
        // the comparison data.
        this.table = createTable();
        this.table.initialize();
        this.header = new ComparisonHeader(this);

        // Merges the panel's own menu items with the table's local ones; rowHeights does the same
        // for toolbar items.
        columnSizes = new CompositeMenuSource(getLocalMenuItems(),
                table.getLocalMenuItems());
        rowHeights = new CompositeToolBarSource(getLocalToolBarItems(),
                table.getLocalToolBarItems());
    }

    @Override
    public int getLoadMode() {
        return 0;
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();

        JPanel holder = getContentPanel();
        holder.setLayout(new BorderLayout());

        holder.add(this.header, BorderLayout.NORTH);
        holder.add(this.table, BorderLayout.CENTER);

        // Header at the top and table filling the centre, then updateLayout runs once both are
        // added.
        updateLayout();
    }

    public void addEntries(List<Row2> rows) {
        // Appends every entry, including those with no title that the header skips, in the entry
        // map's iteration order.
        rows.addAll(comparison.getEntries().values());
    }

    public String getComparisonName() {
        return getComparison().getDisplayName();
    }

    /**
     * Inserts at indices 1 and 2, so the list must already hold at least one element; any existing
     * elements from index 1 on shift right by two.
     */
    public void addHeaderNames(List<String>strings) {
        strings.add(1, "File name");
        strings.add(2, "File time");
    }

    /**
     * position indexes the comparison's snapshot file list, and the element must be a SnapshotFile
     * for the cast to succeed. The file name and formatted date are inserted at the same indices
     * as the headers. The method always returns true.
     */
    public boolean addRowValues(int position, List<String> strings) {
        SnapshotFile file = (SnapshotFile) comparison.getSnapshotFiles().get(position);
        strings.add(1, file.getFile().getName());
        strings.add(2, file.getFormattedDate());
        return true;
    }

    /**
     * Copies only the profiling settings from the snapshot's configuration into new ViewSettings.
     */
    protected ViewSettings createViewData(LoadedSnapshot snapshot) {
        ViewSettings viewData = new ViewSettings();
        viewData.setProfilingSettings(snapshot.getConfig().getProfilingSettings());
        return viewData;
    }

    public boolean isComparable() {
        return comparison.isComparable();
    }

    @Override
    public JComponent getFocusComponent() {
        return getTableView().getFocusComponent();
    }

    /**
     * Each alert helper checks only when recording info is available; without it, no error is
     * raised.
     */
    protected void alertNoCpuData(LoadedSnapshot snapshot) {
        if( snapshot.getRecordingInfo().isAvailable() ) {
            if( !snapshot.getRecordingInfo().hasCpuData() ) {
                showError(SnapshotMessages.getString("no.cpu.data.recorded.alert", snapshot.getFile().getName()));
            }
        }
    }

    protected void alertNoAllocationData(LoadedSnapshot snapshot) {
        if( snapshot.getRecordingInfo().isAvailable() ) {
            if( !snapshot.getRecordingInfo().hasAllocationData() ) {
                showError(SnapshotMessages.getString("no.allocation.recorded.alert", snapshot.getFile().getName()));
            }
        }
    }

    protected void alertNoHeapDump(LoadedSnapshot snapshot) {
        if( snapshot.getRecordingInfo().isAvailable() ) {
            if( !snapshot.getRecordingInfo().hasHeapDump() ) {
                showError(SnapshotMessages.getString("no.heap.dump.recorded.alert", snapshot.getFile().getName()));
            }
        }
    }

    protected void alertNoProbeData(String id, LoadedSnapshot snapshot) {
        if( snapshot.getRecordingInfo().isAvailable() ) {
            // Raises an error only when the snapshot has probe data in general but this probe is
            // missing or has no data. A snapshot with no probe data at all passes silently.
            if( snapshot.getRecordingInfo().hasProbeData() ) {
                RecordingInfo.ProbeInfo probe = snapshot.getRecordingInfo().getProbeInfo(id);
                if( probe == null || !probe.hasData() ) {
                    showError(SnapshotMessages.getString("no.probe.data.recorded.alert", snapshot.getFile().getName()));
                }
            }
        }
    }

    /**
     * Throws instead of showing a dialog, so any alert helper that fires ends the caller's
     * operation with a ComparisonException carrying the warning message type.
     */
    private void showError(String message) {
        throw new ComparisonException(message, JOptionPane.WARNING_MESSAGE);
    }

}
