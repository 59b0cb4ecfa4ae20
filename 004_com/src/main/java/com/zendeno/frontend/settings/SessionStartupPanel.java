/*
 * Builds a resizable startup dialog that summarizes the session's call tree recording mode,
 * filters, triggers and probe categories, and edits the initial recording profile, the VM exit
 * action, trigger enabling and, in attach mode, array allocation recording. Each summary row is a
 * RecordingRow kept in a map keyed by setting key, and its edit button opens a
 * SessionSettingsDialog on the matching settings panel. Hyperlinks in the description panes either
 * open filter settings or switch the method recording mode. Each time the dialog is shown,
 * loadSessionSettings snapshots the configuration, fills the controls and calls refreshAll, which
 * rebuilds every summary from the main window's SessionConfig. saveSettings writes the controls
 * back and notifies the main window and saves only when the snapshot has changed.
 */
package com.zendeno.frontend.settings;

import com.welneria.framework.gui.SwingLafUtils;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.DialogUtil;
import com.welneria.framework.gui.CommandLinkContent;
import com.welneria.framework.gui.ComponentSpacer;
import com.welneria.framework.gui.DialogButtons;
import com.welneria.framework.gui.DialogPanel;
import com.welneria.framework.gui.EnumComboBox;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.HtmlPane;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.ModelLabel;
import com.welneria.framework.gui.ProfileModel;
import com.welneria.framework.gui.SummaryLabel;
import com.welneria.framework.gui.commandlink.CommandLink;
import com.welneria.framework.gui.commandlink.CommandLinkGroup;
import com.welneria.framework.gui.dialogs.CommandLinkDialog;
import com.zendeno.config.ConfigManager;
import com.zendeno.settings.ConfigCategory;
import com.zendeno.backend.ProbeType;
import com.zendeno.config.SessionConfig;
import com.zendeno.backend.filters.FilterEntry;
import com.zendeno.backend.filters.PackageKind;
import com.zendeno.backend.recording.Recording;
import com.zendeno.trigger.Trigger;
import com.zendeno.core.config.jvm.Availability;
import com.zendeno.core.config.jvm.RestrictionStatus;
import com.zendeno.core.config.profiling.MethodRecordingMode;
import com.zendeno.core.config.profiling.VmExitAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.RequestTrackingDialog;
import com.zendeno.frontend.settings.calltree.CallTreeRecordingPanel;
import com.zendeno.frontend.settings.filters.FilterSettingsDialog;
import com.zendeno.frontend.probes.ProbesView;
import com.zendeno.frontend.settings.recording.profiles.RecordingProfileComboBox;
import com.zendeno.frontend.settings.recording.profiles.RecordingProfileDialog;
import com.zendeno.frontend.settings.triggers.TriggerSettingsPanel;
import com.zendeno.platform.HostPlatform;
import com.zendeno.platform.PlatformDetector;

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
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;

import net.miginfocom.swing.MigLayout;

/**
 * A settings dialog with the options to be configured on the startup screen.
 */
public class SessionStartupPanel extends DialogPanel implements HyperlinkListener {
    /**
     * Component names set with setName; these keys also double as map keys for the rows built in
     * createSettingsPanel.
     */
    public static final String VM_EXIT_KEY = "vmExitHandling";

    public static final String ENABLE_TRIGGERS_KEY = "enableTriggers";
    public static final String RECORDING_PROFILES_BUTTON_KEY = "configureRecordingProfilesButton";
    /**
     * Appended to a row key to name that row's description pane, so the pane for "filters" is
     * named "filters.description".
     */
    public static final String DESCRIPTION_SUFFIX = ".description";

    public static final String REQUEST_TRACKING_BUTTON_KEY = "configureRequestTrackingButton";
    public static final String FILTERS_KEY = "filters";
    public static final String CALL_TREE_RECORDING_KEY = "callTreeRecording";
    public static final String TRIGGERS_KEY = "triggers";

    private static final int DIALOG_WIDTH = 650;

    /**
     * Status icons shown in a row's name label; updateFilterStatus picks one of them per
     * configuration state, and the info icon is fixed on the call tree row.
     */
    private static final Icon STOP_ICON = FrontendUtil.loadImage("stop_16.png");

    private static final Icon WARNING_ICON = FrontendUtil.loadImage("warning_triangle_16.png");

    private static final Icon CHECK_ICON = FrontendUtil.loadImage("check_16.png");

    private static final Icon INFO_ICON = FrontendUtil.loadImage("information_16.png");

    /**
     * These three keys are used as href values in generated HTML links and come back as the event
     * description in hyperlinkUpdate, so each link text and switch case must use the same
     * constant.
     */
    private static final String PROFILED_FILTERS_KEY = "profiledFilters";

    private static final String SAMPLING_KEY = "sampling";

    private static final String INSTRUMENTATION_KEY = "instrumentation";

    private MainWindow mainWindow;

    /**
     * Shows the estimated overhead for the current configuration and selected recording profile;
     * refreshed by updateRecordingProfile.
     */
    private PerformancePanel overheadPanel;

    /**
     * Its visibility is set on each show and decides in saveSettings whether the array allocations
     * checkbox is stored or forced to false.
     */
    private JPanel attachPanel;

    private JCheckBox arrayAllocationsBox;

