/*
 * Panel for recorded allocations that pairs a sampled allocations model on the left with a
 * recorded model on the right, plus controls for liveness mode, the record toggle and recording
 * options. The mode is held in the livenessMode field. It changes through viewMode property
 * events, the options dialog or loaded settings. setLivenessMode then syncs the combo, toolbar,
 * chooser action and toggle, and refreshes the view if it is showing. getSelectedObjects picks the
 * objects for each mode, and onShow chooses between the record notice card and the enabled card.
 */
package com.zendeno.frontend.aggregation;

import com.welneria.framework.gui.ChooserAction;
import com.welneria.framework.gui.LinkLabel;
import com.welneria.framework.gui.SizeConstants;
import com.welneria.framework.gui.menu.LayoutLevels;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.data.AllocationSettings;
import com.zendeno.core.comm.command.LivenessMode;
import com.zendeno.core.request.ProfileScope;
import com.zendeno.core.data.ClientState;
import com.zendeno.core.heap.ClassInstanceInfo;
import com.zendeno.core.heap.PackageNode;
import com.zendeno.core.heap.ProfileNode;
import com.zendeno.core.util.collections.hotspots.HotspotMap;
import com.zendeno.frontend.ActionHost;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.export.SelectableItem;
import com.zendeno.frontend.display.table.model.RowRenderer;
import com.zendeno.frontend.display.table.model.ViewModel;
import com.zendeno.frontend.format.text.numbers.RateFormatter;
import com.zendeno.frontend.settings2.AbstractObjectSettings;
import com.zendeno.frontend.settings2.RecordedObjectsSettingsView;
import com.zendeno.frontend.views.MemoryView;
import com.zendeno.frontend.views.MonitorPageListener;
import com.zendeno.frontend.views.ViewType;
import com.zendeno.frontend.allocation.ViewController;
import com.zendeno.frontend.views.aggregation.controls.LivenessModeSelector;
import com.zendeno.frontend.views.aggregation.controls.OptionsButton;
import com.zendeno.frontend.views.aggregation.controls.OptionsLabel;
import com.zendeno.frontend.views.aggregation.controls.RecordToggleAction;
import com.zendeno.settings.io.SettingsFilter;
import com.zendeno.settings.option.ObjectSource;

