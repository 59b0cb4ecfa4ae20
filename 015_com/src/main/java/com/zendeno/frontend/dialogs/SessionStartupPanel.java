/*
 * Builds the dialog shown before a profiling session starts, where the user reviews and edits the
 * owner's SessionConfig. Each call to setVisible(true) runs loadSettings, which captures the
 * settings key, fills the startup controls and calls refreshSettings. refreshSettings rewrites the
 * summary, hint and icon of every row, looking each row up in settingEntries under the same keys
 * that createSettingsPanel registered. Edit buttons and hint hyperlinks change the configuration
 * through SessionSettingsDialog or by switching the recording mode directly, then refresh the
 * rows. onOk writes the startup choices back, commits them and notifies the owner only when the
 * settings key differs from the one captured at load time.
 */
package com.zendeno.frontend.dialogs;

import com.welneria.framework.gui.PanelCustomizer;
import com.welneria.framework.gui.EnumComboBox;
import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.gui.HtmlPane;
import com.welneria.framework.gui.ComponentSpacer;
import com.welneria.framework.gui.StyledTextLabel;
import com.welneria.framework.gui.WidthGroup;
import com.welneria.framework.gui.GroupedLabel;
import com.welneria.framework.gui.DialogBase;
import com.welneria.framework.gui.DialogOption;
import com.welneria.framework.gui.commandlink.CommandLink;
import com.welneria.framework.gui.commandlink.CommandLinkOptions;
import com.welneria.framework.gui.popup.CommandLinkDialogs;
import com.zendeno.config.profiles.ProfileOptions;
import com.zendeno.config.triggers.Trigger;
import com.zendeno.config.filter.FilterRule;
import com.zendeno.config.filter.FilterType;
import com.zendeno.config.ConfigManager;
import com.zendeno.config.Probe;
import com.zendeno.config.ProbeCategory;
import com.zendeno.config.SessionConfig;
import com.zendeno.core.data.RetransformSource;
import com.zendeno.core.model.jvm.Retransformer;
import com.zendeno.core.request.VmExitHandling;
import com.zendeno.core.calltree.request.MethodCallRecordingType;
import com.zendeno.frontend.advancedcpu.MethodCallRecordingPanel;
import com.zendeno.frontend.dialogs.filters.FilterSettingsPanel;
import com.zendeno.frontend.dialogs.probes.ProbeSettingsPanel;
import com.zendeno.frontend.dialogs.profiles.editor.RecordingProfilesDialog;
import com.zendeno.frontend.dialogs.profiles.editor.RecordingProfileComboBox;
import com.zendeno.frontend.dialogs.triggers.TriggerSettingsPanel;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.RequestTrackingDialog;
import com.zendeno.platform.PropertyStore;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;

import net.miginfocom.swing.MigLayout;

public class SessionStartupPanel extends DialogBase implements HyperlinkListener {

    /**
     * These are the names given to components with setName. FILTERS, CALL_TREE_RECORDING and
     * TRIGGERS also serve as settingEntries keys and as the names of their Edit buttons.
     */
    public static final String VM_EXIT_HANDLING = "vmExitHandling";
    public static final String ENABLE_TRIGGERS = "enableTriggers";
    public static final String CONFIGURE_RECORDING_PROFILES_BUTTON = "configureRecordingProfilesButton";
    public static final String DESCRIPTION_SUFFIX = ".description";
    public static final String CONFIGURE_REQUEST_TRACKING_BUTTON = "configureRequestTrackingButton";

    public static final String FILTERS = "filters";
    public static final String CALL_TREE_RECORDING = "callTreeRecording";
    public static final String TRIGGERS = "triggers";

    private static final int PREFERRED_WIDTH = 650;
    private static final Icon STOP_ICON = DialogUtil.loadIcon("stop_16.png");
    private static final Icon WARNING_ICON = DialogUtil.loadIcon("warning_triangle_16.png");
    private static final Icon CHECK_ICON = DialogUtil.loadIcon("check_16.png");
    private static final Icon INFO_ICON = DialogUtil.loadIcon("information_16.png");

   
    /**
     * These are href values placed in the hint HTML. hyperlinkUpdate switches on the event
     * description, which carries the href text.
     */
    private static final String PROFILED_FILTERS_LINK = "profiledFilters";
    private static final String SAMPLING_LINK = "sampling";
    private static final String INSTRUMENTATION_LINK = "instrumentation";

    private FrontendContext owner;

    private OverheadPanel overheadNote;

    // Attach options
    private JPanel attachOptionsPanel;
    private JCheckBox recordArrayAllocationsCheckBox;
    
    private WidthGroup recordingProfileCombo;
    private RecordingProfileComboBox recordingProfileSelector;
    private JButton configureRecordingProfilesButton;
    private RecordingProfilesDialog recordingProfileEditor;
    private HtmlPane recordingProfileDescription;
    private JLabel warningLabel;