    /**
     * One instance is shared by every ModelLabel in the startup and trigger panels.
     */
    private ProfileModel profileModel;

    private RecordingProfileComboBox recordingProfileBox;

    private JButton configureRecordingButton;

    private RecordingProfileDialog recordingProfileDialog;

    private HtmlPane warningText;

    private JLabel warningIcon;

    private EnumComboBox<VmExitAction> vmExitBox;

    private JCheckBox enableTriggersBox;

    private JButton configureRequestTrackingButton;

    private RequestTrackingDialog requestTrackingDialog;

    /**
     * Filled while the settings panel is built: the call tree, filters and triggers keys plus one
     * key per ConfigCategory. The update methods look rows up here and expect each of these keys
     * to be present.
     */
    private Map<String, RecordingRow> rows = new HashMap<>();

    /**
     * Null means no restriction: settings links stay usable, the recording-type prompt may appear
     * and async sampling support is judged from the local host.
     */
    private Availability profilingRestriction;

    /**
     * Snapshot taken by loadSessionSettings when the dialog is shown; saveSettings compares
     * against it to decide whether anything changed.
     */
    private String originalSettings;

    /**
     * createComponents must run first, because the content panels add the fields it creates and
     * addListeners registers on them.
     */
    public SessionStartupPanel(MainWindow mainWindow) {
        super(mainWindow.getFrame());
        this.mainWindow = mainWindow;
        createComponents();
        buildContent();
        setupDialog();
        addListeners();
    }

    @Override
    protected String getDialogTitle() {
        return FrontendMessages.getMessage("session.startup.title");
    }

    /**
     * Must be set before setVisible(true), because loadSessionSettings reads it for the attach
     * panel visibility and for whether to offer the recording-type choice.
     */
    public void setProfilingRestriction(Availability profilingRestriction) {
        this.profilingRestriction = profilingRestriction;
    }

    /**
     * Routes events by source; a profile change refreshes both the warning and the overhead panel,
     * and anything not handled here falls through to the superclass.
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();
        if (source == recordingProfileBox) {
            updateCallTreeStatus();
            updateRecordingProfile();
        } else if (source == configureRecordingButton) {
            openRecordingProfiles();
        } else if (source == configureRequestTrackingButton) {
            openRequestTracking();
        } else {
            super.actionPerformed(event);
        }
    }

    /**
     * A null warning hides both the icon and the pane; the old text is left in place but not
     * shown. The layout is revalidated and resized because the warning line appears or collapses.
     */
    private void updateCallTreeStatus() {
        String warning = RecordingOverheadEstimator.describeWarning(recordingProfileBox.getSelectedProfile());
        boolean hasWarning = warning != null;
        warningIcon.setVisible(hasWarning);
        warningText.setVisible(hasWarning);
        if (hasWarning) {
            warningText.setText(warning);
        }
        getContentPane().validate();
        updateSize();
    }

