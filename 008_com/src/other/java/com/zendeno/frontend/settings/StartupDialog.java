/*
 * Shows the "Session Startup" dialog, which summarizes the frontend's FilterSettings (profiling
 * mode, filter rules, triggers, probes) and lets the user open editors or set startup recording
 * flags. Each time the dialog is shown, loadFromSettings copies the flags into the checkboxes, and
 * refreshAll rebuilds the four summaries and two hints from the same FilterSettings object that
 * the editors, hint links and first-start chooser change. Hint panes contain anchors whose hrefs
 * are the link constants, and hyperlinkUpdate routes them to a filter editor or to a confirmed
 * switch of recording type. On OK, applyChanges writes the checkbox states back.
 */
package com.zendeno.frontend.settings;

import com.welneria.framework.gui.HtmlPane;
import com.welneria.framework.gui.AbstractDialog;
import com.welneria.framework.gui.StatusLabel;
import com.sylanex.widgets.EditorAction;
import com.welneria.framework.gui.YesNo;
import com.dialog.commandlink.Option;
import com.dialog.commandlink.OptionList;
import com.sylanex.widgets.dialog.ChoiceDialog;
import com.sylanex.widgets.dialog.ResultCallback;
import com.zendeno.filter.FilterConfig;
import com.zendeno.filter.FilterMode;
import com.zendeno.trigger.Trigger;
import com.zendeno.core.comm.response.LoadInfo;
import com.zendeno.core.comm.command.RecordingType;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.RequestTrackingSettings;
import com.zendeno.frontend.settings.pages.FilterSettingsPage;
import com.zendeno.config.ConfigManager;
import com.zendeno.model.FilterSettings;
import com.zendeno.model.ProbeType;
import com.zendeno.model.ProfilingTemplate;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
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