    private EnumComboBox<VmExitHandling> jvmExitActionCombo;
    private JCheckBox enableTriggersCheckBox;
    private JButton requestTrackingButton;
    private RequestTrackingDialog requestTrackingDialog;
    
    private RetransformSource targetJvm;
    /**
     * Holds one entry per settings row, keyed by setting name or ProbeCategory key. It is filled
     * while the settings panel is built and read by every refresh method, which expects each key
     * to be present.
     */
    private Map<String, SettingEntry> settingEntries = new HashMap<>();

    /**
     * Records the session settings key at load time so that onOk can tell whether anything changed
     * during this showing, including changes made through Edit dialogs and hint links.
     */
    private String originalSettingsKey;

    /**
     * addListeners runs last because it registers this dialog on buttons and the profile selector,
     * which exist only after createComponents has run.
     */
    public SessionStartupPanel(FrontendContext owner) {
        super(owner.getMainFrame());
        this.owner = owner;

        createComponents();
        initContent();
        initDialog();
        addListeners();
    }

    @Override
    protected String getDialogTitle() {
        return "Session Startup";
    }

    public void setTargetJvm(RetransformSource targetJvm) {
        this.targetJvm = targetJvm;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        // A profile change alters both the warning text and the overhead estimate, so both are
        // recomputed.
        if (source == recordingProfileSelector) {
            updateRecordingProfileDescription();
            applyRecordingProfile();
        } else if (source == configureRecordingProfilesButton) {
            openRecordingProfileEditor();
        } else if (source == requestTrackingButton) {
            openRequestTrackingDialog();
        } else {
            super.actionPerformed(e);
        }
    }

    /**
     * describeWarnings returns null when the selected profile has nothing to warn about; the icon
     * and the pane are then hidden together. Because visibility changes the content height, the
     * dialog is validated and its bounds are reset to match.
     */
    private void updateRecordingProfileDescription() {
        String description = RecordingOverhead.describeWarnings(recordingProfileSelector.getSelectedProfile());
        boolean hasDescription = description != null;
        warningLabel.setVisible(hasDescription);
        recordingProfileDescription.setVisible(hasDescription);
        if (hasDescription) {
            recordingProfileDescription.setText(description);
        }
        getContentPane().validate();
        setBounds(getDialogBounds());
    }