import java.beans.PropertyChangeEvent;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class RecordingView extends AggregationPanel implements MonitorPageListener {

    /**
     * Name given to the Change link in the level controls.
     */
    public static final String CHANGE_OPTIONS_LABEL_NAME = "changeRecordingOptionsLabel";
    /**
     * Name given to the label that describes the recorded allocations mode.
     */
    public static final String RECORDING_OPTIONS_LABEL_NAME = "recordingOptionsLabel";

    /**
     * Card name for the notice panel that onShow displays when recording has not started.
     */
    private static final String RECORD_NOTICE_NAME = "recordNotice";

    private LivenessModeAction modeAction;
    private RecordToggleAction recordToggle;
    private OptionsButton optionsButton;
    private OptionsLabel optionsLabel;
    private LivenessModeSelector livenessCombo;
    /**
     * Starts as LIVE; updateModeControls makes every mode control mirror this field.
     */
    private LivenessMode livenessMode = LivenessMode.LIVE;
    private RecordingOptionsLabel noticePanel;
    private NoArrayAllocationsWarning noticeComponent;
    private JLabel allocationLabel;
    private AllocationOptionsDialog optionsDialog;

    /**
     * Produces the mode, a comma and the session's recording rate as formatted by RateFormatter.
     * The allocation label shows this text.
     */
    public static String describeMode(LivenessMode mode, FrontendContext context) {
        StringBuilder result = new StringBuilder();
        result.append(mode);
        result.append(", ");
        RateFormatter.appendRate(result, context.getSessionConf().getRecordingRate(), true);
        return result.toString();
    }

    /**
     * Adds a Recording rate entry with the formatted rate as its text. Its value is clamped to at
     * least 1, so a rate of 0 is stored as "1".
     */
    public static void addRecordingRate(AllocationSettings allocations, List<SelectableItem> entries) {
        StringBuilder result = new StringBuilder();
        int rate = allocations.getRate();
        RateFormatter.appendRate(result, rate, true);
        entries.add(new SelectableItem("Recording rate", result.toString(), String.valueOf(Math.max(1, rate))));
    }

    public RecordingView(MemoryView session) {
        super(session);

        setViewType(ViewType.RECORDED_OBJECTS);
    }

    @Override
    public void setViewEnabled(boolean enable) {
        super.setViewEnabled(enable);

        // The liveness combo stays disabled for snapshot sessions even when the view is enabled.
        livenessCombo.setEnabled(enable && canEnableOptions());
    }

    /**
     * Returns the record toggle action, which LivenessToolbar adds to its menu.
     */
    public RecordToggleAction createLayoutPanel() {
        return recordToggle;
    }

    /**
     * Returns the liveness mode chooser action.
     */
    public ChooserAction isPackageLevel() {
        return modeAction;
    }

    public OptionsButton getOptionsButton() {
        return optionsButton;
    }

    public OptionsLabel getOptionsLabel() {
        return optionsLabel;
    }

    @Override
    public LivenessMode getRecorder() {
        return livenessMode;
    }

    @Override
    public boolean accepts(String eventType) {
        // Accepts only heapUsage events, and only while the view state is not frozen and the panel
        // is showing.
        return ! getViewState().isFrozen() && (eventType.equals("heapUsage") && isShowing());
    }

    /**
     * Sends the selected node to the session's start view controller, unless canChangeMode rejects
     * the current mode; applyEndPeriod does the same with the end controller.
     */
    public void applyStartPeriod() {
        if (canChangeMode()) {
            applyToSelection(getSession().getStartViewController());
        }
    }

    public void applyEndPeriod() {
        if (canChangeMode()) {
            applyToSelection(getSession().getEndViewController());
        }
    }

    /**
     * Any mode other than LIVE needs allocation resolution enabled in the profiling settings.
     * Without it, the user is asked to confirm live mode and the caller does nothing.
     */
    private boolean canChangeMode() {
        FrontendContext context = (FrontendContext)getContext();
        if (livenessMode != LivenessMode.LIVE && ! LivenessComboBox.isAllocResolutionEnabled(context.getProfilingSettings())) {
            LivenessComboBox.confirmLiveMode(getOwnerWindow(), context);
            return false;
        }
        return true;
    }

    /**
     * Nothing is sent when no node is selected. At package level, a PackageNode is passed by name;
     * otherwise the node goes as a one-element array. Both calls carry the current liveness mode.
     */
    private void applyToSelection(ViewController controller) {
        ProfileNode classInfo = getSelectedNode();
        if (classInfo == null) {
            return;
        }

        if (getAggregationLevel() == ProfileScope.PACKAGE && classInfo instanceof PackageNode) {
            controller.updateFromClassName(((PackageNode) classInfo).getName((HotspotMap) null), livenessMode);
        } else {
            controller.updateFromClasses(new ProfileNode[] {classInfo}, livenessMode);
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // Dispatches on the property name: viewMode, resetGC and a record event whose value is
        // true are handled here, and every other event goes to the superclass.
        if (event.getPropertyName().equals("viewMode")) {
            // viewMode events carry the new LivenessMode as their value.
            setLivenessMode((LivenessMode) event.getNewValue());
        } else if (event.getPropertyName().equals("resetGC")) {
            ((FrontendContext)getContext()).getActionHost().clearGcData();
            // After the GC data is cleared, recording is turned back on and the data is reloaded
            // unless the view state is frozen.
            setRecordingEnabled(true);

            if (! getViewState().isFrozen()) {
                refreshData();
            }
        } else if (event.getPropertyName().equals("record") && (Boolean) event.getNewValue()) {
            // A record event with a false value skips this branch and reaches the superclass.
            enableRecording();
        } else {
            super.propertyChange(event);
        }
    }

    /**
     * A mode equal to the current one is ignored, so repeated events cause no refresh. A hidden
     * view updates its controls but is not refreshed.
     */
    private void setLivenessMode(LivenessMode mode) {
        if (livenessMode != mode) {
            livenessMode = mode;

            updateModeControls();
            if (isShowing()) {
                refreshView();
            }
        }
    }

    /**
     * The combo's selectMode returns the index given to the chooser action. The row renderer cast
     * holds because createRowRenderer returns a LivenessToolbar. The record toggle is visible only
     * outside LIVE mode.
     */
    private void updateModeControls() {
        int index = livenessCombo.selectMode(livenessMode);
        ((LivenessToolbar)getRowRenderer()).setLivenessMode(livenessMode);
        modeAction.setSelectedIndex(index);
        ((LivenessModeSelector) modeAction.getChooser()).selectMode(livenessMode);

        recordToggle.putValue("buttonVisible", livenessMode != LivenessMode.LIVE);
    }

    @Override
    public int getObjectCount() {
        // Counts the view state's objects against the context's snapshot.
        return getViewState().countObjects(((FrontendContext)getContext()).getSnapshot());
    }

    @Override
    protected void updateEnabledState(boolean enabled) {
        super.updateEnabledState(enabled);

        // The record toggle is disabled while the host is already recording. Like the combo, the
        // mode action stays disabled for snapshots.
        boolean recording = ((FrontendContext)getContext()).getActionHost().isRecording();
        modeAction.setEnabled(enabled && canEnableOptions());
        recordToggle.setEnabled(!recording && enabled);
    }

    private boolean canEnableOptions() {
        return ! getSession().isSnapshot();
    }

    @Override
    protected void updateActionState(boolean enabled) {
        super.updateActionState(enabled);

        // The options controls need both the enabled flag and an active action host. At package
        // level, a PackageNode whose name is an array or primitive class name disables them too.
        boolean active = enabled && ((FrontendContext)getContext()).getActionHost().isActive();

        if (active) {
            ProfileNode classInfo = getSelectedNode();
            if (getAggregationLevel() == ProfileScope.PACKAGE && classInfo instanceof PackageNode) {
                String className = ((PackageNode) classInfo).getName((HotspotMap) null);
                active = !ClassInstanceInfo.isArrayClassName(className) && !ClassInstanceInfo.isPrimitiveClassName(className);
            }
        }
        optionsButton.setEnabled(active);
        optionsLabel.setEnabled(active);
    }

    @Override
    public void onShow() {
        super.onShow();

        FrontendContext context = (FrontendContext)getContext();
        // The notice card is shown only when recording does not start on open, the host is not
        // recording and the session's mode action is inactive. The controls then stay disabled
        // until enableRecording runs.
        if (! context.getSessionConf().isRecordingOnStart() && ! context.getActionHost().isRecording() && ! getSession().getModeAction().isActive()) {
            showCard(RECORD_NOTICE_NAME);
            updateEnabledState(false);
        } else {
            enableRecording();
        }
        // The array warning is visible while the host is not recording arrays.
        noticeComponent.setVisible(! context.getActionHost().isRecordingArrays());
    }

    @Override
    protected void onViewRefreshed() {
        super.onViewRefreshed();
        // Updates the mode and rate text after every refresh.
        refreshNoticeLabel();
    }

    private void refreshNoticeLabel() {
        allocationLabel.setText(describeMode(livenessMode, (FrontendContext)getContext()));
    }
    
    /**
     * Switches to the enabled card and turns the controls on. It is called from onShow and from
     * record events.
     */
    public void enableRecording() {
        showCard("enabled");
        updateEnabledState(true);
    }

    @Override
    public boolean hasSelection() {
        return true;
    }

    @Override
    protected void refreshData() {
        // The view is reset and an update requested only while the action host is active;
        // otherwise the data is left as is.
        ActionHost host = ((FrontendContext)getContext()).getActionHost();
        if (host.isActive()) {
            resetView();
            host.requestUpdate();
        }
    }

    @Override
    protected Set<ClassInstanceInfo> getSelectedObjects() {
        MemoryView session = getSession();
        Set<ClassInstanceInfo> result;
        if (livenessMode == LivenessMode.GCED) {
            result = session.getGcedObjects();
        } else if (livenessMode == LivenessMode.ALL) {
            result = ClassInstanceInfo.union(session.getClassFilters(), session.getGcedObjects());
        } else {
            result = session.getClassFilters();
        }
        return result;
    }

    @Override
    protected Set<ClassInstanceInfo> getAllObjects() {
        // All objects are the class filters, whatever the mode.
        return getSession().getClassFilters();
    }

    @Override
    protected AbstractObjectSettings createSettingsView() {
        return new RecordedObjectsSettingsView((FrontendContext) getContext());
    }

    @Override
    protected void populateMenu(MenuBuilder menu) {
        // Items go into priority groups: 40 for the options, 50 for the session mode action, and
        // 60 for the liveness combo and record toggle. Separators follow groups 50 and 60.
        super.populateMenu(menu);

        menu.add(getSession().getModeAction(), MenuBuilder.PRIORITY_NORMAL + 50);
        menu.addSeparator(MenuBuilder.PRIORITY_NORMAL + 50);
        menu.add(optionsButton, MenuBuilder.PRIORITY_NORMAL + 40);
        menu.add(optionsLabel, MenuBuilder.PRIORITY_NORMAL + 40);

        // The combo is created here, so setViewEnabled, updateModeControls and
        // applyAggregationLevel rely on populateMenu having run.
        livenessCombo = new LivenessModeSelector(modeAction, this);
        livenessCombo.setIcon(DialogUtil.LIVENESS_ICON);
        menu.add(livenessCombo, MenuBuilder.PRIORITY_NORMAL + 60);
        menu.add(recordToggle, MenuBuilder.PRIORITY_NORMAL + 60);
                    menu.addSeparator(MenuBuilder.PRIORITY_NORMAL + 60);
    }
    
    @Override
    protected void layoutLevels(LayoutLevels levels) {
        super.layoutLevels(levels);

        levels.addAction(getSession().getModeAction(), LayoutLevels.GROUP_VIEW);

        levels.addSeparator(LayoutLevels.GROUP_VIEW);
        // The chooser action goes at normal priority plus 55, and the record toggle is added as a
        // high-priority button.
        levels.addAction(modeAction, LayoutLevels.PRIORITY_NORMAL + 55);
        levels.addButton(recordToggle, LayoutLevels.PRIORITY_HIGH + 30);
    }

    /**
     * Unsampled model, which shows no info text.
     */
    protected AllocationsView createRecordedModel() {
        return new AllocationsView(this, false);
    }

    /**
     * Sampled model, which shows the info text about estimated sizes.
     */
    protected AllocationsView createAllocationsModel() {
        return new AllocationsView(this, true);
    }

    @Override
    protected RowRenderer createRowRenderer() {
        return new LivenessToolbar(this);
    }

    @Override
    protected void initActions() {
        super.initActions();

        // updateModeControls, populateMenu and layoutLevels use these fields, so they stay null
        // until initActions runs.
        modeAction = new LivenessModeAction(this);
        recordToggle = new RecordToggleAction();
        // Listening to the toggle routes its record property events into propertyChange.
        recordToggle.addPropertyChangeListener(this);
        optionsButton = new OptionsButton(this);
        optionsLabel = new OptionsLabel(this);
        super.initActions();
    }

    @Override
    protected void initComponents() {
        super.initComponents();

        // The text is set later by refreshNoticeLabel.
        allocationLabel = new JLabel();
        allocationLabel.setBorder(SizeConstants.LABEL_BORDER);
        allocationLabel.setName(RECORDING_OPTIONS_LABEL_NAME);
        noticePanel = new RecordingOptionsLabel(this);
        layoutComponents();
    }

    @Override
    public void updateTexts() {
        super.updateTexts();

        noticePanel.updateLabel();
    }

    @Override
    protected void buildContent() {
        super.buildContent();

        // Registers the notice panel as the card that onShow switches to.
        addCard(noticePanel, RECORD_NOTICE_NAME);

        noticeComponent = new NoArrayAllocationsWarning();
        // Places the warning at the top of the content panel; onShow controls its visibility.
        getContentPanel().add(noticeComponent, "North");

        // Syncs every mode control with the current mode once the content exists.
        updateModeControls();
    }

    @Override
    protected void addLevelControls(JPanel panel) {
        // The recording description and the Change link appear only for non-snapshot sessions,
        // ahead of the superclass controls.
        if (! getSession().isSnapshot()) {
            panel.add(new JLabel("Recorded allocations:"));
            panel.add(allocationLabel, "growx, h " + SizeConstants.LABEL_HEIGHT);
            LinkLabel changeLabel = new LinkLabel("Change", event -> openOptionsDialog());
            changeLabel.setName(CHANGE_OPTIONS_LABEL_NAME);
            panel.add(changeLabel);
        }

        super.addLevelControls(panel);
    }

    private void openOptionsDialog() {
        // The dialog is created once, reused, and preloaded with the current mode on each open.
        if (optionsDialog == null) {
            optionsDialog = new AllocationOptionsDialog((FrontendContext)getContext());
        }

        optionsDialog.setLiveness(livenessMode);
        optionsDialog.setVisibleState(true);
        // On confirm, the mode and recording settings are applied and the label is refreshed. A
        // cancel leaves everything unchanged.
        if (! optionsDialog.isCanceled()) {
            setLivenessMode(optionsDialog.getLiveness());
            ((FrontendContext)getContext()).getActionHost().applyRecordingSettings(optionsDialog.getRecordingSettings());

            refreshNoticeLabel();
        }
    }

    @Override
    protected void registerListeners() {
        super.registerListeners();
        // Listening to the session's mode action routes its property events into propertyChange.
        getSession().getModeAction().addPropertyChangeListener(this);
    }

    @Override
    protected void addDetails(List list) {
        super.addDetails(list);

        // Details show the combo's description of the mode and the rate from the session's
        // allocation settings.
        list.add(new SelectableItem("Liveness mode", livenessCombo.getDescription()));

        addRecordingRate(((FrontendContext)getContext()).getSessionConf().getAllocationSettings(), list);
    }

    @Override
    protected void addOptions(List list) {
        super.addOptions(list);

        list.add(aggregationLevelOption);
    }

    @Override
    public boolean loadSettings(Properties properties, SettingsFilter filter) {
        // Restoring is set first. A missing or unknown liveness property makes loading fail before
        // the superclass settings are read.
        setRestoring(true);

        if (! applyAggregationLevel(properties.getProperty("liveness", null))) {
            return false;
        }

        return super.loadSettings(properties, filter);
    }

    /**
     * Resolves the label through LivenessMode.fromLabel; when nothing matches, it logs to standard
     * error and returns false. On a match it sets the combo and the field directly, without
     * setLivenessMode, so no refresh or full control update happens.
     */
    private boolean applyAggregationLevel(String name) {
        LivenessMode mode = LivenessMode.fromLabel(name);
        if (mode == null) {
            System.err.println("Could not find liveness mode with name \"" + name + "\"");
            return false;
        }

        livenessCombo.selectMode(mode);
        livenessMode = mode;

        return true;
    }

    @Override
    protected ObjectSource getObjectFilter() {
        return ObjectSource.RECORDED_OBJECTS;
    }

    @Override
    public boolean isVisibleFor(ClientState.Capabilities capabilities) {
        // The view is hidden when the capabilities report it as unsupported.
        return ! capabilities.isUnsupported();
    }

    @Override
    protected ViewModel createLeftModel() {
        // The left side shows the sampled allocations model and the right side shows the recorded
        // one.
        return createAllocationsModel();
    }

    @Override
    protected ViewModel createRightModel() {
        return createRecordedModel();
    }
}
