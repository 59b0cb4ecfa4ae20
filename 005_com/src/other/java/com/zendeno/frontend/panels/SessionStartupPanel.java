/*
 * Dialog shown before a session starts that summarizes and edits the session's profiling settings
 * held in frame.getSessionConf(). Showing it calls loadSettings, which snapshots the settings
 * string, fills the controls from the config and runs refresh to rebuild the summary rows: call
 * tree recording, filters, triggers and one row per probe category. Edit buttons and links in the
 * rows' descriptions open settings dialogs or switch the recording mode, and each change is
 * written straight into the shared config. applySize writes the remaining controls back and saves
 * only if the settings string differs from the snapshot. setSession should be called before
 * showing, because loadSettings, the descriptions and the availability checks read the session.
 */
package com.zendeno.frontend.panels;

import com.zendeno.frontend.FrontendMessages;

import com.welneria.framework.gui.ConfirmChoice3;
import com.welneria.framework.gui.AbstractDialog;
import com.welneria.framework.gui.EnumComboPanel;
import com.welneria.framework.gui.FollowingSpacer;
import com.welneria.framework.gui.GroupedLabel;
import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.gui.Messages2;
import com.welneria.framework.gui.PanelCustomizer;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.ValueLabel;
import com.welneria.framework.gui.WidthGroup;
import com.welneria.framework.gui.commandlink.CommandLink;
import com.welneria.framework.gui.commandlink.CommandLinkPanel;
import com.welneria.framework.gui.dialog.ModalDialog;
import com.zendeno.core.calltree.request.MethodCallRecordingType;
import com.zendeno.core.calltree.request.VmExitHandling;
import com.zendeno.core.snapshot.ClassFilterData;
import com.zendeno.core.snapshot.LoadInfo;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.TrackingTypesDialog;
import com.zendeno.frontend.methodviews.MethodCallRecordingView;
import com.zendeno.frontend.panels.filters.FilterSettingsView;
import com.zendeno.frontend.probes.BuiltInProbesPanel;
import com.zendeno.frontend.profiles.RecordingProfileComboBox;
import com.zendeno.frontend.profiles.RecordingProfilesDialog;
import com.zendeno.frontend.triggers.TriggersViewPanel;
import com.zendeno.probe.Platform;
import com.zendeno.config.ConfigManager;
import com.zendeno.settings.Probe2;
import com.zendeno.settings.ProbeCategory;
import com.zendeno.settings.SessionConfig2;
import com.zendeno.filter.FilterConfig;
import com.zendeno.filter.FilterRuleType;
import com.zendeno.settings3.ProfileFilter;
import com.zendeno.trigger.Trigger;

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
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import net.miginfocom.swing.MigLayout;

/**
 * Listens to its own description labels. Each link's href is one of the link key constants below
 * and arrives as the event description.
 */
public class SessionStartupPanel extends AbstractDialog implements HyperlinkListener {

    /**
     * Names given with setName to the VM exit combo and the triggers check box.
     */
    public static final String VM_EXIT_HANDLING = "vmExitHandling";
    public static final String ENABLE_TRIGGERS = "enableTriggers";

    public static final String CONFIGURE_RECORDING_PROFILES_BUTTON = "configureRecordingProfilesButton";

    // for components with links to settings dialogs
    public static final String DESCRIPTION_SUFFIX = ".description";

    /**
     * FILTERS, CALL_TREE_RECORDING and TRIGGERS are also keys into settingRows and names for each
     * row's edit button. The row's description label gets the same name plus DESCRIPTION_SUFFIX.
     */
    public static final String CONFIGURE_REQUEST_TRACKING_BUTTON = "configureRequestTrackingButton";
    public static final String FILTERS = "filters";
    public static final String CALL_TREE_RECORDING = "callTreeRecording";
    public static final String TRIGGERS = "triggers";
    private static final int DEFAULT_WIDTH = 700;
    private static final Icon STOP_ICON = DialogUtil.loadIcon("stop_16.png");
    private static final Icon WARNING_ICON = DialogUtil.loadIcon("warning_triangle_16.png");
    private static final Icon CHECK_ICON = DialogUtil.loadIcon("check_16.png");
    private static final Icon INFORMATION_ICON = DialogUtil.loadIcon("information_16.png");
    /**
     * Href values used in description links; hyperlinkUpdate switches on these three.
     */
    private static final String PROFILED_FILTERS = "profiledFilters";
    private static final String SAMPLING = "sampling";
    private static final String INSTRUMENTATION = "instrumentation";
    private FrontendContext frame;
    private OverheadPanel overheadLabel;
    private JPanel attachPanel;
    private JCheckBox recordArrayAllocationsCheckBox;
    private WidthGroup profileChooser;
    private RecordingProfileComboBox recordingProfileSelector;
    private JButton recordingProfilesButton;
    private RecordingProfilesDialog recordingProfileDialog;
    private HtmlLabel recordingProfileDescription;
    private JLabel warningIconLabel;
    private EnumComboPanel<VmExitHandling> vmExitCombo;
    private JCheckBox enableTriggersCheckBox;
    private JButton requestTrackingButton;
    private TrackingTypesDialog sessionDialog;
    private LoadInfo session;
    /**
     * One row per setting, keyed by the three row constants plus each probe category's key. Filled
     * while the layout is built and read by the update methods, which assume their key is present.
     */
    private Map<String, SettingRow> settingRows = new HashMap<>();
    /**
     * Snapshot taken each time loadSettings runs. applySize compares the new settings string
     * against it, so it is null until the dialog has first been shown.
     */
    private String originalSettings;

