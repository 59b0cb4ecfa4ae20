/*
 * Provides the memory section's recorded-objects view, with controls for liveness mode, resetting
 * GC history and showing the allocation tree or hot spots for the selected class or package. The
 * central state is viewMode. It is changed by "viewMode" property events, by the options dialog or
 * by exported properties, and it decides which classes are visible, what the view model shows and
 * the recording label text. On attach the view either starts recording by showing the "enabled"
 * card or shows the record notice card. updateControls dereferences objectsPanel, livenessPanel
 * and livenessSelector, so it may run only after initComponents and buildLeftPane have created
 * them.
 */
package com.zendeno.frontend.allocation2;

import com.welneria.framework.gui.DropDownToggleButton;
import com.welneria.framework.gui.HyperlinkButton;
import com.welneria.framework.gui.LinkLabelPanel;
import com.welneria.framework.gui.ThemeColors;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.gui.menutoolbar.ToolBarBuilder;
import com.zendeno.cli.CommandLine;
import com.zendeno.core.base.AllocationSettings;
import com.zendeno.core.base.CommandType;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.messages.LivenessMode;
import com.zendeno.core.snapshot.ClassDescLookup;
import com.zendeno.core.snapshot.SnapshotReader;
import com.zendeno.core.model.ClassData;
import com.zendeno.core.model.ClassOrArrayKey;
import com.zendeno.core.model.PackageKey;
import com.zendeno.settings3.ExportFormat;
import com.zendeno.views.options.ObjectScope;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.EventBus;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.allocation.AllocationClassResolver;
import com.zendeno.frontend.sections.CallTracerListener;
import com.zendeno.frontend.sections.MemorySection;
import com.zendeno.frontend.sections.ViewType;
import com.zendeno.frontend.actions2.LivenessModeMenu;
import com.zendeno.frontend.actions2.ResetGcHistoryAction;
import com.zendeno.frontend.actions2.ShowAllocationHotSpotsAction;
import com.zendeno.frontend.actions2.ShowAllocationTreeAction;
import com.zendeno.frontend.allocation3.AbstractAllocationView;
import com.zendeno.frontend.allocation3.AllocationSelectionPanel;
import com.zendeno.frontend.settings.session.SessionViewSettings;
import com.zendeno.frontend.d.display.ItemDescriptor;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.d.b.grid.SortableTableModel2;
import com.zendeno.frontend.views.display.table.TableViewModel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class RecordingView extends ClassAllocationView implements CallTracerListener {

    /**
     * The card name is shared by addCard in initLayout and showCard in onAttach.
     */
    private static final String RECORD_NOTICE_NAME = "recordNotice";

    /**
     * These component names are public so the label and the change link can be found by name.
     */
    public static final String RECORDING_OPTIONS_LABEL_NAME = "recordingOptionsLabel";
    public static final String CHANGE_OPTIONS_LABEL_NAME = "changeRecordingOptionsLabel";

    /**
     * This button's drop-down menu is a LivenessModeMenu, which updateControls keeps in step with
     * viewMode.
     */
    private LivenessModeButton objectsPanel;
    /**
     * This view listens to it for "resetGC"; a reset is offered only outside LIVE mode.
     */
    private ResetGcHistoryAction livenessPanel;
    private ShowAllocationTreeAction inclusionPanel;
    private ShowAllocationHotSpotsAction exclusionPanel;
    /**
     * It stays null until buildLeftPane creates it.
     */
    private LivenessModeMenu livenessSelector;
    /**
     * LIVE is the one mode that checkRecordingAllowed lets through without GC data.
     */
    private LivenessMode viewMode = LivenessMode.LIVE;

    private RecordingOptionsPanel recordingPanel;
    private AttachModeWarningPanel noticePanel;

    private LinkLabelPanel optionsLabelContainer;
    /**
     * It is created on first use and then reused, so it keeps its state between openings.
     */
    private AllocationOptionsDialog optionsDialog;

    /**
     * The result is the mode's string form, then ", ", then whatever appendRecordingLabel writes
     * for the session's recording rate.
     */
    public static String describeMode(LivenessMode mode, FrontendContext context) {
        StringBuilder b = new StringBuilder();
        b.append(mode);
        b.append(", ");
        AllocationClassResolver.appendRecordingLabel(b, context.getSessionConf().getRecordingRate());
        return b.toString();
    }

    /**
     * The display text comes from the raw rate, while the value is clamped to at least 1: a rate
     * of 0 or -5 gives "1" and a rate of 10 gives "10".
     */
    public static void addRecordingRateParameter(AllocationSettings settings, List<ItemDescriptor> r) {
        StringBuilder b = new StringBuilder();
        int rate = settings.getRecordingRate();
        AllocationClassResolver.appendRecordingLabel(b, rate);
        r.add(new ItemDescriptor(
                FrontendMessages.getMessage("recording.rate.parameter.label"), "recordingRate",
                b.toString(), String.valueOf(Math.max(1, rate))));
    }

    public RecordingView(MemorySection section) {
        super(section);
        setViewType(ViewType.RECORDED_OBJECTS);
    }

    @Override
    public void onEnabledChanged(boolean newEnabled) {
        super.onEnabledChanged(newEnabled);
        // The liveness selector is enabled only when the view is enabled and the section is not
        // offline.
        livenessSelector.setEnabled(newEnabled && canRecord());
    }

    public ResetGcHistoryAction getLivenessPanel() {
        return livenessPanel;
    }

    public DropDownToggleButton getObjectsPanel() {
        return objectsPanel;
    }

    public ShowAllocationTreeAction getInclusionPanel() {
        return inclusionPanel;
    }

    public ShowAllocationHotSpotsAction getExclusionPanel() {
        return exclusionPanel;
    }

    @Override
    public LivenessMode getViewMode() {
        return viewMode;
    }

    @Override
    public boolean isSupported(String propertyName) {
        // Only "heapUsage" can pass, and only when the superclass supports it and updates are not
        // frozen.
        return super.isSupported(propertyName) && !getUpdateState().isFrozen() && propertyName.equals("heapUsage");
    }

    /**
     * Pushes the current selection and mode to the allocation view, unless a non-LIVE mode lacks
     * GC data.
     */
    public void refreshSummary() {
        if (checkRecordingAllowed()) {
            applyTo(getSection().getAllocationView());
        }
    }

    /**
     * Does the same for the hot spot view.
     */
    public void refreshDetails() {
        if (checkRecordingAllowed()) {
            applyTo(getSection().getHotSpotView());
        }
    }

    private boolean checkRecordingAllowed() {
        FrontendContext ctx = (FrontendContext) getContext();
        // Non-LIVE modes need GC data from the VM. Without it a dialog is shown and the caller
        // does nothing.
        if (viewMode != LivenessMode.LIVE && !GcDataSupport.isAvailable(ctx.getVmInfo())) {
            GcDataSupport.showUnavailableDialog(getDialogParent(), ctx);
            return false;
        }
        return true;
    }

    private void applyTo(AbstractAllocationView view) {
        ClassOrArrayKey key = getSelectedKey();
        // With no selection there is nothing to calculate from.
        if (key == null) {
            return;
        }
        // When the view is aggregated by package, a package key is passed as a package-name path.
        // Otherwise the key is wrapped in a one-element array; both receive the current viewMode.
        if (getAggregationLevel() == AggregationLevel.PACKAGE && key instanceof PackageKey) {
            PackageKey p = (PackageKey) key;
            String packageName = p.getPackageName((ClassDescLookup) null);
            view.calculateFromPath(packageName, viewMode);
        }
        else {
            view.calculateFromNodes(new ClassOrArrayKey[] { key }, viewMode);
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getPropertyName().equals("viewMode")) {
            setViewMode((LivenessMode) evt.getNewValue());
        }
        else if (evt.getPropertyName().equals("resetGC")) {
            FrontendContext ctx = (FrontendContext) getContext();
            // Clears the GC'd allocations on the connection and then invalidates the view. It
            // reloads at once unless updates are frozen, in which case the pending changes wait.
            ctx.getConnection().execute(CommandType.RESET_GC_ALLOCATIONS);
            invalidate(true);
            if (!getUpdateState().isFrozen()) {
                applyPendingChanges();
            }
        }
        else if (evt.getPropertyName().equals("record") && ((Boolean)evt.getNewValue()).booleanValue()) {
            startRecording();
        }
        else {
            super.propertyChange(evt);
        }
    }

    private void setViewMode(LivenessMode mode) {
        // Setting the same mode again does nothing. A hidden view updates its controls but is not
        // refreshed.
        if (viewMode != mode) {
            viewMode = mode;
            updateControls();
            if (isShowing()) {
                refreshView();
            }
        }
    }

    private void updateControls() {
        // The index returned for the selector also selects the toggle button's entry, so the
        // selector, view model, button and menu all show the same mode.
        int modeIndex = livenessSelector.selectMode(viewMode);
        ((RecordedObjectsViewModel) getViewModel()).setLivenessMode(viewMode);
        objectsPanel.setSelectedIndex(modeIndex);
        LivenessModeMenu menu = (LivenessModeMenu) objectsPanel.getMenu();
        menu.selectMode(viewMode);
        livenessPanel.setResetAvailable(viewMode != LivenessMode.LIVE);
    }

    @Override
    public int getObjectCount() {
        return getUpdateState().getCount(((FrontendContext) getContext()).getDataModel());
    }

    @Override
    protected void updateEnabledState(boolean conf) {
        super.updateEnabledState(conf);
        // The reset action is disabled while the event bus is reprocessing; the liveness button is
        // disabled when the section is offline.
        boolean notReprocessing = !(
                ((FrontendContext) getContext()).getEventBus()).isReprocessing();
        objectsPanel.setEnabled(conf && canRecord());
        livenessPanel.setEnabled(notReprocessing && conf);
    }

    private boolean canRecord() {
        return !getSection().isOffline();
    }

    @Override
    protected void updateOptionsEnabled(boolean conf) {
        super.updateOptionsEnabled(conf);
        // The tree and hot spot actions need conf and pending changes on the event bus. In package
        // aggregation, a virtual or special package also disables them.
        boolean enabled = conf &&
                ((FrontendContext) getContext()).getEventBus().hasPendingChanges();
        if (enabled) {
            ClassOrArrayKey node = getSelectedKey();
            if (getAggregationLevel() == AggregationLevel.PACKAGE && node instanceof PackageKey) {
                PackageKey p = (PackageKey) node;
                String packageName = p.getPackageName((ClassDescLookup) null);
                enabled = !ClassData.isVirtualPackage(packageName) && !ClassData.isSpecialPackage(packageName);
            }
        }
        inclusionPanel.setEnabled(enabled);
        exclusionPanel.setEnabled(enabled);
    }

    @Override
    public void onAttach() {
        super.onAttach();
        FrontendContext ctx = (FrontendContext) getContext();
        // Recording starts if the session enables allocation recording, the bus is reprocessing or
        // the object tree action is selected. Otherwise the notice card is shown with its controls
        // disabled.
        if (ctx.getSessionConf().isAllocRecordingEnabled() || ctx.getEventBus().isReprocessing() ||
                getSection().getObjectTree().isSelected()) {
            startRecording();
        }
        else {
            showCard(RECORD_NOTICE_NAME);
            updateEnabledState(false);
        }
        // The attach-mode warning is shown only when the connection was not launched.
        noticePanel.setVisible(!ctx.getConnection().isLaunched());
    }

    @Override
    protected void refreshLabel() {
        super.refreshLabel();
        updateRecordingLabel();
    }

    private void updateRecordingLabel() {
        optionsLabelContainer.getLabel().setText(
                describeMode(viewMode, (FrontendContext) getContext()));
    }

    public void startRecording() {
        showCard("enabled");
        updateEnabledState(true);
    }

    @Override
    public boolean isAlwaysVisible() {
        return true;
    }

    @Override
    protected void applyPendingChanges() {
        EventBus bus = ((FrontendContext) getContext()).getEventBus();
        // Reloads only when changes are pending, then clears them so a repeated call does not
        // reload again.
        if (bus.hasPendingChanges()) {
            reloadData();
            bus.clearPendingChanges();
        }
    }

    @Override
    protected Set<ClassData> getVisibleClasses() {
        MemorySection n = getSection();
        // GCED shows tracked packages, ALL shows the merge of tracked classes and packages, and
        // LIVE shows tracked classes. getAllClasses returns tracked classes whatever the mode.
        if (viewMode == LivenessMode.GCED) {
            return n.getTrackedPackages();
        }
        else if (viewMode == LivenessMode.ALL) {
            return ClassData.merge(n.getTrackedClasses(),
                n.getTrackedPackages());
        }
        else {
            return n.getTrackedClasses();
        }
    }

    @Override
    protected Set<ClassData> getAllClasses() {
        return getSection().getTrackedClasses();
    }

    @Override
    public ViewPanel.ViewDataSource<SessionViewSettings> createDataSource() {
        // Each call to the data source builds a new settings object from the current context.
        return () -> new SessionViewSettings((FrontendContext) getContext());
    }

    @Override
    protected void buildLeftPane(MenuBuilder b) {
        super.buildLeftPane(b);

        b.addAction(
                getSection().getObjectTree(),
                MenuBuilder.PRIORITY_LOWEST);
        b.addSpacer(MenuBuilder.PRIORITY_LOWEST);
        b.addAction(inclusionPanel, MenuBuilder.PRIORITY_LOW);
        b.addAction(exclusionPanel, MenuBuilder.PRIORITY_LOW);

        // The selector wraps objectsPanel and reports to this view. onEnabledChanged,
        // updateControls, addDescriptors and parseLivenessMode all dereference it.
        livenessSelector = new LivenessModeMenu(objectsPanel, this);
        livenessSelector.setIcon(Resources.LIVENESS_ICON);

        b.addItem(livenessSelector, MenuBuilder.PRIORITY_MEDIUM);
        b.addAction(livenessPanel, MenuBuilder.PRIORITY_MEDIUM);
        b.addSpacer(MenuBuilder.PRIORITY_MEDIUM);
    }

    @Override
    protected void layoutComponents(ToolBarBuilder b) {
        super.layoutComponents(b);

        b.addPlainButton(getSection().getObjectTree(),
                ToolBarBuilder.PRIORITY_LOW);
        b.appendSpacer(ToolBarBuilder.PRIORITY_LOW);
        b.addToggleButton(objectsPanel, ToolBarBuilder.PRIORITY_MEDIUM);
        b.addPlainButton(livenessPanel, ToolBarBuilder.PRIORITY_HIGH);
    }

    protected RecordedObjectsModel createLiveModel() {
        // The live model is non-contextual and the GC'd model is contextual.
        return new RecordedObjectsModel(this, false);
    }

    protected RecordedObjectsModel createGcedModel() {
        return new RecordedObjectsModel(this, true);
    }

    @Override
    protected TableViewModel createViewModel() {
        return new RecordedObjectsViewModel(this);
    }

    @Override
    protected void initComponents() {
        super.initComponents();

        objectsPanel = new LivenessModeButton(this);
        livenessPanel = new ResetGcHistoryAction();
        // Registers this view so the reset action's "resetGC" event reaches propertyChange.
        livenessPanel.addPropertyChangeListener(this);
        inclusionPanel = new ShowAllocationTreeAction(this);
        exclusionPanel = new ShowAllocationHotSpotsAction(this);
        super.initComponents();
    }

    @Override
    protected void initPanels() {
        super.initPanels();

        optionsLabelContainer = new LinkLabelPanel();
        optionsLabelContainer.getLabel().setName(RECORDING_OPTIONS_LABEL_NAME);

        recordingPanel = new RecordingOptionsPanel(this);
        installPanels();
    }

    @Override
    public void releaseResources() {
        super.releaseResources();
        recordingPanel.refreshLabel();
    }

    @Override
    protected void initLayout() {
        super.initLayout();

        // Registering the notice card here lets onAttach switch to it by name.
        addCard(recordingPanel, RECORD_NOTICE_NAME);
        noticePanel = new AttachModeWarningPanel();
        getContentPanel().add(noticePanel, BorderLayout.NORTH);

        // Brings all mode controls in line with the initial LIVE mode.
        updateControls();
    }

    @Override
    protected void addOptionsPanel(JPanel panel) {
        // Offline sections get no recording label or change link.
        if (!getSection().isOffline()) {
            panel.add(new JLabel(
                    AllocationSelectionPanel.RECORDED_ALLOCATIONS_LABEL));
            panel.add(optionsLabelContainer,
                    "growx, h " + ThemeColors.ROW_HEIGHT);
            HyperlinkButton button = new HyperlinkButton(
                    FrontendMessages.getMessage("change.link.label"),
                    (ActionEvent e) -> openOptionsDialog());
            button.setName(CHANGE_OPTIONS_LABEL_NAME);
            optionsLabelContainer.addLink(button);
        }
        super.addOptionsPanel(panel);
    }

    private void openOptionsDialog() {
        // The dialog opens showing the current mode. On confirm the chosen mode is applied, the
        // dialog's session is set on the event bus and the label is rewritten. Cancelling changes
        // nothing.
        if (optionsDialog == null) {
            FrontendContext ctx = (FrontendContext) getContext();
            optionsDialog = new AllocationOptionsDialog(ctx);
        }
        optionsDialog.setRecordingMode(viewMode);
        optionsDialog.setVisible2(true);
        if (!optionsDialog.isCanceled()) {
            setViewMode(optionsDialog.getRecordingMode());
            FrontendContext ctx = (FrontendContext) getContext();
            ctx.getEventBus().setSession(optionsDialog.getSession());
            updateRecordingLabel();
        }
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        // Lets "record" events from the object tree action start recording.
        getSection().getObjectTree().addPropertyChangeListener(this);
    }

    @Override
    protected void addDescriptors(List r) {
        super.addDescriptors(r);
        // The descriptor uses the selector's current label, so it reflects any mode set through
        // parseLivenessMode.
        r.add(new ItemDescriptor(
                LivenessMode.RADIO_LABEL,
                "livenessMode",
                livenessSelector.getSelectedLabel()));

        AllocationSettings as = ((FrontendContext) getContext()).getSessionConf()
                .getAllocationSettings();
        addRecordingRateParameter(as, r);
    }

    @Override
    protected void addExtraRows(List r) {
        super.addExtraRows(r);
        r.add(extraRow);
    }

    @Override
    public boolean applyProperties(Properties properties, ExportFormat format) {
        // Export mode is switched on before parsing, so it stays on even when the liveness value
        // is rejected.
        setExportMode(true);
        if (!parseLivenessMode(properties.getProperty("liveness", null))) {
            return false;
        }
        return super.applyProperties(properties, format);
    }

    private boolean parseLivenessMode(String value) {
        // A missing "liveness" property reaches fromValue as null; if no mode comes back, an error
        // is printed and applying the properties stops.
        LivenessMode mode = LivenessMode.fromValue(value);
        if (mode == null) {
            CommandLine.printError(AllocationMessages.format(
                    "liveness.mode.0.invalid.console", new Object[]{value}));
            return false;
        }
        livenessSelector.selectMode(mode);
        // viewMode is assigned directly rather than through setViewMode, so updateControls and
        // refreshView do not run here.
        viewMode = mode;
        return true;
    }

    @Override
    protected ObjectScope getRecordedObjectsType() {
        return ObjectScope.RECORDED_OBJECTS;
    }

    @Override
    public boolean isVisibleFor(SnapshotReader.RecordedState state) {
        return !state.hasAllocations();
    }

    @Override
    protected SortableTableModel2 createGcedModelView() {
        return createGcedModel();
    }

    @Override
    protected SortableTableModel2 createLiveModelView() {
        return createLiveModel();
    }
}
