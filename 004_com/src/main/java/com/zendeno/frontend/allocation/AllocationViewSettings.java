/*
 * Settings dialog content for the allocation views. The user picks either all classes cumulated or
 * a selected class or package, a liveness mode, and whether allocation views update automatically.
 * The selectors are null until initComponents runs; bindListeners then registers this object for
 * mode and liveness events. selectPackage and selectClasses check class resolution, reset the
 * dialog and switch it to selected mode. Apply refuses an empty selection, while close only stores
 * the auto-update flag.
 */
package com.zendeno.frontend.allocation;

import com.welneria.framework.gui.DescriptionLabels;
import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.UiConstants;
import com.zendeno.config.ConfigManager;
import com.zendeno.config.SessionConfig;
import com.zendeno.core.config.SnapshotFormat;
import com.zendeno.core.config.classes.info.ClassInfo;
import com.zendeno.core.config.heap.LivenessType;
import com.zendeno.core.config.heap.SelectionModel;
import com.zendeno.core.config.heap.recording.AllocationRecordingMode;
import com.zendeno.core.events.HeapNode2;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.windows.FrameSession;
import com.zendeno.frontend.display.base.ClassSelector;
import com.zendeno.frontend.views.memory.LivenessSelector;
import com.zendeno.frontend.views.memory.MemoryViewIds;
import com.zendeno.frontend.views.toolbar.settings.ViewSettingsBase;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import static com.welneria.framework.gui.GuiUtils.setTitledBorder;
import static com.zendeno.frontend.FrontendMessages.buildText;
import static com.zendeno.frontend.FrontendMessages.getMessage;

public class AllocationViewSettings extends ViewSettingsBase implements ClassSelector.ClassResolutionListener {

    public static final String AUTO_UPDATE_CHECKBOX_NAME = "autoUpdateCheckBox";

    private static final int DEFAULT_INDEX = -1;
    private static final int DEFAULT_OFFSET = -400;

    /**
     * The selected mode decides whether classSelector is enabled and whether getSelectionName and
     * isCumulated report all classes.
     */
    private RadioButtonGroup<ClassSelectionMode> modeSelector;
    private ClassSelector classSelector;
    private LivenessSelector livenessSelector;
    /**
     * Loaded from the session config each time the dialog is shown, and written back on apply and
     * on close.
     */
    private JCheckBox autoUpdateCheckBox;

    public AllocationViewSettings(MainWindow frontendApp) {
        super(frontendApp, MemoryViewIds.ALLOCATION_SETTINGS);
    }

    protected MainWindow getFrontendApp() {
        return (MainWindow) super.getSessionModel();
    }

    @Override
    public boolean checkClassResolutionEnabled(Window parent) {
        if (parent == null) {
            parent = getWindow();
        }
        return ClassResolution.ensureEnabled(parent, getSession());
    }

    public ClassSelector getClassSelector() {
        return classSelector;
    }

    public ClassInfo findClass(String className ) {
        return classSelector.findClass(className);
    }

    public LivenessType getLiveness() {
        return livenessSelector.getLiveness();
    }

    public SelectionModel getSelectionModel() {
        return classSelector.getSelectionModel();
    }

    /**
     * In cumulated mode the class selector's contents are ignored and the all-classes name is
     * returned, even if a class is still entered.
     */
    public String getSelectionName() {
        if (modeSelector.isSelected(ClassSelectionMode.ALL_CUMULATED)) {
            return SelectionModel.ALL_CLASSES;
        } else {
            return classSelector.getSelectionName();
        }
    }

    /**
     * Makes two corrections. Liveness is forced back to LIVE when the session config does not
     * support non-live data. The mode switches to cumulated when recording is live and GCed
     * without class resolution and nothing is selected.
     */
    public void updateLiveness() {
        SessionConfig config = getSession().getSessionConf();
        if (!LivenessSelector.supportsNonLive(config) && livenessSelector.getLiveness() != LivenessType.LIVE) {
            livenessSelector.setLiveness(LivenessType.LIVE);
        }

        if (config.getAllocationRecordingMode() == AllocationRecordingMode.LIVE_AND_GCED_WO_CLASS_RES &&
            !classSelector.hasSelection()) {
            modeSelector.select(ClassSelectionMode.ALL_CUMULATED);
        }
    }

    /**
     * Restores cumulated mode, an empty class selector and LIVE. updateEnabledState then disables
     * the class selector, because the mode is no longer SELECTED.
     */
    public void resetSelection() {
        modeSelector.select(ClassSelectionMode.ALL_CUMULATED);
        classSelector.clear();
        livenessSelector.setLiveness(LivenessType.LIVE);
        updateEnabledState();
    }

    /**
     * Returns false with no changes when class resolution stays disabled. Otherwise the dialog is
     * reset and switched to selected mode with the given liveness before the lookup. A package
     * that is not found therefore still leaves the dialog in selected mode, with an alert naming
     * the package.
     */
    public boolean selectPackage(String packageName, LivenessType liveness, Window parent) {
        if (!checkClassResolutionEnabled(parent)) {
            return false;
        }

        applySelection(liveness);

        if (!classSelector.select(new SelectionModel(packageName), true)) {
            DialogUtil.showMessage(parent, buildText("package.0.not.found.alert",
                                                    "The package {0,comment:package name}\n" +
                                                    "could not be found.\n").format(packageName), null, 0);

            return false;
        }

        return true;
    }