    public SessionStartupPanel(FrontendContext frame) {
        super(frame.getOwnerFrame());
        this.frame = frame;

        // The components must exist before buildLayout runs, since the layout code adds the fields
        // createButtons assigns. Listeners are attached last.
        createButtons();
        registerKeyBindings();

        buildLayout();

        addListeners();
    }

    @Override
    protected String createTitle() {
        return FrontendMessages.getMessage("session.startup.title");
    }

    /**
     * Null is allowed: settings then count as changeable, and async sampling availability is
     * judged by the local platform alone.
     */
    public void setSession(LoadInfo session) {
        this.session = session;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        // A new profile changes both the startup warning and the overhead estimate, so both are
        // updated.
        if (source == recordingProfileSelector) {
            getCredentials();
            updateRecordingProfile();
        } else if (source == recordingProfilesButton) {
            openRecordingProfileDialog();
        } else if (source == requestTrackingButton) {
            openArchiveDialog();
        } else {
            super.actionPerformed(e);
        }
    }

    /**
     * Shows the warning icon and text only when the estimator returns a warning for the selected
     * profile. It then revalidates and reapplies the dialog bounds so the dialog's size follows
     * the row appearing or disappearing.
     */
    private void getCredentials() {
        String warning = StartupOverheadEstimator.getStartupWarning(recordingProfileSelector.getSelectedProfile());
        boolean hasWarning = warning != null;
        warningIconLabel.setVisible(hasWarning);
        recordingProfileDescription.setVisible(hasWarning);
        if (hasWarning) {
            recordingProfileDescription.setText(warning);
        }
        getContentPane().validate();
        setBounds(getDialogBounds());
    }

