/*
 * Base view for one comparison in the frame's comparison container. It holds the comparison data,
 * a header built from that data, and a subclass-made content view that it delegates most queries
 * to. As a SnapshotComparison, it loads native libraries before processing, does nothing per
 * snapshot by default, and afterwards hands init the comparison name through
 * SwingLafUtils.runAndWait. leftAction and rightAction stay null until createActions runs, and
 * contentView until createComponents runs. The check helpers throw CompareException with code 2
 * when a snapshot with valid telemetry lacks the needed data.
 */
package com.zendeno.frontend.snapshots.comparison;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.ValueModel;
import com.welneria.framework.gui.menutoolbar.ButtonSource;
import com.welneria.framework.gui.menutoolbar.CombinedButtonSource;
import com.welneria.framework.gui.menutoolbar.CombinedMenuItemSource;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.gui.menutoolbar.MenuItemSource;
import com.welneria.framework.listener.NativeLibraries;
import com.zendeno.core.base.info.TelemetryInfo;
import com.zendeno.core.snapshot2.Snapshot;
import com.zendeno.core.snapshot2.SnapshotException;
import com.zendeno.frontend.snapshots.ComparisonFrame;
import com.zendeno.frontend.snapshots.SnapshotComparison;
import com.zendeno.frontend.snapshots.SnapshotFile;
import com.zendeno.frontend.snapshots.SnapshotMessages;
import com.zendeno.frontend.view.actions.CloseAction;
import com.zendeno.frontend.view.actions.RenameAction;
import com.zendeno.frontend.d.display.BasePanel;
import com.zendeno.frontend.d.display.InputDialogs;
import com.zendeno.frontend.d.display.ItemDescriptor;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.settings3.ViewSettingsDialog;
import com.zendeno.settings.SessionConfig2;

import java.awt.BorderLayout;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;

public abstract class AbstractComparisonView extends ViewPanel<ComparisonFrame> implements BasePanel.Host<ComparisonFrame>, SnapshotComparison {
    private static final String COMPARE_TOPIC = "zendeno.compare";

    /**
     * Returns the entry's raw value, or null when the key is absent; this is the same as
     * getOptionOrDefault with a null default.
     */
    public static Object getOption(String key, Map<String, ComparisonEntry> map) {
        return getOptionOrDefault(key, map, null);
    }

    /**
     * A present key yields the stored typed value, never its string form; a missing key yields
     * defaultValue.
     */
    public static Object getOptionOrDefault(String key, Map<String, ComparisonEntry> map, Object defaultValue) {
        ComparisonEntry entry = map.get(key);
        return entry == null ? defaultValue : entry.getEntryValue();
    }

    private ComparisonData data;

    private ComparisonHeader header;

    private BasePanel<ComparisonFrame> contentView;

    private CloseAction leftAction;

    private RenameAction rightAction;

    private CombinedMenuItemSource toolbar;

    private CombinedButtonSource sidebar;

    public AbstractComparisonView(ComparisonData data, ComparisonFrame owner) {
        // Stores only the data here; the actions and components come later from createActions and
        // createComponents.
        super(owner.getComparisonContainer());
        this.data = data;
    }

    @Override
    public String getHelpTopic() {
        return COMPARE_TOPIC;
    }

    public abstract boolean isSupported();

    protected abstract BasePanel<ComparisonFrame> createContentView();

    /**
     * Builds a new content view on each call; the result is not stored in contentView.
     */
    public BasePanel<ComparisonFrame> newContentView() {
        return createContentView();
    }

    public ComparisonData getData() {
        return data;
    }

    @Override
    public BasePanel<ComparisonFrame> getBasePanel() {
        return contentView;
    }

    public BasePanel<ComparisonFrame> getContentView() {
        return contentView;
    }

    @Override
    public void activate() {
        super.activate();
        // Copies the content view's policy and repaints the snapshot list before the content view
        // refreshes its state and frame; contentView must already exist.
        setPolicy(contentView.getPolicy());
        repaintOwner();
        contentView.updateState();
        contentView.updateFrame();
    }

    @Override
    public ValueModel<? extends ViewSettingsDialog<ComparisonFrame>> getDataSource() {
        return contentView.getDataSource();
    }

    @Override
    public ViewSettingsDialog<ComparisonFrame> getCurrentData() {
        return contentView.getCurrentData();
    }

    public void close() {
        ((ComparisonFrame)getOwner()).getComparisonContainer().removeComparison(this);
        repaintOwner();
    }

    private void repaintOwner() {
        ((ComparisonFrame)getOwner()).getComparePanel().getSnapshotList().repaint();
    }

    @Override
    protected void addMenuActions(MenuBuilder main) {
        super.addMenuActions(main);

        // Close and rename are added at low priority, followed by a low-priority spacer;
        // addToolbarActions repeats the same order.
        main.addAction(leftAction, MenuBuilder.PRIORITY_LOW);
        main.addAction(rightAction, MenuBuilder.PRIORITY_LOW);
        main.addSpacer(MenuBuilder.PRIORITY_LOW);
    }

    public void rename() {
        String oldName = data.getName();
        // A cancelled dialog (null), blank input such as "   ", or an unchanged name leaves the
        // data alone. Any other name is stored as typed, untrimmed, and the container is asked to
        // update this comparison.
        String name = InputDialogs.showInputDialog(getParentComponent(),
                        SnapshotMessages.getString("rename.comparison.title"), SnapshotMessages.getString("rename.comparison.header"), oldName);

        if (name != null && name.trim().length() > 0) {
            if (!oldName.equals(name)) {
                data.setName(name);
                ((ComparisonFrame)getOwner()).getComparisonContainer().updateComparison(this);
            }
        }
    }