    @Override
    public void hyperlinkUpdate(HyperlinkEvent e) {
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            // The check comes before the switch, so no link can change settings on a JVM whose
            // settings are locked. A null target JVM counts as changeable.
            if (!isSettingsChangeable()) {
                 DialogUtil.showMessage(this, "Profiling settings are not changeable",
                        "The existing profiling settings in the JVM that you are connecting to are not changeable, so" +
                        " this action cannot be performed.", 2);
                return;
            }
            switch (e.getDescription()) {
                case PROFILED_FILTERS_LINK:
                    openSettingEditorWithCallback(FilterSettingsPanel.class, null, sp -> ((FilterSettingsPanel)sp)
                            .showProfiledPackages());
                    break;
                case SAMPLING_LINK:
                    if (DialogUtil.showConfirmation(this, "Switch to sampling", "Do you want to use sampling for method call recording?\n\n" +
                            "This reduces overhead and measurement distortions. However, allocation stack traces\n" +
                            "are only approximate and some features are not supported.", DialogOption.NO, DialogOption.YES,
                            3).isPositive()) {
                        // The hint texts depend on the recording mode, so all rows are refreshed
                        // right after the mode changes. The configuration is saved at once rather
                        // than waiting for OK.
                        owner.getSessionConf().setRecordingMode(MethodCallRecordingType.SAMPLING);
                        ConfigManager.getInstance().saveAsync();
                        refreshSettings();
                    }
                    break;
                case INSTRUMENTATION_LINK:
                    if (DialogUtil.showConfirmation(this, "Switch to instrumentation", "Do you want to use Instrumentation for method call recording?\n\n" +
                            "All features are supported and allocation stack traces are exact. However,\n" +
                            "overhead is higher and CPU call times may be distorted.", DialogOption.NO, DialogOption.YES, 3)
                            .isPositive()) {
                        owner.getSessionConf().setRecordingMode(MethodCallRecordingType.INSTRUMENTATION);
                        ConfigManager.getInstance().saveAsync();
                        refreshSettings();
                    }
                    break;
                // Any href other than the three known ones is ignored.
                default:
                    break;
            }
        }
    }

    private boolean isSettingsChangeable() {
        return targetJvm == null || targetJvm.areSettingsChangeable();
    }

    @Override
    public void setVisible(boolean b) {
        // Settings are reloaded before every showing, so the dialog always reflects the current
        // session configuration and the key compared in onOk is fresh.
        if (b) {
            loadSettings();
        }
        super.setVisible(b);
    }

    @Override
    protected int getPreferredDialogWidth() {
        return PREFERRED_WIDTH;
    }

    @Override
    protected int getPreferredDialogHeight() {
        return -1;
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        // An anonymous subclass supplies the caption text; the overhead values themselves come
        // from applyRecordingProfile.
        overheadNote = new OverheadPanel() {
            @Override
            protected String getCaption() {
                return "The overhead is composed of the selected profiling settings and the selected recording profile.";
            }
        };

        recordArrayAllocationsCheckBox = new JCheckBox("Record array allocations (not recommended)");

        recordingProfileSelector = new RecordingProfileComboBox();
        configureRecordingProfilesButton = new JButton("Configure");
        configureRecordingProfilesButton.setName(CONFIGURE_RECORDING_PROFILES_BUTTON);
        // It is built by createDescriptionPane, so links in the profile warning text are also
        // routed to hyperlinkUpdate.
        recordingProfileDescription = createDescriptionPane();
        warningLabel = new JLabel(WARNING_ICON);

        // One WidthGroup instance is shared by the three GroupedLabel instances in the Startup And
        // Exit section.
        recordingProfileCombo = new WidthGroup(true, false);
        jvmExitActionCombo = new EnumComboBox<>(VmExitHandling.values());
        jvmExitActionCombo.setName(VM_EXIT_HANDLING);
        enableTriggersCheckBox = new JCheckBox("Enable triggers");
        enableTriggersCheckBox.setName(ENABLE_TRIGGERS);
        requestTrackingButton = new JButton("Change Request Tracking Settings");
        requestTrackingButton.setName(CONFIGURE_REQUEST_TRACKING_BUTTON);
    }

    @Override
    protected boolean isCancelable() {
        return true;
    }

    /**
     * Sets the HTML body font one point below the Label.font size; for example, a 13-point label
     * font gives 12pt text. Every pane made here registers this dialog as its hyperlink listener.
     */
    private HtmlPane createDescriptionPane() {
        HtmlPane createLabel = new HtmlPane("");
        HTMLDocument doc = (HTMLDocument) createLabel.getDocument();
        doc.getStyleSheet().addRule("body {font-size : " +
                (UIManager.getFont("Label.font").getSize() - 1) + "pt; }");
        createLabel.addHyperlinkListener(this);
        return createLabel;
    }

    /**
     * If a name is registered twice, the later entry replaces the earlier one in settingEntries.
     */
    private SettingEntry createSettingEntry(String settingName, Class<? extends SettingsPanel> clazz, Object subPanelId) {
        SettingEntry entry = new SettingEntry(settingName, clazz, subPanelId);
        settingEntries.put(settingName, entry);
        return entry;
    }
    
    /**
     * Groups the components of one settings row. Being an inner class lets the Edit button lambda
     * call openSettingEditor on this dialog.
     */
    private class SettingEntry {
        
        private StyledTextLabel summaryLabel;
        private JLabel iconLabel;
        private HtmlPane descriptionPane;
        private JButton editButton;

        private SettingEntry(String settingName, final Class<? extends SettingsPanel> clazz, final Object subPanelId) {
            summaryLabel = new StyledTextLabel();
            descriptionPane = createDescriptionPane();
            descriptionPane.setName(settingName + DESCRIPTION_SUFFIX);
            iconLabel = new JLabel();

            editButton = new JButton("Edit");
            editButton.setName(settingName);
            // The captured panel class and sub-panel id decide which page SessionSettingsDialog
            // opens for this row.
            editButton.addActionListener(e -> openSettingEditor(clazz, subPanelId));
        }
    }

    @Override
    protected JComponent createMainComponent() {
        JPanel mainPanel = new JPanel(new MigLayout("insets 5, fillx, wrap", "[fill, grow]", "[][][]"));

        mainPanel.add(createSettingsPanel());
        // The field is assigned here because loadSettings toggles its visibility and onOk reads
        // it. With hidemode 2 the hidden panel takes no space.
        mainPanel.add(attachOptionsPanel = createAttachOptionsPanel(), "hidemode 2");
        mainPanel.add(createStartupPanel());

        mainPanel.add(overheadNote);

        return mainPanel;
    }

    private JPanel createSettingsPanel() {
        JPanel settingsPanel = new JPanel(new MigLayout("insets 0", "[][fill, grow][]"));
        EditorUiUtils.setTitledBorder(settingsPanel, "Settings");

        // Only the call tree and filters rows pass true and so get a hint line; their hint panes
        // are the only ones the refresh methods fill.
        addSettingRow("Call tree recording:", CALL_TREE_RECORDING, MethodCallRecordingPanel.class, null, true, settingsPanel);
        addSettingRow("Call tree filters:", FILTERS, FilterSettingsPanel.class, null, true,
                settingsPanel);
        addSettingRow("Trigger settings:", TRIGGERS, TriggerSettingsPanel.class, null, false,
                settingsPanel);

        // Adds one row per probe category, keyed by category.getKey(), which refreshProbeRow uses
        // to find the row again.
        for (ProbeCategory category : ProbeCategory.values()) {
            addSettingRow(category.getSettingsTitle() + ":", category.getKey(), ProbeSettingsPanel.class,
                    category, false, settingsPanel);
        }

        // The call tree icon is fixed here, while the filters icon is set each time by
        // refreshFiltersHint.
        settingEntries.get(CALL_TREE_RECORDING).iconLabel.setIcon(INFO_ICON);

        return settingsPanel;
    }

    private JPanel createAttachOptionsPanel() {
        JPanel panel = new JPanel(new MigLayout("wrap, insets 0", "[grow]", "[][]"));

        EditorUiUtils.setTitledBorder(panel, "Attach Options");
        panel.add(recordArrayAllocationsCheckBox);

        // The explanation is indented under the checkbox and is hidden along with the whole panel.
        panel.add(new HtmlPane("<small>If this option is selected, <b>many classes have to be "
                        + "instrumented</b> which creates a considerable overhead and might fail, depending on the "
                        + "PermGen space size of the garbage collector.</small>"), "growx," +
                " gapleft " + INDENT_GAP);

        return panel;
    }

    private void addSettingRow(String title, String settingName, Class<? extends SettingsPanel> clazz,
                               Object subPanelId, boolean t, JPanel settingsPanel) {
        SettingEntry settingEntry = createSettingEntry(settingName, clazz, subPanelId);
        settingsPanel.add(new JLabel(title));
        settingsPanel.add(settingEntry.summaryLabel);
        settingsPanel.add(settingEntry.editButton, "wrap");
        // The hint line skips the title column and splits one spanning cell between the icon and
        // the description, so both sit under the summary.
        if (t) {
            settingsPanel.add(settingEntry.iconLabel, "skip, spanx, split, aligny top, gaptop 0");
            settingsPanel.add(settingEntry.descriptionPane, "gapleft 5, growx, wrap");
        }
    }

    private JPanel createStartupPanel() {
        JPanel startupPanel = new JPanel(new MigLayout("wrap, hidemode 2, insets 0", "[][grow][]unrel[]"));
        EditorUiUtils.setTitledBorder(startupPanel, "Startup And Exit");

        startupPanel.add(new GroupedLabel(new JLabel("Initial recording profile:"), recordingProfileCombo));
        startupPanel.add(recordingProfileSelector, "growx");
        startupPanel.add(configureRecordingProfilesButton, "wrap");
        // The same skip-and-split layout as the setting hint lines, placing the warning icon and
        // text under the profile selector.
        startupPanel.add(warningLabel, "skip, spanx 2, split, aligny top, gaptop 0");
        startupPanel.add(recordingProfileDescription, "gapleft 5, growx, wrap");

        startupPanel.add(new GroupedLabel(new JLabel("JVM exit action:"), recordingProfileCombo));
        startupPanel.add(jvmExitActionCombo, "growx, spanx 2");

        JComponent createTriggerAndTrackingPanel = createTriggerAndTrackingPanel();
        startupPanel.add(new ComponentSpacer(createTriggerAndTrackingPanel));
        startupPanel.add(createTriggerAndTrackingPanel, "growx, spanx 3");
        return startupPanel;
    }

    private JComponent createTriggerAndTrackingPanel() {
        JPanel trackingPanel = new JPanel(new MigLayout("insets 0", "[][grow][]"));
        trackingPanel.add(new GroupedLabel(new JLabel(), recordingProfileCombo));
        trackingPanel.add(enableTriggersCheckBox, "skip");
        trackingPanel.add(requestTrackingButton, "alignx right");
        return trackingPanel;
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        recordingProfileSelector.addActionListener(this);
        configureRecordingProfilesButton.addActionListener(this);
        requestTrackingButton.addActionListener(this);
    }

    @Override
    protected void focusInitialComponent() {
        super.focusInitialComponent();
        getOkButton().requestFocus();
    }

    @Override
    protected void onOk() {
        SessionConfig conf = owner.getSessionConf();
        conf.setInitialProfileId(getSelectedProfileName());
        conf.setTriggersEnabled(enableTriggersCheckBox.isSelected());
        conf.setVmExitHandling(jvmExitActionCombo.getSelectedElement(), owner.getSessionMode());
        // The checkbox value is only honoured when the attach options were offered; otherwise
        // false is stored, so a leftover checkbox state cannot take effect.
        if (attachOptionsPanel.isVisible()) {
            conf.setRecordArrayAllocations(recordArrayAllocationsCheckBox.isSelected());
        } else {
            conf.setRecordArrayAllocations(false);
        }
        // Committed after all setters so the settings key reflects every change before the
        // comparison below.
        conf.commitChanges();

        // originalSettingsKey was captured by loadSettings when the dialog was shown. The owner is
        // notified and the configuration saved only when the key actually differs.
        if (!originalSettingsKey.equals(conf.getSettingsKey())) {
            owner.onSessionSettingsChanged();
            ConfigManager.getInstance().saveAsync();
        }

        super.onOk();
    }

    private String getSelectedProfileName() {
        ProfileOptions po = recordingProfileSelector.getSelectedProfile();
        // When no profile is selected, an empty id is stored.
        return po != null ? po.getId() : "";
    }

    private void openSettingEditor(Class<? extends SettingsPanel> clazz, Object subPanelId) {
        openSettingEditorWithCallback(clazz, subPanelId, null);
    }

    /**
     * Reuses the SessionSettingsDialog instance from getInstance and points it at the current
     * session and target JVM before showing it. The listener, if given, receives the opened panel;
     * the profiled-filters link uses it to call showProfiledPackages.
     */
    private void openSettingEditorWithCallback(Class<? extends SettingsPanel> clazz, Object subPanelId, SettingsPanel.PanelActivationListener pal) {
        SessionSettingsDialog dialog = SessionSettingsDialog.getInstance(this, owner);
        dialog.setSessionConf(owner.getSessionConf());
        dialog.openPageFor(clazz, subPanelId, pal);
        dialog.setActiveFilter(InstrumentationLimits.createPackageSource(targetJvm));
        dialog.setSessionStatus(targetJvm);
        // The result checks below run after setVisible returns, so they rely on the dialog being
        // modal.
        dialog.setVisible(true);

        // Rows are refreshed only for a confirmed edit that changed something; cancelling or an
        // unchanged save leaves the display as it was.
        if (!dialog.isCanceled() && dialog.isSettingsChanged()) {
            dialog.refreshAfterSave();
            refreshSettings();
        }
    }

    /**
     * The overhead estimate is updated first, then each row is rewritten from the configuration.
     * Sizing is deferred with invokeLater because the new text only affects layout after
     * validation has been processed.
     */
    private void refreshSettings() {
        applyRecordingProfile();
        SessionConfig conf = owner.getSessionConf();
        refreshCallTreeRow(conf);
        refreshFiltersRow(conf);
        refreshTriggersRow(conf);
        for (ProbeCategory category : ProbeCategory.values()) {
            refreshProbeRow(conf, category);
        }
        getContentPane().validate();
        // Need to wait for the layout update
        EventQueue.invokeLater(this::adjustSize);
    }

    private void applyRecordingProfile() {
        ProfileOptions options = recordingProfileSelector.getSelectedProfile();
        overheadNote.updateOverhead(owner.getSessionConf(), options);
    }

    /**
     * The mode text always starts the builder, so every appendCount here adds a comma first. For
     * example, instrumentation with 2 exceptional methods and 1 split method gives the mode text,
     * then ", {2:bold} exceptional methods, {1:bold} split method". Exceptional methods are listed
     * only in instrumentation mode.
     */
    private void refreshCallTreeRow(SessionConfig conf) {
        StyledTextLabel summaryLabel = settingEntries.get(CALL_TREE_RECORDING).summaryLabel;
        StringBuilder sb = new StringBuilder();
        sb.append(conf.getRecordingMode());
        int excNum = conf.getExceptionalMethodsConfig().getMethods().size();
        if (excNum > 0 && conf.getRecordingMode() == MethodCallRecordingType.INSTRUMENTATION) {
            appendCount(excNum, "exceptional method", sb);
        }
        int splitNum = conf.getSplitMethodsConfig().getMethods().size();
        if (splitNum > 0) {
            appendCount(splitNum, "split method", sb);
        }
        summaryLabel.setStyledText(sb.toString());

        refreshCallTreeHint(conf);
    }

    private void refreshCallTreeHint(SessionConfig conf) {
        MethodCallRecordingType probeMode = conf.getRecordingMode();
        String description;
        // Any recording mode other than these three throws, so a new mode needs its own case here.
        switch (probeMode) {
            case INSTRUMENTATION:
                description = "For low-overhead CPU profiling, <a href=\"" + SAMPLING_LINK + "\">switch to sampling</a>."
                        + (InstrumentationLimits.hasRetransformer(targetJvm) ? " Sampling is also safer when attaching to running JVMs." : "");
                break;
            case SAMPLING:
            case ASYNC_SAMPLING:
                description = "For all features including invocation counts, <a href=\"" + INSTRUMENTATION_LINK + "\">switch to instrumentation</a>.";
                break;
            default:
                throw new RuntimeException(probeMode.toString());
        }
        settingEntries.get(CALL_TREE_RECORDING).descriptionPane.setText(description);
    }

    private void refreshFiltersRow(SessionConfig conf) {
        StringBuilder sb = new StringBuilder();
        // Filters count as disabled only in a sampling mode with filtering turned off for
        // sampling; instrumentation always shows the rule count.
        boolean disabled = conf.getRecordingMode().isSampling() && conf.isFilteringDisabledForSampling();
        if (!disabled) {
            int filterCount = conf.getFilterConfig().getRules().size();
            if (filterCount == 0) {
                sb.append("No filter rules for method call recording defined");
            } else {
                appendCount(filterCount, "filter rule", sb);
                sb.append(" for method call recording");
            }
        } else {
            sb.append("Filters have been disabled for sampling");
        }
        settingEntries.get(FILTERS).summaryLabel.setStyledText(sb.toString());

        refreshFiltersHint(conf, disabled);
    }

    /**
     * Writes a count in the StyledTextLabel markup "{n:bold}", adds "s" to the unit unless the
     * count is 1, and puts ", " before it when the builder is not empty. For example, 3 with
     * "filter rule" on an empty builder gives "{3:bold} filter rules".
     */
    private void appendCount(int count, String unit, StringBuilder sb) {
        if (sb.length() > 0) {
            sb.append(", ");
        }
        sb.append("{").append(count).append(":bold} ").append(unit)
                .append(count == 1 ? "" : "s");
    }

    /**
     * Picks the hint and icon in this order: filters disabled gives info; instrumentation over the
     * class limit gives stop if the hard limit is exceeded, otherwise warning; otherwise the
     * choice depends on whether there are no rules, whether the first rule is COMPACT, or neither,
     * and instrumentation gets a warning or a check icon while sampling gets info or a check. The
     * class count is computed even in sampling mode but only used for instrumentation.
     */
    private void refreshFiltersHint(SessionConfig conf, boolean disabled) {
        String description;
        Icon icon;
        if (disabled) {
            description = "After you get an idea where the performance problem is located, "
                    + "it is recommended to <a href=\""  + PROFILED_FILTERS_LINK + "\">select profiled packages</a>.";
            icon = INFO_ICON;
        } else {
            List<FilterRule> filterRules = conf.getFilterConfig().getRules();
            boolean instrumentation = conf.getRecordingMode() == MethodCallRecordingType.INSTRUMENTATION;
            long numClasses = InstrumentationLimits.countRetransformClasses(targetJvm, owner.getSessionConf());
            InstrumentationLimits.Limit limit = InstrumentationLimits.getLimit(targetJvm);
            if (instrumentation && limit.exceedsLimit(numClasses)) {
                if (limit.isHardExceeded(numClasses)) {
                    icon = STOP_ICON;
                } else {
                    icon = WARNING_ICON;
                }
                String caption;
                // Only the first rule's type is checked; a leading COMPACT rule gets the plainer
                // wording.
                if (filterRules.size() > 0 && filterRules.get(0).getType() == FilterType.COMPACT) {
                    caption = "select profiled packages";
                } else {
                    caption = "select a more narrow set of profiled packages";
                }
                description = limit.describeExceeded(numClasses) + 
                            "Please <a href=\"" + PROFILED_FILTERS_LINK + "\">" + 
                            caption + "</a> or <a href=\"" + SAMPLING_LINK + "\">switch to sampling</a>.";
            } else {
                // No rules at all: instrumentation is warned about high overhead, while sampling
                // only gets a suggestion.
                if (filterRules.size() == 0) {
                    if (instrumentation) {
                        description = "Without filters, the overhead of instrumentation will be very high, "
                                + "and CPU times will be distorted. Please <a href=\"" + PROFILED_FILTERS_LINK + "\">"
                                + getFilterVerb() + " profiled packages</a>"
                                + " or <a href=\"" + SAMPLING_LINK + "\">switch to sampling</a>.";
                        icon = WARNING_ICON;
                    } else {
                        description = "After you get an idea where the performance problem is located, it is recommended to <a href=\"" +
                                PROFILED_FILTERS_LINK + "\">" + getFilterVerb() + " profiled packages.";
                        icon = INFO_ICON;
                    }
                } else if (filterRules.get(0).getType() == FilterType.COMPACT) {
                    if (instrumentation) {
                        description = "The configured exclusive filters may be too broad. "
                                + "In that case, the overhead of instrumentation "
                                + "may be very high, and CPU times will be distorted. Please <a href=\"" + PROFILED_FILTERS_LINK + "\">"
                                + getFilterVerb() + " profiled packages</a>"
                                + " or <a href=\"" + SAMPLING_LINK + "\">switch to sampling</a>.";
                        icon = WARNING_ICON;
                    } else {
                        description = "After you get an idea where the performance problem is located, it is recommended to <a href=\"" +
                                PROFILED_FILTERS_LINK + "\">" + getFilterVerb() + " profiled packages.";
                        icon = INFO_ICON;
                    }
                } else {
                    // Rules exist and the first one is not COMPACT, so profiled packages are
                    // treated as defined and shown with the check icon.
                    if (instrumentation) {
                        description = "Profiled packages have been defined." +
                                " If the overhead is too high, make your filters more specific or <a href=\"" + SAMPLING_LINK +
                                "\">switch to sampling</a>.";
                    } else {
                        description = "Profiled packages have been defined.";
                    }
                    icon = CHECK_ICON;
                }
                // Appended only for instrumentation, where the class count against the limit
                // matters.
                if (instrumentation) {
                    description += limit.describeWithin(numClasses);
                }
            }
        }
        SettingEntry settingEntry = settingEntries.get(FILTERS);
        settingEntry.descriptionPane.setText(description);
        settingEntry.iconLabel.setIcon(icon);
    }

    /**
     * The verb is "select" when the target JVM has a retransformer and "define" otherwise.
     */
    private String getFilterVerb() {
        return InstrumentationLimits.hasRetransformer(targetJvm) ? "select" : "define";
    }

    /**
     * Only enabled triggers are counted; disabled ones do not appear in the summary.
     */
    private void refreshTriggersRow(SessionConfig conf) {
        List<Trigger> triggers = conf.getTriggersConfig().getTriggers();
        int activeCount = 0;
        for (Trigger trigger : triggers) {
            if (trigger.isEnabled()) {
                activeCount++;
            }
        }
        StyledTextLabel summaryLabel = settingEntries.get(TRIGGERS).summaryLabel;

        if (activeCount > 0) {
            StringBuilder sb = new StringBuilder();
            appendCount(activeCount, "active trigger", sb);
            summaryLabel.setStyledText(sb.toString());
        } else {
            summaryLabel.setStyledText("No active triggers");
        }
    }

    /**
     * Counts the probes of this category that are enabled in the configuration, and adds script
     * probes only for categories where isProbes() is true. For example, 2 enabled probes and 1
     * script probe give "{2:bold} enabled " plus the item label plus "s, {1:bold} script probe".
     */
    private void refreshProbeRow(SessionConfig conf, ProbeCategory category) {
        int enabledCount = 0;
        for (Probe probe : Probe.values()) {
            if (category == probe.getCategory() && conf.isProbeEnabled(probe.getId())) {
                enabledCount++;
            }
        }
        int scriptCount;
        if (category.isProbes()) {
            scriptCount = conf.getScriptProbesConfig().getScriptProbes().size();
        } else {
            scriptCount = 0;
        }
        StyledTextLabel summaryLabel = settingEntries.get(category.getKey()).summaryLabel;
        if (enabledCount + scriptCount > 0) {
            StringBuilder sb = new StringBuilder();
            if (enabledCount > 0) {
                appendCount(enabledCount, "enabled " + category.getItemLabel(), sb);
            }
            if (scriptCount > 0) {
                appendCount(scriptCount, "script probe", sb);
            }
            summaryLabel.setStyledText(sb.toString());
        } else {
            summaryLabel.setStyledText("No enabled probes");
        }
    }

    /**
     * The settings key is captured before anything else, so changes made later in this showing are
     * detected by onOk.
     */
    private void loadSettings() {
        SessionConfig conf = owner.getSessionConf();
        originalSettingsKey = conf.getSettingsKey();
        Retransformer retransformer = InstrumentationLimits.findRetransformer(targetJvm);
        // Array allocation recording is offered only when a retransformer exists, supports it and
        // is not already recording; the checkbox is reset on every load.
        attachOptionsPanel.setVisible(retransformer != null && retransformer.canRecordArrayAllocations() && !retransformer.isRecordingArrayAllocations());
        recordArrayAllocationsCheckBox.setSelected(false);

        recordingProfileSelector.setSelectedItem(ConfigManager.getInstance().getTelemetryConfig().getProfile(conf.getInitialProfileId()));
        jvmExitActionCombo.setSelectedElement(conf.getVmExitHandling(owner.getSessionMode()));
        enableTriggersCheckBox.setSelected(conf.isTriggersEnabled());

        recordingProfileSelector.reloadProfiles();

        // Rows and the overhead note are refreshed before the profile warning text. The mode
        // query, if pending, opens last on top of a filled dialog.
        refreshSettings();
        updateRecordingProfileDescription();

        // The condition matches isSettingsChangeable, so the mode question is never asked for a
        // JVM whose settings are locked.
        if (conf.isRecordingModeQueryPending() && (targetJvm == null || targetJvm.areSettingsChangeable())) {
            showRecordingModeDialog();
        }
    }

    /**
     * Offers instrumentation, preselected sampling and, when available, async sampling. In attach
     * mode the sampling link is marked as recommended and its description gets an extra safety
     * note; without async sampling its title is plain "Sampling".
     */
    private void showRecordingModeDialog() {
        boolean attachMode = InstrumentationLimits.hasRetransformer(targetJvm);
        boolean isAsyncSamplingAvailable = isAsyncSamplingAvailable();

        List<CommandLink> links = new ArrayList<>();
        links.add(createModeLink(MethodCallRecordingType.INSTRUMENTATION));
        links.add(createModeLinkWithHint(MethodCallRecordingType.SAMPLING, (isAsyncSamplingAvailable ? MethodCallRecordingType.SAMPLING.toString
                () : "Sampling") + (attachMode ? " (Recommended)" : ""),
                attachMode ? " This mode is safer when attaching to running JVMs." : "").setPreselected(true));
        if (isAsyncSamplingAvailable) {
            links.add(createModeLink(MethodCallRecordingType.ASYNC_SAMPLING));
        }

        CommandLinkDialogs.showCommandLinkDialog(this, new CommandLinkOptions(links).setQuestion("How should method calls be recorded? ")
                .setDescription(RecordingModeHelp.tradeOffsNote + " You can change this setting at any time later on."),
                obj -> {
            // A null result means the dialog was closed without a choice. The pending flag then
            // stays set, so the question appears again on the next load.
            if (obj != null) {
                SessionConfig conf = owner.getSessionConf();
                conf.setRecordingMode((MethodCallRecordingType)obj.getUserObject());
                conf.setRecordingModeQueryPending(false);
                refreshSettings();
                ConfigManager.getInstance().saveAsync();
            }
        });
    }

    /**
     * Without a target JVM, platform properties decide availability; with one, the connected
     * session's VM capabilities decide.
     */
    private boolean isAsyncSamplingAvailable() {
        if (targetJvm == null) {
            PropertyStore ps = PropertyStore.getInstance();
            return ps.isAsyncSamplingPlatform() || ps.isAlternativeAsyncSamplingPlatform();
        } else {
            return owner.getProfilingSession().getVmCapabilities().isAsyncSamplingSupported();
        }
    }

    private CommandLink createModeLink(MethodCallRecordingType mode) {
        return createModeLinkWithHint(mode, mode.toString(), "");
    }

    /**
     * The mode is stored as the link's user object, which is how the dialog callback knows the
     * chosen mode.
     */
    private CommandLink createModeLinkWithHint(MethodCallRecordingType mode, String linkTitle, String suffix) {
        return new CommandLink(linkTitle)
                .setDescription(mode.getDescription() + suffix)
                .setActive(true)
                .setUserObject(mode)
                .setLinkName(mode.name())
                .setCustomizer(createModeDecorator(mode));
    }

    private PanelCustomizer createModeDecorator(MethodCallRecordingType mode) {
        return linkPanel -> linkPanel.add(RecordingModeHelp.createPanel(mode, TooltipMode.SWING), "newline, skip, growx");
    }

    /**
     * The dialog is created lazily and reused. If initialize returns false it is not shown, and
     * settings are stored and saved only when the user confirms.
     */
    private void openRequestTrackingDialog() {
        SessionConfig conf = owner.getSessionConf();
        if (requestTrackingDialog == null) {
            requestTrackingDialog = new RequestTrackingDialog(this);
        }
        if (requestTrackingDialog.initialize(conf, getDialogOwner())) {
            requestTrackingDialog.setSettings(conf.getRequestTrackingSettings());
            requestTrackingDialog.setVisible(true);
            if (!requestTrackingDialog.isCanceled()) {
                conf.setRequestTrackingSettings(requestTrackingDialog.getSettings());
                ConfigManager.getInstance().saveAsync();
            }
        }
    }

    /**
     * The editor is reused across openings. After a confirmed edit the profile list is reloaded
     * first, because edited or new profiles must be in the list before the editor's selection can
     * be chosen in it.
     */
    private void openRecordingProfileEditor() {
        if (recordingProfileEditor == null) {
            recordingProfileEditor = new RecordingProfilesDialog(this, owner);
        }
        recordingProfileEditor.setSelectedProfile(recordingProfileSelector.getSelectedProfile());
        recordingProfileEditor.setVisible(true);
        if (!recordingProfileEditor.isCanceled()) {
            ProfileOptions options = recordingProfileEditor.getSelectedProfile();
            recordingProfileSelector.reloadProfiles();
            // A null editor selection keeps whatever the reload left selected; the warning and
            // overhead are recomputed either way.
            if (options != null) {
                recordingProfileSelector.setSelectedItem(options);
            }
            updateRecordingProfileDescription();
            applyRecordingProfile();
        }
    }

}