    @Override
    public void hyperlinkUpdate(HyperlinkEvent e) {
        // Only clicks act. Hover enter and exit events are ignored.
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            // When the session's configured settings can't be modified, every link shows the same
            // warning instead of acting.
            if (!isSettingsChangeable()) {
                DialogUtil.showMessage(
                        this,
                        FrontendMessages.getMessage("profiling.settings.not.changeable.alert"),
                        FrontendMessages.getMessage("profiling.settings.not.changeable.message"),
                        JOptionPane.WARNING_MESSAGE
                );
            } else {
                switch (e.getDescription()) {
                    case PROFILED_FILTERS:
                        // The activation listener makes the filter view jump to its profiled
                        // packages selection once it is shown.
                        openSettingsDialog(FilterSettingsView.class, null, view -> ((FilterSettingsView) view).showProfiledPackagesSelection());
                        break;
                    case SAMPLING:
                        // The mode changes only on an affirmative answer. It is then saved
                        // asynchronously, and refresh rebuilds the rows so the description now
                        // offers the opposite switch.
                        if (
                            DialogUtil.confirm(this,
                            FrontendMessages.getMessage("switch.to.sampling.alert"),
                            FrontendMessages.getText(
                                    "switch.to.sampling.message",
                                    "Do you want to use sampling for method call recording?\n\n" +
                                            "This reduces overhead and measurement distortions. However, allocation stack traces\n" +
                                            "are only approximate and some features are not supported."
                            ),
                            ConfirmChoice3.NO,
                            ConfirmChoice3.YES,
                            JOptionPane.QUESTION_MESSAGE
                        ).isAffirmative()) {
                            // Written directly to the shared config, not through the snapshot.
                            // applySize will therefore see a difference and mark the session
                            // modified.
                            frame.getSessionConf().setMethodCallRecordingType(MethodCallRecordingType.SAMPLING);
                            ConfigManager.getInstance().saveAsync();
                            refresh();
                        }
                        break;
                    case INSTRUMENTATION:
                        if (
                            DialogUtil.confirm(this,
                            FrontendMessages.getMessage("switch.to.instrumentation.alert"),
                            FrontendMessages.getText(
                                    "switch.to.instrumentation.message",
                                    "Do you want to use Instrumentation for method call recording?\n\n" +
                                            "All features are supported and allocation stack traces are exact. However,\n" +
                                            "overhead is higher and CPU call times may be distorted."
                            ),
                            ConfirmChoice3.NO,
                            ConfirmChoice3.YES,
                            JOptionPane.QUESTION_MESSAGE
                    ).isAffirmative()) {
                            frame.getSessionConf().setMethodCallRecordingType(MethodCallRecordingType.INSTRUMENTATION);
                            ConfigManager.getInstance().saveAsync();
                            refresh();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * True when there is no session or the session reports its configured session as modifiable.
     * loadSettings repeats the same test before prompting for the recording type.
     */
    private boolean isSettingsChangeable() {
        return session == null || session.isConfiguredSessionModifiable();
    }

    @Override
    public void setVisible(boolean b) {
        // Controls are reloaded from the config on every showing, before the dialog becomes
        // visible, so they never keep values left from an earlier showing.
        if (b) {
            loadSettings();
        }
        super.setVisible(b);
    }

    @Override
    protected int getBaseWidth() {
        return DEFAULT_WIDTH;
    }

    @Override
    protected int getBaseHeight() {
        return -1;
    }

    @Override
    protected void createButtons() {
        super.createButtons();

        // Anonymous subclass that supplies the text shown with the overhead estimate.
        overheadLabel = new OverheadPanel() {
            @Override
            protected String getDescription() {
                return FrontendMessages.getMessage("session.startup.overhead.label");
            }
        };
        recordArrayAllocationsCheckBox = new JCheckBox(FrontendMessages.getMessage("session.startup.record.array.allocations.checkbox"));

        recordingProfileSelector = new RecordingProfileComboBox();
        recordingProfilesButton = new JButton(FrontendMessages.getMessage("configure.action"));
        recordingProfilesButton.setName(CONFIGURE_RECORDING_PROFILES_BUTTON);
        recordingProfileDescription = createDescriptionLabel();
        warningIconLabel = new JLabel(WARNING_ICON);

        // Shared by the three GroupedLabels in the startup and trigger panels.
        profileChooser = new WidthGroup(true, false);
        vmExitCombo = new EnumComboPanel<>(VmExitHandling.values());
        vmExitCombo.setName(VM_EXIT_HANDLING);
        enableTriggersCheckBox = new JCheckBox(FrontendMessages.getMessage("session.startup.enable.triggers.checkbox"));
        enableTriggersCheckBox.setName(ENABLE_TRIGGERS);

        requestTrackingButton = new JButton(FrontendMessages.getMessage("request.tracking.settings.action"));
        requestTrackingButton.setName(CONFIGURE_REQUEST_TRACKING_BUTTON);
    }

    private HtmlLabel createDescriptionLabel() {
        HtmlLabel label = new HtmlLabel("").withLinkSupport();
        label.addHyperlinkListener(this);
        return label;
    }

    /**
     * The row is registered under name. A second row with the same name would replace the first in
     * the map while both stay in the layout.
     */
    private SettingRow createSettingRow(String name, Class<? extends SettingsView> viewClass, Object viewParam) {
        SettingRow row = new SettingRow(name, viewClass, viewParam);
        settingRows.put(name, row);
        return row;
    }

    @Override
    protected JComponent getScaledSavedBounds() {
        JPanel panel = new JPanel(new MigLayout("insets 5, fillx, wrap", "[fill, grow]", "[][][]"));
        panel.add(createRecordingPanel());
        panel.add(attachPanel = createAttachPanel(), "hidemode 2");
        panel.add(createStartupPanel());
        panel.add(overheadLabel);
        return panel;
    }

    private JPanel createRecordingPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0", "[][fill, grow][]"));
        SwingUtils.setTitledBorder(panel, FrontendMessages.getMessage("settings.title"));
        // hasLink is true only for call tree recording and filters, and only those two rows get
        // the icon and description link line. Only those rows' descriptionLink is ever set.
        addSettingRow(FrontendMessages.getMessage("call.tree.recording.label"), CALL_TREE_RECORDING, MethodCallRecordingView.class, null, true, panel);
        addSettingRow(FrontendMessages.getMessage("call.tree.filters.label"), FILTERS, FilterSettingsView.class, null, true, panel);
        addSettingRow(FrontendMessages.getMessage("trigger.settings.label"), TRIGGERS, TriggersViewPanel.class, null, false, panel);
        // Each row is keyed by the category's key, the same key updateProbes looks up.
        for (ProbeCategory category : ProbeCategory.values()) {
            addSettingRow(category.getSettingsTitle() + ":", category.getKey(), BuiltInProbesPanel.class, category, false, panel);
        }
        // The call tree row's icon is fixed here, whereas updateFilterDescription sets the filters
        // row's icon on every refresh.
        settingRows.get(CALL_TREE_RECORDING).iconLabel.setIcon(INFORMATION_ICON);
        return panel;
    }

    private JPanel createAttachPanel() {
        // Holds the record-array-allocations check box and its warning. applySize only reads the
        // check box while this panel is visible.
        JPanel panel = new JPanel(new MigLayout("wrap, insets 0", "[grow]", "[][]"));
        SwingUtils.setTitledBorder(panel, FrontendMessages.getMessage("attach.options.title"));
        panel.add(recordArrayAllocationsCheckBox);
        panel.add(new HtmlLabel(SwingUtils.wrapSmall(FrontendMessages.getText(
                "session.startup.attach.instrumentation.warning",
                "If this option is selected, <b>many classes have to be instrumented</b> which creates a considerable " +
                "overhead and might fail, depending on the PermGen space size of the garbage collector."
        ))), "growx, gapleft " + BUTTON_SPACING);
        return panel;
    }

    /**
     * Lays out the label, value and edit button on one wrapped line. When hasLink is set it adds a
     * second line with the icon and description.
     */
    private void addSettingRow(String label, String key, Class<? extends SettingsView> viewClass, Object viewParam, boolean hasLink, JPanel panel) {
        SettingRow row = createSettingRow(key, viewClass, viewParam);
        panel.add(new JLabel(label));
        panel.add(row.valueLabel);
        panel.add(row.editButton, "wrap");
        if (hasLink) {
            // skip leaves the label column empty, so the icon and link start under the value
            // column and span to the end of the line.
            panel.add(row.iconLabel, "skip, spanx, split, aligny top, gaptop 0");
            panel.add(row.descriptionLink, "gapleft 5, growx, wrap");
        }
    }

    private JPanel createStartupPanel() {
        // hidemode 2 makes the warning row collapse fully when getCredentials hides it.
        JPanel panel = new JPanel(new MigLayout("wrap, hidemode 2, insets 0", "[][grow][]unrel[]"));
        SwingUtils.setTitledBorder(panel, FrontendMessages.getMessage("startup.and.exit.title"));

        panel.add(new GroupedLabel(new JLabel(FrontendMessages.getMessage("session.startup.initial.recording.profile.label")), profileChooser));
        panel.add(recordingProfileSelector, "growx");
        panel.add(recordingProfilesButton, "wrap");
        panel.add(warningIconLabel, "skip, spanx 2, split, aligny top, gaptop 0");
        panel.add(recordingProfileDescription, "gapleft 5, growx, wrap");

        panel.add(new GroupedLabel(new JLabel(FrontendMessages.getMessage("session.startup.jvm.exit.action.label")), profileChooser));
        panel.add(vmExitCombo, "growx, spanx 2");
        JComponent triggerPanel = createTriggerPanel();
        panel.add(new FollowingSpacer(triggerPanel));
        panel.add(triggerPanel, "growx, spanx 3");

        return panel;
    }

    private JComponent createTriggerPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0", "[][grow][]"));
        // An empty grouped label keeps the check box aligned under the controls of the rows above.
        panel.add(new GroupedLabel(new JLabel(), profileChooser));
        panel.add(enableTriggersCheckBox, "skip");
        panel.add(requestTrackingButton, "alignx right");

        return panel;
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        recordingProfileSelector.addActionListener(this);
        recordingProfilesButton.addActionListener(this);
        requestTrackingButton.addActionListener(this);
    }

    @Override
    protected void onFirstActivated() {
        super.onFirstActivated();
        getOkButton().requestFocus();
    }

    /**
     * Copies the controls into the config, normalizes it, and saves only if the resulting settings
     * string differs from the snapshot taken when the dialog was shown.
     */
    @Override
    protected void applySize() {
        SessionConfig2 sessionConf = frame.getSessionConf();
        sessionConf.setRecordingProfileId(getSelectedProfileId());
        sessionConf.setTriggersEnabled(enableTriggersCheckBox.isSelected());
        VmExitHandling vmExitHandling = vmExitCombo.getSelectedValue();
        sessionConf.setVmExitHandling(vmExitHandling, frame.getSessionType());

        // While the attach panel is hidden, array allocation recording is always stored as false,
        // whatever the hidden check box holds.
        if (attachPanel.isVisible()) {
            sessionConf.setRecordArrayAllocations(recordArrayAllocationsCheckBox.isSelected());
        } else {
            sessionConf.setRecordArrayAllocations(false);
        }
        // Normalizing before the comparison makes the string reflect the stored form rather than
        // the raw values.
        sessionConf.normalize();
        if (!originalSettings.equals(sessionConf.toSettingsString())) {
            frame.markSessionModified();
            ConfigManager.getInstance().saveAsync();
        }
        super.applySize();
    }

    /**
     * An empty id is stored when no profile is selected.
     */
    private String getSelectedProfileId() {
        ProfileFilter selected = recordingProfileSelector.getSelectedProfile();
        return selected != null ? selected.getId() : "";
    }

    private void openSettingsDialog(Class<? extends SettingsView> viewClass, Object viewParam) {
        openSettingsDialog(viewClass, viewParam, null);
    }

    /**
     * A fresh dialog is obtained for this window. It gets the config, the view to show, and the
     * session's loaded-package source and availability before it is made visible. Its result is
     * read after setVisible returns. Only an accepted, modified dialog is persisted and followed
     * by a refresh of the rows.
     */
    private void openSettingsDialog(Class<? extends SettingsView> viewClass, Object viewParam, SettingsView.ActivationListener listener) {
        SessionSettingsDialog dialog = SessionSettingsDialog.forWindow(this, frame);
        dialog.setSessionConf(frame.getSessionConf());
        dialog.show(viewClass, viewParam, listener);
        dialog.setSelectedNames(RetransformSupport.createLoadedPackagesSource(session));
        dialog.setAvailability(session);
        dialog.setVisible(true);
        if (!dialog.isCanceled() && dialog.isModified()) {
            dialog.persist();
            refresh();
        }
    }

    /**
     * Recomputes every summary row from the current config. adjustSize is queued with invokeLater,
     * so it runs after the current event has been handled and the new texts have been laid out.
     */
    private void refresh() {
        updateRecordingProfile();

        SessionConfig2 sessionConf = frame.getSessionConf();
        updateCallTreeRecording(sessionConf);
        updateFilters(sessionConf);
        updateTriggers(sessionConf);
        for (ProbeCategory category : ProbeCategory.values()) {
            updateProbes(sessionConf, category);
        }

        getContentPane().validate();
        EventQueue.invokeLater(this::adjustSize);
    }

    private void updateRecordingProfile() {
        ProfileFilter profile = recordingProfileSelector.getSelectedProfile();
        overheadLabel.update(frame.getSessionConf(), profile);
    }

    /**
     * Builds the mode name, then optional counts. For example, instrumentation with 2 exceptional
     * and 3 split methods gives the mode, then the 2 exceptional methods text, then the 3 split
     * methods text, joined by commas. Exceptional methods are counted only under instrumentation.
     */
    private void updateCallTreeRecording(SessionConfig2 sessionConf) {
        ValueLabel valueLabel = settingRows.get(CALL_TREE_RECORDING).valueLabel;
        StringBuilder sb = new StringBuilder();

        sb.append(sessionConf.getMethodCallRecordingType());

        int exceptionalCount = sessionConf.getExceptionalMethods().getMethods().size();
        if (exceptionalCount > 0 && sessionConf.getMethodCallRecordingType() == MethodCallRecordingType.INSTRUMENTATION) {
            appendSeparator(sb);
            sb.append(FrontendMessages.getMessage("0.exceptional.methods.label", exceptionalCount));
        }

        int splitCount = sessionConf.getSplitMethods().getMethods().size();
        if (splitCount > 0) {
            appendSeparator(sb);
            sb.append(FrontendMessages.getMessage("0.split.methods.label", splitCount));
        }

        valueLabel.setValueText(sb.toString());
        settingRows.get(CALL_TREE_RECORDING).descriptionLink.setText(describeRecordingMode(sessionConf));
    }

    /**
     * The first append starts on an empty builder and gets no separator, so the text never begins
     * with a comma.
     */
    private void appendSeparator(StringBuilder sb) {
        if (sb.length() > 0) {
            sb.append(", ");
        }
    }

    /**
     * Any mode other than the three handled ones throws with the mode's name.
     */
    private String describeRecordingMode(SessionConfig2 sessionConf) {
        MethodCallRecordingType mode = sessionConf.getMethodCallRecordingType();
        switch (mode) {
            case INSTRUMENTATION:
                // The retransform sentence is appended outside the HTML-built text and only when
                // the session supports retransforming.
                return FrontendMessages.buildHtml(
                        "session.startup.call.tree.switch.to.sampling",
                        "For low-overhead CPU profiling, <a href=\"{0}\">switch to sampling</a>."
                ).format(SAMPLING) + (RetransformSupport.isAvailable(session) ? " " + FrontendMessages.getMessage("sampling.safer.for.attach.label") : "");
            case SAMPLING:
            case ASYNC_SAMPLING:
                return FrontendMessages.buildHtml(
                        "session.startup.call.tree.switch.to.instrumentation",
                        "For all features including invocation counts, <a href=\"{0}\">switch to instrumentation</a>."
                ).format(INSTRUMENTATION);
            default:
                throw new RuntimeException(mode.toString());
        }
    }

    private void updateFilters(SessionConfig2 sessionConf) {
        // Filters count as disabled only when the mode is a sampling mode and the config flag to
        // disable filters for sampling is set.
        boolean filtersDisabled = sessionConf.getMethodCallRecordingType().isSampling() && sessionConf.isDisableFiltersForSampling();
        String text;
        if (filtersDisabled) {
            text = FrontendMessages.getMessage("filters.disabled.for.sampling.label");
        } else {
            int ruleCount = sessionConf.getFilterSettings().getRules().size();
            if (ruleCount == 0) {
                text = FrontendMessages.getMessage("no.filter.rules.label");
            } else {
                text = FrontendMessages.getMessage("0.filter.rules.defined.label", ruleCount);
            }
        }
        settingRows.get(FILTERS).valueLabel.setValueText(text);
        updateFilterDescription(sessionConf, filtersDisabled);
    }

    /**
     * Chooses the filter row's description and icon. Disabled filters get an information note.
     * Over the retransform limit under instrumentation, the icon is stop or warning. Otherwise the
     * text depends on whether there are no rules, a compact first rule, or other rules.
     */
    private void updateFilterDescription(SessionConfig2 sessionConf, boolean filtersDisabled) {
        String text;
        Icon icon;
        if (filtersDisabled) {
            text = FrontendMessages.buildHtml(
                    "session.startup.disabled.filters.select.profiled.packages",
                    "After you get an idea where the performance problem is located, it is recommended to <a href=\"{0}\">select profiled packages</a>."
            ).format(PROFILED_FILTERS);
            icon = INFORMATION_ICON;
        } else {
            List<FilterConfig> filterRules = sessionConf.getFilterSettings().getRules();
            boolean instrumentation = sessionConf.getMethodCallRecordingType() == MethodCallRecordingType.INSTRUMENTATION;

            // The estimate is computed for every mode but is only compared against the limit under
            // instrumentation.
            long estimate = RetransformSupport.estimateRetransforms(session, frame.getSessionConf());
            RetransformSupport.RetransformLimit limit = RetransformSupport.getLimit(session);
            if (instrumentation && limit.exceedsLimit(estimate)) {
                // Past the PermGen threshold the stop icon is used; past only the general limit,
                // the warning icon.
                if (limit.exceedsPermGen(estimate)) {
                    icon = STOP_ICON;
                } else {
                    icon = WARNING_ICON;
                }
                String selectMessage;
                // The message asks for a narrower package set unless the first rule is compact.
                // That includes the case of no rules at all.
                if (filterRules.isEmpty() || filterRules.get(0).getType() != FilterRuleType.COMPACT) {
                    selectMessage = FrontendMessages.buildHtml(
                            "session.startup.select.more.narrow.set.of.profiled.packages",
                            "Please <a href=\"{0}\">select a more narrow set of profiled packages</a> or <a href=\"{1}\">switch to sampling</a>."
                    ).format(PROFILED_FILTERS, SAMPLING);
                } else {
                    selectMessage = FrontendMessages.buildHtml(
                            "session.startup.select.profiled.packages",
                            "Please <a href=\"{0}\">select profiled packages</a> or <a href=\"{1}\">switch to sampling</a>."
                    ).format(PROFILED_FILTERS, SAMPLING);
                }
                text = limit.getWarningMessage(estimate) + selectMessage;
            } else {
                // getSwitchIndex feeds the {1,choice} pattern: 0 yields select and 1 yields
                // define. With retransform support available, the link reads select profiled
                // packages.
                if (filterRules.isEmpty()) {
                    if (instrumentation) {
                        text = FrontendMessages.buildHtml(
                                "session.startup.select.no.filters.instrumentation.warning",
                                "Without filters, the overhead of instrumentation will be very high, and CPU times will be distorted. Please <a href=\"{0}\">{1,choice,0#select|1#define} profiled packages</a> or <a href=\"{2}\">switch to sampling</a>."
                        ).format(PROFILED_FILTERS, getSwitchIndex(), SAMPLING);
                        icon = WARNING_ICON;
                    } else {
                        text = FrontendMessages.buildHtml(
                                "session.startup.select.no.filters.sampling.warning",
                                "After you get an idea where the performance problem is located, it is recommended to <a href=\"{0}\">{1,choice,0#select|1#define} profiled packages</a>."
                        ).format(PROFILED_FILTERS, getSwitchIndex());
                        icon = INFORMATION_ICON;
                    }
                } else if (filterRules.get(0).getType() == FilterRuleType.COMPACT) {
                    if (instrumentation) {
                        text = FrontendMessages.buildHtml(
                                "session.startup.select.compact.filters.instrumentation.warning",
                                "The configured exclusive filters may be too broad. In that case, the overhead of instrumentation may be very high, and CPU times will be distorted. Please <a href=\"{0}\">{1,choice,0#select|1#define} profiled packages</a> or <a href=\"{2}\">switch to sampling</a>."
                        ).format(PROFILED_FILTERS, getSwitchIndex(), SAMPLING);
                        icon = WARNING_ICON;
                    } else {
                        text = FrontendMessages.buildHtml(
                                "session.startup.select.compact.filters.sampling.warning",
                                "After you get an idea where the performance problem is located, it is recommended to <a href=\"{0}\">{1,choice,0#select|1#define} profiled packages</a>."
                        ).format(PROFILED_FILTERS, getSwitchIndex());
                        icon = INFORMATION_ICON;
                    }
                } else {
                    if (instrumentation) {
                        text = FrontendMessages.buildHtml(
                                "session.startup.select.profiled.filters.instrumentation.warning",
                                "Profiled packages have been defined. If the overhead is too high, make your filters more specific or <a href=\"{0}\">switch to sampling</a>."
                        ).format(SAMPLING);
                    } else {
                        text = FrontendMessages.getText(
                                "session.startup.select.profiled.filters.sampling.warning",
                                "Profiled packages have been defined."
                        );
                    }
                    // The check icon marks other filter sets for both modes. Only under
                    // instrumentation does the text add a switch-to-sampling link.
                    icon = CHECK_ICON;
                }

                // Under instrumentation, whichever text was chosen below the limit is followed by
                // the limit's info message for the estimate.
                if (instrumentation) {
                    text = text + " " + limit.getInfoMessage(estimate);
                }
            }
        }
        SettingRow row = settingRows.get(FILTERS);
        row.descriptionLink.setText(text);
        row.iconLabel.setIcon(icon);
    }

    /**
     * 0 when the session supports retransforming, otherwise 1. The value selects the link wording
     * in the choice patterns above.
     */
    private int getSwitchIndex() {
        return RetransformSupport.isAvailable(session) ? 0 : 1;
    }

    /**
     * Only enabled triggers are counted. For example, 3 triggers with 2 enabled gives the active
     * triggers text with 2.
     */
    private void updateTriggers(SessionConfig2 sessionConf) {
        List<Trigger> triggers = sessionConf.getTriggerSettings().getTriggers();
        int activeCount = 0;
        for (Trigger trigger : triggers) {
            if (trigger.isEnabled()) {
                activeCount++;
            }
        }
        ValueLabel valueLabel = settingRows.get(TRIGGERS).valueLabel;
        if (activeCount > 0) {
            valueLabel.setValueText(FrontendMessages.getMessage("0.active.triggers.label", activeCount));
        } else {
            valueLabel.setValueText(FrontendMessages.getMessage("no.active.triggers.label"));
        }
    }

    /**
     * Counts enabled built-in probes of this category, skipping GC probes even when enabled.
     * Script probes are added only for the JVM-and-custom category. For example, 2 enabled probes
     * and 1 script give the enabled-probes text, a comma, then the script-probes text.
     */
    private void updateProbes(SessionConfig2 sessionConf, ProbeCategory category) {
        int enabledCount = 0;
        for (Probe2 probe : Probe2.values()) {
            if (category == probe.getCategory()) {
                if (sessionConf.isProbeEnabled(probe.getId()) && !probe.isGc()) {
                    enabledCount++;
                }
            }
        }
        int scriptCount;
        if (category.isJvmAndCustom()) {
            scriptCount = sessionConf.getScriptProbeSettings().getScripts().size();
        } else {
            scriptCount = 0;
        }

        ValueLabel valueLabel = settingRows.get(category.getKey()).valueLabel;
        if (enabledCount + scriptCount > 0) {
            StringBuilder sb = new StringBuilder();
            if (enabledCount > 0) {
                appendSeparator(sb);
                sb.append(com.zendeno.settings.ProbeMessages.getFormatMessage("0.enabled.probes.label", enabledCount));
            }
            if (scriptCount > 0) {
                appendSeparator(sb);
                sb.append(FrontendMessages.getMessage("0.script.probes.label", scriptCount));
            }
            valueLabel.setValueText(sb.toString());
        } else {
            valueLabel.setValueText(FrontendMessages.getMessage("no.enabled.probes.label"));
        }
    }

    /**
     * The snapshot is taken first. Changes made afterwards by the recording mode prompt or by
     * links therefore count as modifications when the dialog is applied.
     */
    private void loadSettings() {
        SessionConfig2 sessionConf = frame.getSessionConf();
        originalSettings = sessionConf.toSettingsString();

        ClassFilterData retransformPlan = RetransformSupport.getRetransformPlan(session);
        // The attach options appear only when there is a retransform plan that includes
        // superclasses but not interfaces.
        attachPanel.setVisible(retransformPlan != null && retransformPlan.isIncludeSuperclasses() && !retransformPlan.isIncludeInterfaces());

        // Always cleared on each showing, so array allocation recording must be re-selected every
        // time.
        recordArrayAllocationsCheckBox.setSelected(false);

        recordingProfileSelector.setSelectedItem(ConfigManager.getInstance().getGlobalSettings().findRecordingProfile(sessionConf.getRecordingProfileId()));
        vmExitCombo.setSelectedValue(sessionConf.getVmExitHandling(frame.getSessionType()));
        enableTriggersCheckBox.setSelected(sessionConf.isTriggersEnabled());

        recordingProfileSelector.reloadProfiles();
        refresh();

        // Run after refresh so the warning reflects the profile selected from the config.
        getCredentials();

        // The prompt clears the ask flag when a mode is chosen, so it appears until the user picks
        // one. It is skipped whenever the session's settings can't be changed.
        if (sessionConf.isAskForRecordingType() && (session == null || session.isConfiguredSessionModifiable())) {
            showRecordingModeDialog();
        }
    }

    private void showRecordingModeDialog() {
        // Sampling is labelled recommended and is the default choice when the session supports
        // retransforming.
        boolean recommended = RetransformSupport.isAvailable(session);
        boolean asyncAvailable = isAsyncSamplingAvailable();

        List<CommandLink> commands = new ArrayList<>();
        commands.add(createModeLink(MethodCallRecordingType.INSTRUMENTATION));
        commands.add(
                createModeLink(
                        MethodCallRecordingType.SAMPLING,
                        (asyncAvailable ? MethodCallRecordingType.SAMPLING.toString() : "Sampling") + (recommended ? " (Recommended)" : ""),
                        recommended ? FrontendMessages.getText("method.call.recording.type.sampling.description", "This mode is safer when attaching to running JVMs.") : ""
                ).defaultChoice(true)
        );
        if (asyncAvailable) {
            commands.add(createModeLink(MethodCallRecordingType.ASYNC_SAMPLING));
        }

        ModalDialog.show(
                this,
                new CommandLinkPanel(commands).setTitle(FrontendMessages.getMessage("session.startup.method.call.recording.type.title")).setDescription(
                        RecordingModePanels.METHOD_CALL_RECORDING_DESCRIPTION + " " +
                                FrontendMessages.getText("change.setting.later", "You can change this setting at any time later on.")
                ),
                selected -> {
                    // Null when the prompt is dismissed without a choice. Nothing changes, and the
                    // ask flag stays set, so the prompt returns on the next showing.
                    if (selected != null) {
                        SessionConfig2 sessionConf = frame.getSessionConf();
                        sessionConf.setMethodCallRecordingType((MethodCallRecordingType) selected.getUserObject());
                        sessionConf.setAskForRecordingType(false);

                        refresh();

                        ConfigManager.getInstance().saveAsync();
                    }
                }
        );
    }

    /**
     * Without a session, availability depends only on the local OS, macOS or Linux. With a
     * session, it depends on the agent capabilities reported by the session controller.
     */
    private boolean isAsyncSamplingAvailable() {
        if (session == null) {
            Platform platform = Platform.current();
            return platform.isMacOs() || platform.isLinux();
        } else {
            return frame.getSessionController().getAgentCapabilities().isAsyncSamplingSupported();
        }
    }

    private CommandLink createModeLink(MethodCallRecordingType type) {
        return createModeLink(type, type.toString(), "");
    }

    private CommandLink createModeLink(MethodCallRecordingType type, String title, String footer) {
        // The type is stored as the link's user object. The prompt callback reads it back to set
        // the recording type.
        return new CommandLink(title).description(type.getDescription() + " " + footer).enabled(true).userObject(type).name(type.name()).detailPanel(createModeDescriptionPanel(type));
    }

    private PanelCustomizer createModeDescriptionPanel(MethodCallRecordingType type) {
        return panel -> panel.add(RecordingModePanels.buildPanel(type, TooltipStyle.SWING), "newline, skip, growx");
    }

    /**
     * The tracking dialog is created once and reused. Nothing opens unless checkTrackingEnabled
     * passes, and cancelling leaves the config's tracking types untouched.
     */
    private void openArchiveDialog() {
        SessionConfig2 sessionConf = frame.getSessionConf();

        if (sessionDialog == null) {
            sessionDialog = new TrackingTypesDialog(this);
        }
        if (sessionDialog.checkTrackingEnabled(sessionConf, getOwnerWindow())) {
            sessionDialog.setSelectedTypes(sessionConf.getTrackingTypes());
            sessionDialog.setVisible(true);
            if (sessionDialog.isCanceled()) {
                return;
            }
            sessionConf.setTrackingTypes(sessionDialog.getSelectedTypes());
            ConfigManager.getInstance().saveAsync();
        }
    }

    /**
     * The profiles dialog is created once and reused. When accepted, the selector's list is
     * reloaded because profiles may have been edited. The dialog's choice, if any, is reselected,
     * and the warning and overhead are then updated.
     */
    private void openRecordingProfileDialog() {
        if (recordingProfileDialog == null) {
            recordingProfileDialog = new RecordingProfilesDialog(this);
        }
        recordingProfileDialog.setSelectedProfile(recordingProfileSelector.getSelectedProfile());
        recordingProfileDialog.setVisible(true);
        if (!recordingProfileDialog.isCanceled()) {
            ProfileFilter selected = recordingProfileDialog.getSelectedProfile();
            recordingProfileSelector.reloadProfiles();
            if (selected != null) {
                recordingProfileSelector.setSelectedItem(selected);
            }
            getCredentials();
            updateRecordingProfile();
        }
    }

    /**
     * Components for one summary row. The edit button opens the settings dialog for the row's view
     * class and parameter, and the description label routes its links to the dialog's
     * hyperlinkUpdate.
     */
    private class SettingRow {
        private ValueLabel valueLabel;
        private JLabel iconLabel;
        private HtmlLabel descriptionLink;
        private JButton editButton;

        private SettingRow(String name, Class<? extends SettingsView> viewClass, Object viewParam) {
            valueLabel = new ValueLabel();
            descriptionLink = createDescriptionLabel();
            descriptionLink.setName(name + DESCRIPTION_SUFFIX);
            iconLabel = new JLabel();
            editButton = new JButton(Messages2.getString("edit.action"));
            editButton.setName(name);
            // The view class and parameter are captured per row, so each edit button opens its own
            // view. Probe rows pass their category.
            editButton.addActionListener(event -> openSettingsDialog(viewClass, viewParam));
        }
    }
}