    /**
     * Unlike selectPackage, a non-LIVE request is refused before any reset when non-live data is
     * unavailable. The class selector's result is ignored, so true is returned whenever the
     * selection was attempted.
     */
    public boolean selectClasses(HeapNode2[] nodes, LivenessType liveness, Window parent) {
        if (!checkClassResolutionEnabled(parent)) {
            return false;
        }

        if (liveness != LivenessType.LIVE && !livenessSelector.isNonLiveAvailable()) {
            livenessSelector.showNonLiveUnavailable(parent);
            return false;
        }

        applySelection(liveness);
        classSelector.select(new SelectionModel(nodes, getSession().getClassData().getClassIndex()), true);
        return true;
    }

    public void setLiveness(LivenessType liveness) {
        livenessSelector.setLiveness(liveness);
    }

    /**
     * Trace: resetSelection ends in cumulated mode and calls updateEnabledState, which disables
     * the class selector. Selecting SELECTED and calling it again enables it. Liveness is set last
     * so that it replaces the LIVE value put in by the reset.
     */
    private void applySelection(LivenessType liveness) {
        resetSelection();
        modeSelector.select(ClassSelectionMode.SELECTED);
        updateEnabledState();
        livenessSelector.setLiveness(liveness);
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        Object source = ev.getSource();
        if (modeSelector.isButtonSource(source)) {
            updateEnabledState();
        } else {
            super.actionPerformed(ev);
        }
    }

    public boolean isCumulated()
    {
        return modeSelector.isSelected(ClassSelectionMode.ALL_CUMULATED);
    }

    @Override
    protected int getDefaultIndex() {
        return DEFAULT_INDEX;
    }

    @Override
    protected int getDefaultOffset() {
        return DEFAULT_OFFSET;
    }

    @Override
    protected void initComponents() {
        super.initComponents();

        modeSelector = new RadioButtonGroup<ClassSelectionMode>(ClassSelectionMode.values());
        classSelector = new ClassSelector(getSession().getClassData());
        classSelector.setResolutionListener(this);
        livenessSelector = new LivenessSelector(getSession());

        autoUpdateCheckBox = new JCheckBox(getMessage("auto.update.allocation.views.checkbox"), true);
        autoUpdateCheckBox.setName(AUTO_UPDATE_CHECKBOX_NAME);
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();

        modeSelector.addActionListener(this);
        livenessSelector.addActionListener(this);
    }

    @Override
    protected void refreshSelection() {
        super.refreshSelection();
        updateEnabledState();
    }

    private void updateEnabledState()
    {
        boolean selected = modeSelector.isSelected(ClassSelectionMode.SELECTED);
        classSelector.setEnabled(selected);
    }

    @Override
    protected JComponent createContent()
    {
        JPanel panel = new JPanel(new MigLayout("insets 0, hidemode 3, wrap", "[grow, fill]"));

        panel.add(createTypePanel());
        panel.add(createUpdateOptionsPanel());

        return panel;
    }

    private JPanel createTypePanel()
    {
        JPanel typePanel = new JPanel(new MigLayout("wrap, insets 0", "[grow]"));
        setTitledBorder(typePanel, getMessage("type.of.allocations.title"));

        modeSelector.addTo(typePanel);
        typePanel.add(classSelector, "growx, gapleft" + UiConstants.radioButtonWidth);

        typePanel.add(new JLabel(getMessage("liveness.mode.label")), "newline para, split");
        livenessSelector.addTo(typePanel);

        return typePanel;
    }

    private JPanel createUpdateOptionsPanel() {
        JPanel updatePanel = new JPanel(new MigLayout("wrap, insets 0", "[grow]"));
        setTitledBorder(updatePanel, getMessage("update.options.title"));

        updatePanel.add(autoUpdateCheckBox);
        DescriptionLabels.addBelow(autoUpdateCheckBox, updatePanel,
                                  getMessage("allocation.statistics.auto.update",
                                    "For large heaps, calculating the allocation call tree and hot spots can take a considerable amount of time. " +
                                    "Auto-updating these views can add significant overhead in this case."));
        return updatePanel;
    }

    @Override
    protected String getSubtitle() {
        return "";
    }

    @Override
    protected boolean isResizable() {
        return false;
    }

    @Override
    protected boolean confirmApply() {
        if (modeSelector.isSelected(ClassSelectionMode.SELECTED) &&
            classSelector.isSelectionEmpty()) {
            classSelector.focusInput();
            DialogUtil.showMessage(getWindow(), getMessage("select.class.or.package.alert"), null, 2);
            return false;
        }

        saveAutoUpdateSetting();
        ConfigManager.getInstance().saveConfig();
        return true;
    }

    @Override
    protected boolean confirmClose() {
        saveAutoUpdateSetting();
        return true;
    }

    private void saveAutoUpdateSetting()
    {
        getSession().getSessionConf().setAutoUpdateAllocationViews(autoUpdateCheckBox.isSelected());
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        if (visible) {
            boolean isSnapshot = getSession().getSessionInfo().isSnapshot();
            SessionConfig sessionConf = getSession().getSessionConf();
            autoUpdateCheckBox.setSelected(!isSnapshot && sessionConf.isAutoUpdateAllocationViews());
            autoUpdateCheckBox.setEnabled(!isSnapshot);
            livenessSelector.setEnabled(getFrontendApp().getSessionInfo().getFormat() != SnapshotFormat.JFR);
        }
        super.onVisibilityChanged(visible);
    }

    @Override
    protected FrameSession getSessionModel() {
        return getFrontendApp();
    }

    /**
     * Labels are fetched through getMessage once, when the enum is initialized, and toString
     * returns them.
     */
    public enum ClassSelectionMode {
        ALL_CUMULATED(getMessage("allocations.class.selection.all.cumulated")),
        SELECTED(getMessage("allocations.class.selection.selected"));

        private String label;

        ClassSelectionMode(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