public class StartupDialog extends AbstractDialog implements HyperlinkListener {

    
    /**
     * Returned by getSettingsKey as this dialog's settings key.
     */
    private   static final String DIALOG_ID   = "zendeno.sessions.startupDialog";

    
    private static final int DIALOG_WIDTH = 600;

    
    private static final Icon STOP_ICON      = GuiHelper.loadIcon("stop_16.png");
    private static final Icon WARNING_ICON   = GuiHelper.loadIcon("warning_triangle_16.png");
    private static final Icon CHECK_ICON     = GuiHelper.loadIcon("check_16.png");
    private static final Icon INFO_ICON      = GuiHelper.loadIcon("information_16.png");

    
    /**
     * Used as bare href values in the hint HTML and matched against
     * HyperlinkEvent.getDescription() in hyperlinkUpdate, so both places must use the same
     * strings.
     */
    private static final String INCLUSIVE_LINK = "inclusive";
    private static final String SAMPLING_LINK = "sampling";
    private static final String INSTRUMENTATION_LINK = "instrumentation";

    
    private MainWindow frontend;

    
    private StatusLabel profilingSummary;
    private HtmlPane    profilingHint;
    private JLabel      profilingIcon;
    private JButton     profilingEditButton;
    private StatusLabel filterSummary;
    private HtmlPane    filterHint;
    private JLabel      filterIcon;
    private JButton     filterEditButton;
    private StatusLabel triggerSummary;
    private JButton     triggerEditButton;
    private StatusLabel probeSummary;
    private JButton     probeEditButton;
    /**
     * Receives the CPU and allocation startup flags through update() whenever saveStartupFlags
     * runs; it is also added to the content panel.
     */
    private ConfigNode  settingsSaver;
    private JPanel      attachOptionsPanel;
    private JCheckBox   arrayAllocationBox;

    
    private JCheckBox  cpuOnStartupBox;
    private JCheckBox  allocOnStartupBox;
    private JCheckBox  triggersOnStartupBox;
    private JButton    trackingSettingsButton;
    private RequestTrackingSettings trackingDialog;
    /**
     * Read by StartupHelper calls during refreshes, by showEditor and by loadFromSettings, so
     * setServerInfo should be called before the dialog is shown.
     */
    private LoadInfo   serverInfo;

    
    public StartupDialog(MainWindow frontend) {
        super(frontend.getFrame());
        this.frontend = frontend;
        setupDialog();
    }

    
    @Override
    protected String getSettingsKey() {
        return DIALOG_ID;
    }

    
    @Override
    protected String getDialogTitle() {
        return "Session Startup";
    }

    
    public void setServerInfo(LoadInfo serverInfo) {
        this.serverInfo = serverInfo;
    }

    
    @Override
    public void actionPerformed(ActionEvent evt) {
        // Dispatches on the event source; triggersOnStartupBox has no listener, so its state is
        // only read in applyChanges. Any other source, such as the inherited dialog buttons, goes
        // to the superclass.
        Object source = evt.getSource();
        if (source == profilingEditButton) {
            openSettingsEditor("profiling");
        } else if (source == filterEditButton) {
            openSettingsEditor("filters");
        } else if (source == triggerEditButton) {
            openSettingsEditor("triggers");
        } else if (source == probeEditButton) {
            openSettingsEditor("probes");
        } else if (source == allocOnStartupBox || source == cpuOnStartupBox) {
            saveStartupFlags();
        } else if (source == trackingSettingsButton) {
            openTrackingSettings();
        } else {
            super.actionPerformed(evt);
        }
    }

    
    @Override
    public void hyperlinkUpdate(HyperlinkEvent evt) {
        // Only clicks (ACTIVATED) act; hover enter and exit events are ignored.
        if (evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            String link = evt.getDescription();
            if (link.equals(INCLUSIVE_LINK)) {
                // Opens the editor on the "filters" group with a callback that casts the editor
                // action to FilterSettingsPage and adds an inclusive filter, so the user lands on
                // a new inclusive rule.
                showEditor("filters", new EditorAction.Callback() {
                    @Override
                    public void apply(EditorAction action) {
                        ((FilterSettingsPage) action).getFilterEditor().addInclusiveFilter();
                    }
                });
            } else if (link.equals(SAMPLING_LINK)) {
                String   message = "<html>Do you want to use <b>Sampling</b> for method call recording?" +
                                   "<br><br>This reduces overhead and measurement distortions. However, allocation stack traces" +
                                   "<br>are only approximate and some features are not supported.";
                YesNo button = GuiHelper.selectEnum(StartupDialog.this, message,
                                                           YesNo.NO, YesNo.YES, 3);
                // The recording type changes only on an explicit yes. The template id is cleared
                // so the profiling summary then shows "[Customized profiling settings]", because
                // an empty id skips the template lookup.
                if (button.isYes()) {
                    FilterSettings settings = frontend.getFilterSettings();
                    settings.setInstrumentationType(RecordingType.SAMPLING);
                    settings.setTemplateId("");
                    ConfigManager.getInstance().saveConfig();
                    refreshAll();
                }
            } else if (link.equals(INSTRUMENTATION_LINK)) {
                String   message = "<html>Do you want to use <b>Instrumentation</b> for method call recording?"+
                                   "<br><br>All features are supported and allocation stack traces are exact. However," +
                                   "<br>overhead is higher and CPU call times may be distorted.";
                YesNo button = GuiHelper.selectEnum(StartupDialog.this, message,
                                                           YesNo.NO, YesNo.YES, 3);
                if (button.isYes()) {
                    FilterSettings settings = frontend.getFilterSettings();
                    settings.setInstrumentationType(RecordingType.DYNAMIC_INSTRUMENTATION);
                    settings.setTemplateId("");
                    ConfigManager.getInstance().saveConfig();
                    refreshAll();
                }
            }
        }
    }

    
    @Override
    public void setVisible(boolean flag) {
        if (flag) {
            // Reloads widgets from the settings before the superclass makes the dialog visible, so
            // the first paint already shows current values.
            loadFromSettings();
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

        profilingSummary         = new StatusLabel();
        // Both hint panes come from createInfoPane, so their links are routed to hyperlinkUpdate.
        profilingHint            = createInfoPane();
        profilingIcon            = new JLabel(INFO_ICON);
        profilingEditButton      = new JButton("Edit");
        // The component names distinguish these widgets; actionPerformed itself compares event
        // sources by identity, not by name.
        profilingEditButton.setName("profiling");

        filterSummary            = new StatusLabel();
        filterHint               = createInfoPane();
        filterIcon               = new JLabel();
        filterEditButton         = new JButton("Edit");
        filterEditButton.setName("filters");
        triggerSummary           = new StatusLabel();
        triggerEditButton        = new JButton("Edit");
        triggerEditButton.setName("triggers");
        probeSummary             = new StatusLabel();
        probeEditButton          = new JButton("Edit");
        probeEditButton.setName("probes");

        settingsSaver            = new ConfigNode();
        arrayAllocationBox       = new JCheckBox("Record array allocations (not recommended)");
        cpuOnStartupBox          = new JCheckBox("Record CPU data on startup");
        cpuOnStartupBox.setName("recordCpu");
        allocOnStartupBox        = new JCheckBox("Record allocations on startup");
        allocOnStartupBox.setName("recordAlloc");
        triggersOnStartupBox     = new JCheckBox("Enable triggers on startup");
        triggersOnStartupBox.setName("enableTriggers");
        trackingSettingsButton   = new JButton("Change Request Tracking Settings");
    }

    
    private HtmlPane createInfoPane() {
        // Sets the body font one point below the Swing "Label.font" size, e.g. 12 becomes 11pt,
        // and registers this dialog as the hyperlink listener.
        HtmlPane label = new HtmlPane("");
        ((HTMLDocument) label.getDocument()).getStyleSheet().addRule(
            "body {font-size : " + (UIManager.getFont("Label.font").getSize() - 1) + "pt; }");
        label.addHyperlinkListener(this);
        return label;
    }

    
    @Override
    protected JComponent createContent() {
        JPanel panel = new JPanel(new MigLayout("insets 5, fillx, wrap","[fill, grow]","[][][]"));
        panel.add(createSettingsPanel());
        // Keeps a reference to the attach options panel so loadFromSettings can toggle its
        // visibility; MigLayout "hidemode 2" gives the hidden panel zero size and zero gaps, so it
        // leaves no empty space.
        panel.add(attachOptionsPanel = createAttachOptionsPanel(), "hidemode 2");
        panel.add(createStartupPanel());
        panel.add(settingsSaver);
        return panel;
    }

    
    private JPanel createSettingsPanel() {
        JPanel panel = new JPanel(new MigLayout("", "[][fill, grow][]"));
        panel.setBorder(BorderFactory.createTitledBorder("Settings"));
        // Only the profiling and filter rows get an icon and hint line; the trigger and probe rows
        // pass null for both.
        addSettingsRow("Profiling settings:", profilingSummary, profilingEditButton, profilingIcon, profilingHint, panel);
        addSettingsRow("Filter settings:", filterSummary, filterEditButton, filterIcon, filterHint, panel);
        addSettingsRow("Trigger settings:", triggerSummary, triggerEditButton, null, null, panel);
        addSettingsRow("Probe settings:", probeSummary, probeEditButton, null, null, panel);
        return panel;
    }

    
    private JPanel createAttachOptionsPanel() {
        JPanel panel = new JPanel(new MigLayout("wrap", "[grow]", "[][]"));
        panel.setBorder(BorderFactory.createTitledBorder("Attach Options"));
        panel.add(arrayAllocationBox);
        panel.add(new HtmlPane("<small>If this option is selected, <b>many classes have to be instrumented</b> which " +
                               "creates a considerable overhead and might fail, depending on the PermGen space size of " +
                               "the garbage collector.</small>"),
                  "growx, gapleft " + INDENT);
        return panel;
    }

    
    private void addSettingsRow(String rowLabel, StatusLabel contentLabel, JButton editButton,
                                JLabel iconLabel, HtmlPane infoLabel, JPanel parent) {
        parent.add(new JLabel(rowLabel));
        parent.add(contentLabel);
        parent.add(editButton, "wrap");

        // The second row skips the label column and spans the rest. infoLabel is added only
        // together with a non-null iconLabel.
        if (iconLabel != null) {
            parent.add(iconLabel, "skip, spanx, split, aligny top, gaptop 0");
            parent.add(infoLabel, "gapleft 5, growx, wrap");
        }
    }

    
    private JPanel createStartupPanel() {
        JPanel panel = new JPanel(new MigLayout("wrap", "[][grow]"));
        panel.setBorder(BorderFactory.createTitledBorder("Startup"));
        panel.add(cpuOnStartupBox);
        // The tracking button spans all rows in the second column and sits at the bottom right;
        // the triggers box starts its own row.
        panel.add(trackingSettingsButton, "spany, aligny bottom, alignx right");
        panel.add(allocOnStartupBox);
        panel.add(triggersOnStartupBox, "newline");
        return panel;
    }

    
    @Override
    protected void addListeners() {
        super.addListeners();
        profilingEditButton .addActionListener(this);
        filterEditButton    .addActionListener(this);
        triggerEditButton   .addActionListener(this);
        probeEditButton     .addActionListener(this);
        // Only the CPU and allocation boxes get listeners, so toggling them pushes the flags
        // through saveStartupFlags at once.
        allocOnStartupBox   .addActionListener(this);
        cpuOnStartupBox     .addActionListener(this);
        trackingSettingsButton.addActionListener(this);
    }

    
    @Override
    protected void requestInitialFocus() {
        super.requestInitialFocus();
        getOkButton().requestFocus();
    }

    
    @Override
    protected void applyChanges() {
        // Must be computed before the setters below; once the settings hold the checkbox values,
        // the comparison would always be false.
        boolean resetHistory = hasChangedStartupFlags();
        FilterSettings settings = frontend.getFilterSettings();
        settings.setRecordCpuOnStartup(cpuOnStartupBox.isSelected());
        settings.setRecordAllocOnStartup(allocOnStartupBox.isSelected());
        settings.setTriggersOnStartup(triggersOnStartupBox.isSelected());
        // Array allocation recording is taken from the box only while the attach options panel is
        // visible; otherwise it is forced to false.
        if (attachOptionsPanel.isVisible()) {
            settings.setRecordArrayAllocations(arrayAllocationBox.isSelected());
        } else {
            settings.setRecordArrayAllocations(false);
        }
        settings.commit();
        // The configuration is saved here only when at least one of the three startup flags
        // differs from the stored value.
        if (resetHistory) {
            ConfigManager.getInstance().saveConfig();
        }
        super.applyChanges();
    }

    
    private void openSettingsEditor(String groupName) {
        showEditor(groupName, null);
    }

    
    private void showEditor(String groupName, EditorAction.Callback c) {
        SessionSettingsDialog dialog = SessionSettingsDialog.forWindow(this, frontend);
        dialog.setSession(frontend.getFilterSettings());
        dialog.setInitialGroup(groupName);
        dialog.setEditorCallback(c);
        // The editor receives the settings selected by StartupHelper for the current serverInfo.
        dialog.setSelectedSettings(StartupHelper.getSelectedSettings(serverInfo));
        dialog.setVisible(true);
        // Summaries are rebuilt only when the editor was closed without cancel and actually
        // changed something.
        if (!dialog.isCanceled()) {
            if (dialog.isModified()) {
                dialog.refreshAfterClose();
                refreshAll();
            }
        }
    }

    
    private boolean hasChangedStartupFlags() {
        FilterSettings settings = frontend.getFilterSettings();
        // True if any of the three startup checkboxes differs from the stored flag; the array
        // allocation box is not compared.
        return (settings.isRecordCpuOnStartup() != cpuOnStartupBox.isSelected() ||
                settings.isRecordAllocOnStartup() != allocOnStartupBox.isSelected() ||
                settings.isTriggersOnStartup() != triggersOnStartupBox.isSelected());
    }

    
    private void refreshAll() {
        // Pushes the current checkbox flags before rebuilding, then resizes the dialog to its
        // preferred bounds because the hint texts can change its height.
        saveStartupFlags();
        FilterSettings settings = frontend.getFilterSettings();
        refreshProfilingSummary(settings);
        refreshFilterSummary(settings);
        refreshTriggerSummary(settings);
        refreshProbeSummary(settings);
        setBounds(getPreferredBounds());
    }

    
    private void saveStartupFlags() {
        // Keys are the property names given to settingsSaver together with the frontend's
        // FilterSettings; only the CPU and allocation flags are included.
        Map values = new HashMap();
        values.put("recordCpuOnStartup"    , cpuOnStartupBox.isSelected());
        values.put("recordAllocOnStartup"  , allocOnStartupBox.isSelected());
        settingsSaver.update(frontend.getFilterSettings(), values);
    }

    
    private void refreshProfilingSummary(FilterSettings settings) {
        String    name = settings.getTemplateId();
        ProfilingTemplate template = null;
        // An empty template id skips the lookup; an id with no matching template also yields the
        // customized label.
        if (name.length() > 0) {
            template = ConfigManager.getInstance().getTemplate(name);
        }
        if (template != null) {
            profilingSummary.setFormattedText("Template: {" + template.getName() + ":italic}");
        } else {
            profilingSummary.setFormattedText("[Customized profiling settings]");
        }
        refreshProfilingHint(settings);
    }

    
    private void refreshProfilingHint(FilterSettings settings) {
        RecordingType instrumentationType = settings.getInstrumentationType();
        String hint;
        // Only the two recording types shown here are handled; any other value throws a
        // RuntimeException carrying its name.
        switch (instrumentationType) {
        case DYNAMIC_INSTRUMENTATION:
            hint = "For low-overhead CPU profiling, <a href=\"" + SAMPLING_LINK + "\">switch to sampling</a>.";
            if (StartupHelper.isAttachMode(serverInfo)) {
                hint += " Sampling is also safer when attaching to running JVMs.";
            }
            break;
        case SAMPLING:
            hint = "For all features, such as accurate allocation and JDBC stack traces, <a href=\"" + INSTRUMENTATION_LINK +
                   "\">switch to instrumentation</a>.";
            break;
        default:
            throw new RuntimeException(instrumentationType.toString());
        }
        profilingHint.setText(hint);
    }

    
    private void refreshFilterSummary(FilterSettings settings) {
        StringBuilder text = new StringBuilder();
        // Sampling with filters disabled is the one case where no rule counts are shown and the
        // filter hint switches to its info text.
        boolean useSampling = settings.getInstrumentationType() == RecordingType.SAMPLING && settings.isDisableFilters();
        if (useSampling) {
            text.append("Filters have been disabled for sampling");
        } else {
            int count = settings.getMethodCallFilters().getRules().size();
            // Examples: 1 rule gives "{1:bold} filter rule for method call recording"; 3 rules
            // with 2 exceptional methods under dynamic instrumentation add ", {2:bold} exceptional
            // methods". Exceptional methods are only counted under dynamic instrumentation.
            if (count == 0) {
                text.append("No filter rules for method call recording defined");
            } else {
                text.append("{");
                text.append(count);
                text.append(":bold} filter rule");
                text.append(count == 1 ? "" : "s");
                text.append(" for method call recording");
            }
            int exceptionalMethodCount = settings.getExceptionalMethods().getMethods().size();
            if (settings.getInstrumentationType() == RecordingType.DYNAMIC_INSTRUMENTATION && exceptionalMethodCount > 0) {
                text.append(", {");
                text.append(exceptionalMethodCount);
                text.append(":bold} exceptional method");
                text.append(exceptionalMethodCount == 1 ? "" : "s");
            }
        }
        filterSummary.setFormattedText(text.toString());
        refreshFilterHint(settings, useSampling);
    }

    
    private void refreshFilterHint(FilterSettings settings, boolean useSampling) {
        String hint;
        Icon hintIcon;
        if (useSampling) {
            hint = "After you get an idea where the performance problem is located, it is recommended to " +
                    "<a href=\"" + INCLUSIVE_LINK + "\">define inclusive filters</a>.";
            hintIcon = INFO_ICON;
        } else {
            List<FilterConfig> filters = settings.getMethodCallFilters().getRules();
            boolean instrumentation = settings.getInstrumentationType() == RecordingType.DYNAMIC_INSTRUMENTATION;
            // The class-count limit check applies only under dynamic instrumentation with a
            // positive maximum; e.g. 12000 classes against a maximum of 10000 gives the stop icon
            // and the limit message.
            long   totalClassCount = StartupHelper.getClassCount(serverInfo, frontend.getFilterSettings());
            long   maxClassCount = StartupHelper.getMaxClassCount(serverInfo);
            if (instrumentation && maxClassCount > 0 && totalClassCount > maxClassCount) {
                hintIcon = STOP_ICON;
                String selectWhat = "select more narrow inclusive filters";
                // Only the first rule decides whether the filters count as exclusive; later rules
                // are not examined.
                if (filters.size() > 0 && filters.get(0).getType() == FilterMode.EXCLUSIVE) {
                    selectWhat = "select inclusive filters";
                }
                hint = StartupHelper.getClassLimitMessage(totalClassCount, maxClassCount) + "Please <a href=\"" + INCLUSIVE_LINK + "\">" + selectWhat + "</a> or " +
                       "<a href=\"" + SAMPLING_LINK + "\">switch to sampling</a>.";
            } else if (filters.size() == 0) {
                if (instrumentation) {
                    hint = "Without filters, the overhead of instrumentation will be very high, and CPU times will be distorted. " +
                           "Please <a href=\"" + INCLUSIVE_LINK + "\">" + inclusiveVerb() + " inclusive filters</a> " +
                           "or <a href=\"" + SAMPLING_LINK + "\">switch to sampling</a>.";
                    hintIcon = WARNING_ICON;
                } else {
                    hint = "After you get an idea where the performance problem is located, " +
                           "it is recommended to <a href=\"" + INCLUSIVE_LINK + "\">" + inclusiveVerb() + " inclusive filters.";
                    hintIcon = INFO_ICON;
                }
            } else if (filters.get(0).getType() == FilterMode.EXCLUSIVE) {
                if (instrumentation) {
                    hint = "The configured exclusive filters may be too broad. In that case, the overhead of instrumentation may be " +
                           "very high, and CPU times will be distorted. Please <a href=\"" + INCLUSIVE_LINK + "\">" + inclusiveVerb() + " inclusive filters</a> " +
                           "or <a href=\"" + SAMPLING_LINK + "\">switch to sampling</a>.";
                    hintIcon = WARNING_ICON;
                } else {
                    hint = "After you get an idea where the performance problem is located, " +
                           "it is recommended to <a href=\"" + INCLUSIVE_LINK + "\">" + inclusiveVerb() + " inclusive filters.";
                    hintIcon = INFO_ICON;
                }
            } else {
                hint = "Inclusive filters have been defined.";
                if (instrumentation) {
                    hint += " If the overhead is too high, make your filters more specific or <a href=\"" + SAMPLING_LINK + "\">" +
                            "switch to sampling</a>.";
                }
                hintIcon = CHECK_ICON;
            }
            // The class-count note is appended only under instrumentation when the count is below
            // the maximum; with a maximum of 0 it is skipped.
            if (instrumentation && totalClassCount < maxClassCount) {
                hint += StartupHelper.getClassCountMessage(totalClassCount, maxClassCount);
            }
        }
        filterHint.setText(hint);
        filterIcon.setIcon(hintIcon);
    }

    
    private String inclusiveVerb() {
        // In attach mode the links read "select inclusive filters", otherwise "define inclusive
        // filters".
        return StartupHelper.isAttachMode(serverInfo) ? "select" : "define";
    }

    
    private void refreshTriggerSummary(FilterSettings settings) {
        List<Trigger> triggerList = settings.getTriggerSettings().getTriggers();
        int count = 0;
        // Only enabled triggers are counted; configured but disabled triggers leave the summary at
        // "No active triggers".
        for (Trigger trigger: triggerList) {
            if (trigger.isEnabled()) {
                ++count;
            }
        }
        if (count > 0) {
            StringBuilder text = new StringBuilder();
            text.append("{");
            text.append(count);
            text.append(":bold} active trigger");
            text.append(count == 1 ? "" : "s");
            triggerSummary.setFormattedText(text.toString());
        } else {
            triggerSummary.setFormattedText("No active triggers");
        }
    }

    
    private void refreshProbeSummary(FilterSettings settings) {
        int enabledCount = 0;
        ProbeType[] types = ProbeType.values();
        // Built-in probes count when enabled by type code; every configured custom probe counts.
        // E.g. 2 enabled built-in and 1 custom give "{2:bold} enabled built-in probes, {1:bold}
        // custom probe".
        for (ProbeType type: types) {
            if (settings.isProbeEnabled(type.getCode())) {
                ++enabledCount;
            }
        }
        int probeCount = settings.getCustomProbeSettings().getProbes().size();
        if (enabledCount + probeCount > 0) {
            StringBuilder text = new StringBuilder();
            if (enabledCount > 0) {
                text.append("{");
                text.append(enabledCount);
                text.append(":bold} enabled built-in probe");
                text.append(enabledCount == 1 ? "" : "s");
            }
            if (probeCount > 0) {
                if (text.length() > 0) {
                    text.append(", ");
                }
                text.append("{");
                text.append(probeCount);
                text.append(":bold} custom probe");
                text.append(probeCount == 1 ? "" : "s");
            }
            probeSummary.setFormattedText(text.toString());
        } else {
            probeSummary.setFormattedText("No active triggers");
        }
    }

    
    private void loadFromSettings() {
        // The attach options appear only in attach mode with preload when array allocation
        // recording is not already on, and the box is cleared on each showing.
        attachOptionsPanel.setVisible(StartupHelper.isAttachMode(serverInfo) && serverInfo.isPreload() && !serverInfo.isArrayAllocation());
        arrayAllocationBox.setSelected(false);
        FilterSettings settings = frontend.getFilterSettings();
        cpuOnStartupBox.setSelected(settings.isRecordCpuOnStartup());
        allocOnStartupBox.setSelected(settings.isRecordAllocOnStartup());
        triggersOnStartupBox.setSelected(settings.isTriggersOnStartup());
        // Summaries are rebuilt before the first-start chooser opens, so the dialog already shows
        // the current settings behind it.
        refreshAll();
        if (settings.isFirstStart()) {
            showInitialSettingsChooser();
        }
    }

    
    private void showInitialSettingsChooser() {
        // Each option's value is later passed as a template id to ConfigManager.getTemplate;
        // Instrumentation is the default choice.
        OptionList options = new OptionList(Arrays.asList(new Option[] {
            new Option("Instrumentation").withDescription(
                "<html><b>All features</b>, such as invocation counts and method statistics are supported. " +
                "Good filters are critical for overhead.").withValue("50").withDefault(true),
            new Option("Sampling").withDescription(
                "<html><b>CPU profiling</b> is not distorted by short-running methods. Overhead is extremely low. Some " +
                "features are not supported." +
                (StartupHelper.isAttachMode(serverInfo) ? " This mode is safer when attaching to running JVMs." : "")).withValue("51")
        }));
        ChoiceDialog.show(this, options.withTitle("Initial Profiling Settings")
                                       .withMessage("Please choose your initial use case:")
                                       .withFooter("Profiling settings can be changed later on at any time.")
                          , new ResultCallback<Option>() {
            @Override
            public void onResult(Option option) {
                // A null option means no choice was made, and the settings stay untouched.
                // Otherwise the template is applied, its id recorded and the first-start flag
                // cleared so the chooser does not return; the summaries are refreshed before the
                // configuration is saved.
                if (option != null) {
                    FilterSettings settings = frontend.getFilterSettings();
                    ProfilingTemplate template = ConfigManager.getInstance().getTemplate((String) option.getValue());
                    template.applyTo(settings);
                    settings.setTemplateId(template.getId());
                    settings.setFirstStart(false);
                    refreshAll();
                    ConfigManager.getInstance().saveConfig();
                }
            }
        });
    }

    
    private void openTrackingSettings() {
        FilterSettings settings = frontend.getFilterSettings();
        // The tracking dialog is created once and reused for later openings.
        if (trackingDialog == null) trackingDialog = new RequestTrackingSettings(this);
        // Nothing happens unless prepare accepts the settings and owner window. A cancel returns
        // before anything is written or saved.
        if (trackingDialog.prepare(settings, getOwnerWindow())) {
            trackingDialog.setSettings(settings.getRequestTracking());
            trackingDialog.setVisible(true);
            if (trackingDialog.isCanceled()) return;
            settings.setRequestTracking(trackingDialog.getSettings());
            ConfigManager.getInstance().saveConfig();
        }
    }

}