    /**
     * Only ACTIVATED events act; hover enter and exit events are ignored.
     */
    @Override
    public void hyperlinkUpdate(HyperlinkEvent event) {
        if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            // When the restriction marks settings as not changeable, every link only shows this
            // warning and changes nothing.
            if (!isChangeAllowed()) {
                DialogUtil.showMessage(this, FrontendMessages.getMessage("profiling.settings.not.changeable.alert"),
                                       FrontendMessages.getMessage("profiling.settings.not.changeable.message"), JOptionPane.WARNING_MESSAGE);
                return;
            }

            // The description is the link's href, one of the three key constants; any other value
            // is ignored.
            switch (event.getDescription()) {
                case PROFILED_FILTERS_KEY:
                    // Opens the filter settings page and, through the activation listener, jumps
                    // straight to profiled package selection.
                    openDialog(FilterSettingsDialog.class, null, dialog -> ((FilterSettingsDialog)dialog).selectProfiledPackages());
                    break;

                case SAMPLING_KEY:
                    // The switch happens only if the user accepts the confirmation.
                    if (DialogUtil.showOptionDialog(this, FrontendMessages.getMessage("switch.to.sampling.alert"),
                                                  FrontendMessages.getText("switch.to.sampling.message", "Do you want to use sampling for method call recording?\n\nThis reduces overhead and measurement distortions. However, allocation stack traces\nare only approximate and some features are not supported."),
                                                  DialogButtons.NO, DialogButtons.YES, JOptionPane.QUESTION_MESSAGE).isAccepted()) {
                        // The new mode is saved immediately rather than on OK, so cancelling the
                        // startup dialog afterwards does not undo it.
                        mainWindow.getSessionConf().setMethodRecordingMode(MethodRecordingMode.SAMPLING);
                        ConfigManager.getInstance().saveConfig();
                        refreshAll();
                    }
                    break;

                case INSTRUMENTATION_KEY:
                    if (DialogUtil.showOptionDialog(this, FrontendMessages.getMessage("switch.to.instrumentation.alert"),
                                                  FrontendMessages.getText("switch.to.instrumentation.message", "Do you want to use Instrumentation for method call recording?\n\nAll features are supported and allocation stack traces are exact. However,\noverhead is higher and CPU call times may be distorted."),
                                                  DialogButtons.NO, DialogButtons.YES, JOptionPane.QUESTION_MESSAGE).isAccepted()) {
                        mainWindow.getSessionConf().setMethodRecordingMode(MethodRecordingMode.INSTRUMENTATION);
                        ConfigManager.getInstance().saveConfig();
                        refreshAll();
                    }
                    break;
            }
        }
    }

    /**
     * Same rule as the one loadSessionSettings uses before offering the recording-type choice.
     */
    private boolean isChangeAllowed() {
        return profilingRestriction == null || profilingRestriction.isChangeable();
    }

    @Override
    public void setVisible(boolean flag) {
        // Loading runs before the superclass call so the controls hold current values when the
        // dialog appears.
        if (flag) {
            loadSessionSettings();
        }
        super.setVisible(flag);
    }

    @Override
    protected int getDialogWidth() {
        return DIALOG_WIDTH;
    }

    @Override
    protected int getDialogHeight() {
        return -1;
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        // Anonymous subclass that only supplies this dialog's label for the overhead status.
        overheadPanel = new PerformancePanel() {
            @Override
            protected String getStatusText() {
                return FrontendMessages.getMessage("session.startup.overhead.label");
            }
        };

        arrayAllocationsBox = new JCheckBox(FrontendMessages.getMessage("session.startup.record.array.allocations.checkbox"));

        recordingProfileBox = new RecordingProfileComboBox();
        configureRecordingButton = new JButton(FrontendMessages.getMessage("configure.action"));
        configureRecordingButton.setName(RECORDING_PROFILES_BUTTON_KEY);
        // Built through createHtmlPane so links in the warning text also reach hyperlinkUpdate.
        warningText = createHtmlPane();
        warningIcon = new JLabel(WARNING_ICON);

        profileModel = new ProfileModel(true, false);

        vmExitBox = new EnumComboBox<>(VmExitAction.values());
        vmExitBox.setName(VM_EXIT_KEY);

        enableTriggersBox = new JCheckBox(FrontendMessages.getMessage("session.startup.enable.triggers.checkbox"));
        enableTriggersBox.setName(ENABLE_TRIGGERS_KEY);
        configureRequestTrackingButton = new JButton(FrontendMessages.getMessage("request.tracking.settings.action"));
        configureRequestTrackingButton.setName(REQUEST_TRACKING_BUTTON_KEY);
    }

    @Override
    protected boolean isDialogResizable() {
        return true;
    }

    /**
     * Every pane made here routes its links to hyperlinkUpdate and uses a font one point smaller
     * than the Label font, for example 11pt when Label.font is 12.
     */
    private HtmlPane createHtmlPane() {
        HtmlPane pane = new HtmlPane("");
        ((HTMLDocument)pane.getDocument()).getStyleSheet().addRule("body {font-size : " + (UIManager.getFont("Label.font").getSize() - 1) + "pt; }");

        pane.addHyperlinkListener(this);
        return pane;
    }

    /**
     * Registers the row under its key; a duplicate key would replace the earlier row in the map.
     */
    private RecordingRow createRow(String name, Class<? extends SettingsPanel> settingsClass, Object param) {
        RecordingRow row = new RecordingRow(name, settingsClass, param);
        rows.put(name, row);
        return row;
    }

    @Override
    protected JComponent createContentPanel() {
        // A single growing column with wrap places each section on its own line; the attach panel
        // uses hidemode 2 so it takes no space when hidden.
        JPanel panel = new JPanel(new MigLayout("insets 5, fillx, wrap", "[fill, grow]", "[][][]"));
        panel.add(createSettingsPanel());
        panel.add(attachPanel = createAttachPanel(), "hidemode 2");
        panel.add(createStartupPanel());
        panel.add(overheadPanel);
        return panel;
    }

    private JPanel createSettingsPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0", "[][fill, grow][]"));
        SwingLafUtils.setTitledBorder(panel, FrontendMessages.getMessage("settings.title"));
        // Only the call tree and filters rows get a second line with an icon and a linked
        // description; the trigger and probe rows show just a summary and an edit button.
        addSettingRow(FrontendMessages.getMessage("call.tree.recording.label"), CALL_TREE_RECORDING_KEY, CallTreeRecordingPanel.class, null, true, panel);
        addSettingRow(FrontendMessages.getMessage("call.tree.filters.label"), FILTERS_KEY, FilterSettingsDialog.class, null, true, panel);
        addSettingRow(FrontendMessages.getMessage("trigger.settings.label"), TRIGGERS_KEY, TriggerSettingsPanel.class, null, false, panel);

        // One row per probe category, keyed by the category key; updateProbeText relies on a row
        // existing for every ConfigCategory value.
        for (ConfigCategory category : ConfigCategory.values()) {
            // Each probe row passes its category as the parameter, which the edit button hands to
            // the ProbesView page.
            addSettingRow(category.getLabel() + ":", category.getKey(), ProbesView.class, category, false, panel);
        }

        // The call tree row's icon is fixed here, while the filters row icon is reset on each
        // refresh.
        rows.get(CALL_TREE_RECORDING_KEY).nameLabel.setIcon(INFO_ICON);
        return panel;
    }

    /**
     * The nested HtmlPane is not made by createHtmlPane, so it has no hyperlink listener and keeps
     * the default font size.
     */
    private JPanel createAttachPanel() {
        JPanel panel = new JPanel(new MigLayout("wrap, insets 0", "[grow]", "[][]"));
        SwingLafUtils.setTitledBorder(panel, FrontendMessages.getMessage("attach.options.title"));
        panel.add(arrayAllocationsBox);
        panel.add(new HtmlPane(GuiUtils.toSmallHtml(FrontendMessages.getHtml("session.startup.attach.instrumentation.warning", "If this option is selected, <b>many classes have to be instrumented</b> which creates a considerable overhead and might fail, depending on the PermGen space size of the garbage collector."))), "growx, gapleft " + INDENT);
        return panel;
    }

    /**
     * Lays out one row across the three columns label, summary and edit button. With withLink, a
     * second line skips the label column and holds the name icon followed by the description pane.
     */
    private void addSettingRow(String label, String key, Class<? extends SettingsPanel> settingsClass, Object param, boolean withLink, JPanel panel) {
        RecordingRow row = createRow(key, settingsClass, param);
        panel.add(new JLabel(label));
        panel.add(row.settingsDialog);
        panel.add(row.editButton, "wrap");

        if (withLink) {
            panel.add(row.nameLabel, "skip, spanx, split, aligny top, gaptop 0");
            panel.add(row.descriptionPane, "gapleft 5, growx, wrap");
        }
    }

    private JPanel createStartupPanel() {
        // hidemode 2 lets the warning icon and text collapse entirely when updateCallTreeStatus
        // hides them.
        JPanel panel = new JPanel(new MigLayout("wrap, hidemode 2, insets 0", "[][grow][]unrel[]"));
        SwingLafUtils.setTitledBorder(panel, FrontendMessages.getMessage("startup.and.exit.title"));
        panel.add(new ModelLabel(new JLabel(FrontendMessages.getMessage("session.startup.initial.recording.profile.label")), profileModel));
        panel.add(recordingProfileBox, "growx");
        panel.add(configureRecordingButton, "wrap");
        panel.add(warningIcon, "skip, spanx 2, split, aligny top, gaptop 0");
        panel.add(warningText, "gapleft 5, growx, wrap");
        panel.add(new ModelLabel(new JLabel(FrontendMessages.getMessage("session.startup.jvm.exit.action.label")), profileModel));
        panel.add(vmExitBox, "growx, spanx 2");
        // The spacer occupies the first column for the trigger panel, which then spans the
        // remaining three columns.
        JComponent triggerPanel = createTriggerPanel();
        panel.add(new ComponentSpacer(triggerPanel));
        panel.add(triggerPanel, "growx, spanx 3");
        return panel;
    }

    private JComponent createTriggerPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0", "[][grow][]"));
        // An empty ModelLabel in the first column, tied to the shared profile model like the other
        // labels.
        panel.add(new ModelLabel(new JLabel(), profileModel));
        panel.add(enableTriggersBox, "skip");
        panel.add(configureRequestTrackingButton, "alignx right");
        return panel;
    }

    /**
     * The trigger checkbox and VM exit box need no listeners because saveSettings reads them
     * directly.
     */
    @Override
    protected void addListeners() {
        super.addListeners();
        recordingProfileBox.addActionListener(this);
        configureRecordingButton.addActionListener(this);
        configureRequestTrackingButton.addActionListener(this);
    }

    @Override
    protected void onShow() {
        super.onShow();
        getInitialFocusComponent().requestFocus();
    }

    @Override
    protected void saveSettings() {
        // Writes every control back to the session configuration before comparing snapshots.
        SessionConfig sessionConf = mainWindow.getSessionConf();
        sessionConf.setInitialRecordingProfile(getSelectedProfileName());
        sessionConf.setTriggersEnabled(enableTriggersBox.isSelected());
        // The exit action is stored per session kind, matching how loadSessionSettings reads it.
        sessionConf.setVmExitAction(vmExitBox.getSelectedValue(), mainWindow.getSessionKind());

        // Array allocation recording is kept only when the attach panel is visible; otherwise it
        // is always stored as false.
        if (attachPanel.isVisible()) {
            sessionConf.setRecordArrayAllocations(arrayAllocationsBox.isSelected());
        } else {
            sessionConf.setRecordArrayAllocations(false);
        }

        // Changes are committed before the fresh snapshot is taken, so the comparison sees them.
        sessionConf.commitChanges();
        // Compared with the snapshot taken on show, so edits made through links or sub-dialogs
        // since then also trigger the notification and save; an unchanged configuration skips
        // both.
        if (!originalSettings.equals(sessionConf.getSettingsSnapshot())) {
            mainWindow.sessionSettingsChanged();
            ConfigManager.getInstance().saveConfig();
        }
        super.saveSettings();
    }

    /**
     * Yields an empty name when no profile is selected.
     */
    private String getSelectedProfileName() {
        Recording recording = recordingProfileBox.getSelectedProfile();
        return recording != null ? recording.getName() : "";
    }

    private void openDialog(Class<? extends SettingsPanel> settingsClass, Object param) {
        openDialog(settingsClass, param, null);
    }

    /**
     * Prepares a settings dialog for this window with the session, the page to open, entries
     * filtered by retransform limits and the current restriction. Changes are applied and the
     * summaries refreshed only if the user did not cancel and something was edited.
     */
    private void openDialog(Class<? extends SettingsPanel> settingsClass, Object param, SettingsPanel.ActivationListener listener) {
        SessionSettingsDialog dialog = SessionSettingsDialog.forWindow(this, mainWindow);
        dialog.setSessionConf(mainWindow.getSessionConf());
        dialog.setPendingView(settingsClass, param, listener);
        dialog.filterItems(RetransformLimits.createRetransformInfo(profilingRestriction));
        dialog.setAvailability(profilingRestriction);
        dialog.setVisible(true);

        if (!dialog.isCanceled() && dialog.isDirty()) {
            dialog.applySession();
            refreshAll();
        }
    }

    /**
     * Rebuilds the overhead panel and every row summary from the current configuration, then
     * revalidates.
     */
    private void refreshAll() {
        updateRecordingProfile();

        SessionConfig sessionConf = mainWindow.getSessionConf();
        updateCallTreeText(sessionConf);
        updateFilterText(sessionConf);
        updateTriggerText(sessionConf);

        for (ConfigCategory category : ConfigCategory.values()) {
            updateProbeText(sessionConf, category);
        }

        getContentPane().validate();
        // Resizing is deferred to a later event-queue pass, after the current event has finished.
        EventQueue.invokeLater(this::updateSize);
    }

    /**
     * The selected profile may be null; the overhead panel receives whatever the box returns.
     */
    private void updateRecordingProfile() {
        Recording recording = recordingProfileBox.getSelectedProfile();
        overheadPanel.update(mainWindow.getSessionConf(), recording);
    }

    /**
     * Builds the summary from the mode name followed by optional counts. For example,
     * instrumentation with 3 exceptional and 2 split methods gives the mode, then the 3
     * exceptional methods label, then the 2 split methods label, joined by commas.
     */
    private void updateCallTreeText(SessionConfig sessionConf) {
        SummaryLabel summary = rows.get(CALL_TREE_RECORDING_KEY).settingsDialog;
        StringBuilder builder = new StringBuilder();
        builder.append(sessionConf.getMethodRecordingMode());
        int exceptionalSize = sessionConf.getExceptionalMethods().getMethods().size();
        // Exceptional methods are listed only under instrumentation; split methods are listed in
        // any mode.
        if (exceptionalSize > 0 && sessionConf.getMethodRecordingMode() == MethodRecordingMode.INSTRUMENTATION) {
            appendSeparator(builder);
            builder.append(FrontendMessages.getBoldArgumentsFormat("0.exceptional.methods.label", exceptionalSize));
        }

        int splitSize = sessionConf.getSplitMethods().getMethods().size();
        if (splitSize > 0) {
            appendSeparator(builder);
            builder.append(FrontendMessages.getBoldArgumentsFormat("0.split.methods.label", splitSize));
        }

        summary.setSummary(builder.toString());
        rows.get(CALL_TREE_RECORDING_KEY).descriptionPane.setText(getCallTreeDescription(sessionConf));
    }

    /**
     * Adds ", " only after existing text, so the first item never gets a leading comma.
     */
    private void appendSeparator(StringBuilder builder) {
        if (builder.length() > 0) {
            builder.append(", ");
        }
    }

    /**
     * Each mode links to the opposite choice through the key constants handled in hyperlinkUpdate.
     * Any mode other than the three listed throws, so a new mode needs its own case.
     */
    private String getCallTreeDescription(SessionConfig sessionConf) {
        MethodRecordingMode mode = sessionConf.getMethodRecordingMode();

        switch (mode) {
          case INSTRUMENTATION:
            // When a retransform limit applies, an extra sentence noting that sampling is safer
            // for attaching is appended.
            return FrontendMessages.buildHtml("session.startup.call.tree.switch.to.sampling", "For low-overhead CPU profiling, <a href=\"{0}\">switch to sampling</a>.")
                                   .format(SAMPLING_KEY)
                    + (RetransformLimits.hasLimit(profilingRestriction) ? " " + FrontendMessages.getMessage("sampling.safer.for.attach.label") : "");

          case SAMPLING: case ASYNC_SAMPLING:
            return FrontendMessages.buildHtml("session.startup.call.tree.switch.to.instrumentation", "For all features including invocation counts, <a href=\"{0}\">switch to instrumentation</a>.")
                                   .format(INSTRUMENTATION_KEY);

          default:
            throw new RuntimeException(mode.toString());
        }
    }

    private void updateFilterText(SessionConfig sessionConf) {
        String html;
        // Filters count as disabled only when the mode is a sampling mode and the configuration
        // says filters are off for sampling.
        boolean sampling = sessionConf.getMethodRecordingMode().isSampling() && sessionConf.isFiltersDisabledForSampling();
        if (sampling) {
            html = FrontendMessages.getMessage("filters.disabled.for.sampling.label");
        } else {
            // Otherwise the summary shows either the no-rules text or the number of filter rules.
            int size = sessionConf.getFilterSettings().getFilters().size();
            if (size == 0) {
                html = FrontendMessages.getMessage("no.filter.rules.label");
            } else {
                html = FrontendMessages.getBoldArgumentsFormat("0.filter.rules.defined.label", size);
            }
        }

        rows.get(FILTERS_KEY).settingsDialog.setSummary(html);
        updateFilterStatus(sessionConf, sampling);
    }

    /**
     * Picks the description and icon for the filters row. Disabled sampling filters get info;
     * instrumentation over the retransform maximum gets stop or warning; otherwise the result
     * depends on whether filters exist, whether the first one is a COMPACT entry and the mode.
     */
    private void updateFilterStatus(SessionConfig sessionConf, boolean sampling) {
        String text;
        Icon icon;
        if (sampling) {
            text = FrontendMessages.buildHtml("session.startup.disabled.filters.select.profiled.packages", "After you get an idea where the performance problem is located, it is recommended to <a href=\"{0}\">select profiled packages</a>.")
                                   .format(PROFILED_FILTERS_KEY);
            icon = INFO_ICON;
        } else {
            List selection = sessionConf.getFilterSettings().getFilters();
            boolean isInstrumentation = sessionConf.getMethodRecordingMode() == MethodRecordingMode.INSTRUMENTATION;
            // The estimated count of classes to retransform is checked against the limit for the
            // current restriction.
            long estimate = RetransformLimits.estimateRetransformCount(profilingRestriction, sessionConf);
            RetransformLimits.RetransformLimit limit = RetransformLimits.limitFor(profilingRestriction);

            // Exceeding the maximum matters only under instrumentation; exceeding the PermGen
            // bound upgrades the warning icon to the stop icon.
            if (isInstrumentation && limit.exceedsMaximum(estimate)) {
                if (limit.isPermGenExceeded(estimate)) {
                    icon = STOP_ICON;
                } else {
                    icon = WARNING_ICON;
                }
                String hint;
                // Only the first filter entry's kind is inspected to choose between asking for
                // profiled packages and asking for a narrower set.
                if (selection.size() > 0 && ((FilterEntry)selection.get(0)).getType() == PackageKind.COMPACT) {
                    hint = FrontendMessages.buildHtml( "session.startup.select.profiled.packages", "Please <a href=\"{0}\">select profiled packages</a> or <a href=\"{1}\">switch to sampling</a>.")
                                          .format(PROFILED_FILTERS_KEY, SAMPLING_KEY);
                } else {
                    hint = FrontendMessages.buildHtml( "session.startup.select.more.narrow.set.of.profiled.packages", "Please <a href=\"{0}\">select a more narrow set of profiled packages</a> or <a href=\"{1}\">switch to sampling</a>.")
                                          .format(PROFILED_FILTERS_KEY, SAMPLING_KEY);
                }
                // The limit's own warning comes before the hint.
                text = limit.getLimitWarning(estimate) + hint;
            } else {
                // With no filters at all, instrumentation gets a warning and sampling only an info
                // recommendation.
                if (selection.size() == 0) {
                    if (isInstrumentation) {
                        text = FrontendMessages.buildHtml( "session.startup.select.no.filters.instrumentation.warning", "Without filters, the overhead of instrumentation will be very high, and CPU times will be distorted. Please <a href=\"{0}\">{1,choice,0#select|1#define} profiled packages</a> or <a href=\"{2}\">switch to sampling</a>.")
                                              .format(PROFILED_FILTERS_KEY, getFilterChoiceIndex(), SAMPLING_KEY);
                        icon = WARNING_ICON;
                    } else {
                        text = FrontendMessages.buildHtml( "session.startup.select.no.filters.sampling.warning", "After you get an idea where the performance problem is located, it is recommended to <a href=\"{0}\">{1,choice,0#select|1#define} profiled packages</a>.")
                                              .format(PROFILED_FILTERS_KEY, getFilterChoiceIndex());
                        icon = INFO_ICON;
                    }
                } else {
                    // a selection has been defined
                    if (((FilterEntry)selection.get(0)).getType() == PackageKind.COMPACT) {
                        // COMPACT entries may be too broad, so instrumentation gets a warning
                        // while sampling gets only the info recommendation.
                        if (isInstrumentation) {
                            text = FrontendMessages.buildHtml( "session.startup.select.compact.filters.instrumentation.warning", "The configured exclusive filters may be too broad. In that case, the overhead of instrumentation may be very high, and CPU times will be distorted. Please <a href=\"{0}\">{1,choice,0#select|1#define} profiled packages</a> or <a href=\"{2}\">switch to sampling</a>.")
                                                  .format(PROFILED_FILTERS_KEY, getFilterChoiceIndex(), SAMPLING_KEY);
                            icon = WARNING_ICON;
                        } else {
                            text = FrontendMessages.buildHtml("session.startup.select.compact.filters.sampling.warning", "After you get an idea where the performance problem is located, it is recommended to <a href=\"{0}\">{1,choice,0#select|1#define} profiled packages</a>.")
                                                  .format(PROFILED_FILTERS_KEY, getFilterChoiceIndex());
                            icon = INFO_ICON;
                        }
                    } else {
                        // Non-COMPACT profiled packages are the recommended setup and get the
                        // check icon in both modes.
                        if (isInstrumentation) {
                            text = FrontendMessages.buildHtml("session.startup.select.profiled.filters.instrumentation.warning", "Profiled packages have been defined. If the overhead is too high, make your filters more specific or <a href=\"{0}\">switch to sampling</a>.")
                                                   .format(SAMPLING_KEY);
                        } else {
                            text = FrontendMessages.getHtml("session.startup.select.profiled.filters.sampling.warning", "Profiled packages have been defined.");
                        }
                        icon = CHECK_ICON;
                    }
                }

                // Under instrumentation within the maximum, the limit's info text is appended to
                // any of the messages above.
                if (isInstrumentation) {
                    text += (" " + limit.getLimitInfo(estimate));
                }
            }
        }

        // Both the text and the icon are replaced, so no earlier state survives a refresh.
        RecordingRow row = rows.get(FILTERS_KEY);
        row.descriptionPane.setText(text);
        row.nameLabel.setIcon(icon);
    }

    /**
     * Selects the choice branch in the link text: 0 renders "select" when a retransform limit
     * applies, 1 renders "define" otherwise.
     */
    private int getFilterChoiceIndex() {
        return RetransformLimits.hasLimit(profilingRestriction) ? 0 : 1;
    }

    /**
     * Counts only enabled triggers; for example, four triggers with one disabled give a summary of
     * 3 active triggers.
     */
    private void updateTriggerText(SessionConfig sessionConf) {
        List<Trigger> triggers = sessionConf.getTriggerSettings().getTriggers();
        int count = 0;
        for (Trigger trigger : triggers) {
            if (trigger.isEnabled()) {
                count++;
            }
        }
        SummaryLabel summary = rows.get(TRIGGERS_KEY).settingsDialog;
        if (count > 0) {
            summary.setSummary(FrontendMessages.getBoldArgumentsFormat("0.active.triggers.label", count));
        } else {
            summary.setSummary(FrontendMessages.getMessage("no.active.triggers.label"));
        }
    }

    /**
     * Counts the enabled probe types belonging to this category and, for categories where isProbes
     * is true, adds script probes. For example, 2 enabled probes and 1 script probe give the
     * category's probe count text, then a comma, then the 1 script probes label.
     */
    private void updateProbeText(SessionConfig sessionConf, ConfigCategory category) {
        int count = 0;
        for (ProbeType probeType : ProbeType.values()) {
            if (category == probeType.getCategory() && sessionConf.isProbeEnabled(probeType.getId())) {
                count++;
            }
        }

        int scriptCount;
        if (category.isProbes()) {
            scriptCount = sessionConf.getScriptProbeSettings().getScriptProbes().size();
        } else {
            scriptCount = 0;
        }

        // Relies on createSettingsPanel having created a row for every category key.
        SummaryLabel summary = rows.get(category.getKey()).settingsDialog;
        if (count + scriptCount > 0) {
            StringBuilder builder = new StringBuilder();
            if (count > 0) {
                appendSeparator(builder);
                builder.append(category.formatProbeCount(count));
            }
            if (scriptCount > 0) {
                appendSeparator(builder);
                builder.append(FrontendMessages.getBoldArgumentsFormat("0.script.probes.label", scriptCount));
            }
            summary.setSummary(builder.toString());
        } else {
            summary.setSummary(FrontendMessages.getMessage("no.enabled.probes.label"));
        }
    }

    /**
     * The snapshot is taken first, before any control or refresh can alter the configuration, so
     * saveSettings compares against the state at show time.
     */
    private void loadSessionSettings() {
        SessionConfig sessionConf = mainWindow.getSessionConf();
        originalSettings = sessionConf.getSettingsSnapshot();
        RestrictionStatus restrictionStatus = RetransformLimits.getRetransformer(profilingRestriction);
        // The attach options appear only in attach mode on a JVM that is not preinstrumented; a
        // null status hides them.
        attachPanel.setVisible(restrictionStatus != null && restrictionStatus.isAttachMode() && !restrictionStatus.isPreinstrumented());
        // The array allocations choice is reset on every show instead of being read from the
        // configuration.
        arrayAllocationsBox.setSelected(false);
        recordingProfileBox.setSelectedItem(ConfigManager.getInstance().getRecordingProfiles().getProfile(sessionConf.getInitialRecordingProfile()));
        vmExitBox.setSelectedValue(sessionConf.getVmExitAction(mainWindow.getSessionKind()));
        enableTriggersBox.setSelected(sessionConf.isTriggersEnabled());
        recordingProfileBox.reloadProfiles();
        refreshAll();
        // The profile warning is recomputed after refreshAll, which does not update it.
        updateCallTreeStatus();

        // Asks for the recording type only while the configuration requests it and settings may be
        // changed.
        if (sessionConf.isAskForRecordingType() && (profilingRestriction == null || profilingRestriction.isChangeable())) {
            offerRecordingTypeChoice();
        }
    }

    /**
     * Offers instrumentation, sampling as the default choice and, where supported, async sampling.
     * The sampling label uses the mode's own text only when async sampling is also offered, and
     * gets a recommended suffix plus a safety description when a retransform limit applies.
     */
    private void offerRecordingTypeChoice() {
        boolean asyncRecommendedStatus = RetransformLimits.hasLimit(profilingRestriction);
        boolean asyncSupported = isAsyncSamplingAvailable();
        List<CommandLink> options = new ArrayList<>();
        options.add(createModeLink(MethodRecordingMode.INSTRUMENTATION));
        options.add(createModeLink(MethodRecordingMode.SAMPLING, (asyncSupported ? MethodRecordingMode.SAMPLING.toString(): "Sampling") + (asyncRecommendedStatus ? " (Recommended)" : ""),
                                   asyncRecommendedStatus ? FrontendMessages.getHtml("method.call.recording.type.sampling.description", "This mode is safer when attaching to running JVMs.") : "").setDefaultChoice(true));
        if (asyncSupported) {
            options.add(createModeLink(MethodRecordingMode.ASYNC_SAMPLING));
        }

        CommandLinkDialog.show(this, new CommandLinkGroup(options).setTitle(FrontendMessages.getMessage("session.startup.method.call.recording.type.title"))
                .setFooter(MethodCallRecordingPanels.tradeOffsNote + " " + FrontendMessages.getHtml("change.setting.later", "You can change this setting at any time later on.")), result -> {
            // A null result means the dialog closed without a choice, and nothing changes.
            // Otherwise the mode is stored, the ask flag is cleared so the prompt is not shown
            // again, and the configuration is saved.
            if (result != null) {
                SessionConfig sessionConf = mainWindow.getSessionConf();
                sessionConf.setMethodRecordingMode((MethodRecordingMode)result.getUserObject());
                sessionConf.setAskForRecordingType(false);
                refreshAll();
                ConfigManager.getInstance().saveConfig();
            }
        });
    }

    /**
     * Without a restriction the local host decides: Linux, or macOS on a non-ARM architecture.
     * With one, the connected JVM's info decides.
     */
    private boolean isAsyncSamplingAvailable() {
        if (profilingRestriction == null) {
            HostPlatform hostPlatform = HostPlatform.detectOrDefault();
            return (hostPlatform.isMacOs() && !isArmPlatform()) || hostPlatform.isLinux();
        } else {
            return mainWindow.getConnection().getJvmInfo().isAsyncSamplingSupported();
        }
    }

    private static boolean isArmPlatform() {
        // Treats any architecture containing "arm", or exactly "aarch64", as ARM.
        return PlatformDetector.OS_ARCH.contains("arm") || PlatformDetector.OS_ARCH.equals("aarch64");
    }

    private CommandLink createModeLink(MethodRecordingMode mode) {
        return createModeLink(mode, mode.toString(), "");
    }

    /**
     * The mode is kept as the user object that the result callback casts back, and its enum name
     * is the link key; the description is the mode description, a space and the postfix.
     */
    private CommandLink createModeLink(MethodRecordingMode mode, String text, String postFix) {
        return new CommandLink(text)
            .setDescription(mode.getDescription() + " " + postFix)
            .setClosesDialog(true)
            .setUserObject(mode)
            .setKey(mode.name())
            .setContent(createModeDescription(mode));
    }

    /**
     * The mode's explanation panel is added on a new line, skipping the first column of the link's
     * layout.
     */
    private CommandLinkContent createModeDescription(MethodRecordingMode mode) {
        return (panel) -> {
            JComponent component = MethodCallRecordingPanels.createPanel(mode, TooltipMode.SWING);
            panel.add(component, "newline, skip, growx");
        };
    }

    /**
     * The dialog is created lazily and reused; if prepare returns false nothing is shown. Accepted
     * settings are stored and saved at once, without refreshing the row summaries.
     */
    private void openRequestTracking() {
        SessionConfig sessionConf = mainWindow.getSessionConf();
        if (requestTrackingDialog == null) {
            requestTrackingDialog = new RequestTrackingDialog(this);
        }
        if (requestTrackingDialog.prepare(sessionConf, getDialogOwner())) {
            requestTrackingDialog.setSettings(sessionConf.getRequestTrackingSettings());
            requestTrackingDialog.setVisible(true);
            if (!requestTrackingDialog.isCanceled()) {
                sessionConf.setRequestTrackingSettings(requestTrackingDialog.getSettings());
                ConfigManager.getInstance().saveConfig();
            }
        }
    }

    /**
     * Created lazily and reused with the current selection preselected. After a non-cancelled
     * close the list is reloaded, the dialog's selected profile is reselected when it is not null,
     * and the warning and overhead panel are updated.
     */
    private void openRecordingProfiles() {
        if (recordingProfileDialog == null) {
            recordingProfileDialog = new RecordingProfileDialog(this, mainWindow);
        }
        recordingProfileDialog.setSelectedProfile(recordingProfileBox.getSelectedProfile());
        recordingProfileDialog.setVisible(true);
        if (!recordingProfileDialog.isCanceled()) {
            Recording selected = recordingProfileDialog.getSelectedProfile();
            recordingProfileBox.reloadProfiles();
            if (selected != null) {
                recordingProfileBox.setSelectedItem(selected);
            }
            updateCallTreeStatus();
            updateRecordingProfile();
        }
    }

    /**
     * Holds the widgets of one settings row: summary label, icon label, linked description pane
     * and edit button.
     */
    private class RecordingRow {
        private SummaryLabel settingsDialog = new SummaryLabel();
        private JLabel nameLabel;
        private HtmlPane descriptionPane;
        private JButton editButton;

        private RecordingRow(String name, Class<? extends SettingsPanel> settingsClass, Object settingsParam) {
            descriptionPane = createHtmlPane();
            // Component names are derived from the row key, giving for example "filters" for the
            // button and "filters.description" for the pane.
            descriptionPane.setName(name + DESCRIPTION_SUFFIX);
            nameLabel = new JLabel();
            editButton = new JButton(Messages.getString("edit.action"));
            editButton.setName(name);
            // The edit button captures the settings class and parameter, so probe rows open
            // ProbesView on their own category.
            editButton.addActionListener(event -> openDialog(settingsClass, settingsParam));
        }
    }

}