    @Override
    public void beforeProcessing() {
        NativeLibraries.loadNativeLibs();
    }

    @Override
    public void processSnapshot(int index, Snapshot snapshot) throws SnapshotException {
    }

    @Override
    public void afterProcessing() throws SnapshotException {
        // init gets the comparison name and is passed to runAndWait instead of being called
        // directly from the processing thread.
        SwingLafUtils.runAndWait(() -> {
            init(data.getName());
        });
    }

    @Override
    protected void addToolbarActions(MenuBuilder main) {
        super.addToolbarActions(main);

        main.addAction(leftAction, MenuBuilder.PRIORITY_LOW);
        main.addAction(rightAction, MenuBuilder.PRIORITY_LOW);
        main.addSpacer(MenuBuilder.PRIORITY_LOW);
    }

    @Override
    public boolean isBlocking() {
        return false;
    }

    @Override
    public MenuItemSource getSelectionModel() {
        return toolbar;
    }

    @Override
    public MenuItemSource getHeaderModel() {
        return contentView.getHeaderModel();
    }

    @Override
    public ButtonSource getSplitModel() {
        // Combines this view's layout model with the content view's, also created in
        // createComponents.
        return sidebar;
    }

    @Override
    protected void createActions() {
        super.createActions();

        leftAction = new CloseAction(this);
        rightAction = new RenameAction(this);
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        // Must come before the combined sources below, which read the content view's models.
        contentView = createContentView();
        contentView.subscribeEvents();

        // ComparisonHeader reads the data's description and entries in its constructor, so both
        // must be filled before this line runs.
        header = new ComparisonHeader(this);
        toolbar = new CombinedMenuItemSource(getTopPanelModel(), contentView.getTopPanelModel());
        sidebar = new CombinedButtonSource(getLayoutModel(), contentView.getLayoutModel());
    }

    @Override
    public int getFlags() {
        return 0;
    }

    @Override
    protected void layoutView() {
        super.layoutView();

        JPanel content = getContentPanel();
        content.setLayout(new BorderLayout());
        // The header goes at the top and the content view fills the centre.
        content.add(header, BorderLayout.NORTH);
        content.add(contentView, BorderLayout.CENTER);
        applyBorder();
    }

    public void addItems(List<ItemDescriptor> items) {
        // Appends every entry in insertion order, including those with null titles, which the
        // header itself skips.
        items.addAll(data.getEntries().values());
    }

    public String getComparisonDescription() {
        return getData().getDescription();
    }

    public void addColumnNames(List<String> columnNames) {
        // Inserts at indices 1 and 2, so the list must already hold at least one element. Example:
        // ["A","B"] becomes ["A","File name","File time","B"].
        columnNames.add(1, "File name");
        columnNames.add(2, "File time");
    }

    public boolean addRowValues(int row, List<String> row2) {
        // row must be a valid index into the snapshot list; the name and the cached timestamp go
        // into cells 1 and 2, matching addColumnNames. Always returns true.
        SnapshotFile file = data.getSnapshots().get(row);

        row2.add(1, file.getFile().getName());
        row2.add(2, file.getTimestampString());

        return true;
    }
    
    protected SessionConfig2 createSnapshotInfo(Snapshot snapshot) {
        // Only the session id from the snapshot's store is copied into the new config.
        SessionConfig2 snapshotInfo = new SessionConfig2();
        snapshotInfo.setSessionId(snapshot.getStore().getSessionId());
        return snapshotInfo;
    }

    @Override
    public JComponent getComponent() {
        return getContentView().getComponent();
    }
    
    protected void checkCpuData(Snapshot snapshot) {
        // Each check is skipped when the telemetry info is invalid, so only snapshots with valid
        // info can fail; the message names the snapshot file.
        if (snapshot.getTelemetryInfo().isValid()) {
            if (!snapshot.getTelemetryInfo().isCpuDataRecorded()) {
                fail(SnapshotMessages.getString("no.cpu.data.recorded.alert", snapshot.getFile().getName()));
            }
        }
    }

    protected void checkAllocationData(Snapshot snapshot) {
        if (snapshot.getTelemetryInfo().isValid()) {
            if (!snapshot.getTelemetryInfo().isAllocationDataRecorded()) {
                fail(SnapshotMessages.getString("no.allocation.recorded.alert", snapshot.getFile().getName()));
            }
        }
    }
    
    protected void checkHeapDump(Snapshot snapshot) {
        if (snapshot.getTelemetryInfo().isValid()) {
            if (!snapshot.getTelemetryInfo().hasHeapDump()) {
                fail(SnapshotMessages.getString("no.heap.dump.recorded.alert", snapshot.getFile().getName()));
            }
        }
    }

    protected void checkProbeData(String uuid, Snapshot snapshot) {
        if (snapshot.getTelemetryInfo().isValid()) {
            // Applies only when the snapshot has probe data at all; then a missing state for uuid,
            // or one that is not recorded, fails.
            if (snapshot.getTelemetryInfo().hasProbeData()) {
                TelemetryInfo.ProbeRecordedState probeInfo = snapshot.getTelemetryInfo().getProbeState(uuid);
                if (probeInfo == null || !probeInfo.isRecorded()) {
                    fail(SnapshotMessages.getString("no.probe.data.recorded.alert", snapshot.getFile().getName()));
                }
            }
        }
    }
    
    private void fail(String message) {
        // Always uses error code 2, unlike the one-argument constructor, which uses 0.
        throw new CompareException(message, 2);
    }

    public boolean isReadOnly() {
        return data.isReadOnly();
    }
}
