/*
 * Modal dialog for editing a session's startup and recording settings. It shows one row per
 * setting area (call tree recording, filters, triggers and each probe type), a startup section
 * with recording profile, JVM exit action and trigger options, an attach-only options panel and an
 * overhead estimate. Each time the dialog is shown, loadFromSession reads the SessionConfig, fills
 * the controls and stores a fingerprint. Row edit buttons and HTML links in hint labels open
 * sub-editors or switch the profiling mode, and afterwards refreshAll rebuilds every summary. doOk
 * writes the controls back and applies and saves the config only if its fingerprint differs from
 * the one stored at load.
 */
package com.zendeno.frontend.tags;

import com.welneria.framework.gui.DialogOption;
import com.welneria.framework.gui.EnumComboBox;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.GroupedLabel;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.gui.LabelWidthGroup;
import com.welneria.framework.gui.LinkedSpacer;
import com.welneria.framework.gui.OkCancelDialog;
import com.welneria.framework.gui.PanelContributor;
import com.welneria.framework.gui.SummaryLabel;
import com.welneria.framework.gui.commandlink.CommandLink;
import com.welneria.framework.gui.commandlink.CommandLinkChooser;
import com.welneria.framework.gui.dialogs.Dialogs;
import com.zendeno.config.ConfigManager;
import com.zendeno.config.Probe;
import com.zendeno.config.ProbeType;
import com.zendeno.config.SessionConfig;
import com.zendeno.config.filter.FilterType;
import com.zendeno.config.filter.FilterRule;
import com.zendeno.settings3.ProfileFilter;
import com.zendeno.config.trigger.Trigger;
import com.zendeno.core.common.session.AccessRestrictions;
import com.zendeno.core.common.session.AttachInfo;
import com.zendeno.core.common.settings.ProfilingMode;
import com.zendeno.core.common.settings.VmExitAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendWindow;
import com.zendeno.frontend.RequestTrackingDialog;
import com.zendeno.frontend.tags.calltree.MethodCallRecordingPanel;
import com.zendeno.frontend.filters.FilterSettingsPanel;
import com.zendeno.frontend.probes.BuiltInProbesView;
import com.zendeno.frontend.recordingprofiles.RecordingProfileComboBox;
import com.zendeno.frontend.recordingprofiles.RecordingProfilesDialog;
import com.zendeno.frontend.triggers.TriggersView;
import com.zendeno.platform.Platform;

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
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import net.miginfocom.swing.MigLayout;

public class StartupSettingsPanel extends OkCancelDialog implements HyperlinkListener
{
  /**
   * Component names given to the matching controls with setName; a row's hint label gets its row
   * name plus DESCRIPTION_SUFFIX, e.g. "filters.description".
   */
  public static final String VM_EXIT_HANDLING = "vmExitHandling";
  public static final String ENABLE_TRIGGERS = "enableTriggers";
  public static final String CONFIGURE_RECORDING_PROFILES_BUTTON = "configureRecordingProfilesButton";
  public static final String DESCRIPTION_SUFFIX = ".description";

  public static final String CONFIGURE_REQUEST_TRACKING_BUTTON = "configureRequestTrackingButton";
  public static final String FILTERS = "filters";
  public static final String CALL_TREE_RECORDING = "callTreeRecording";
  public static final String TRIGGERS = "triggers";

  private static final int DIALOG_WIDTH = 650;
  private static final Icon STOP_ICON = DialogUtil.loadIcon("stop_16.png");
  private static final Icon WARNING_ICON = DialogUtil.loadIcon("warning_triangle_16.png");
  private static final Icon CHECK_ICON = DialogUtil.loadIcon("check_16.png");
  private static final Icon INFORMATION_ICON = DialogUtil.loadIcon("information_16.png");

  /**
   * These three strings are href targets in the generated hint HTML and are matched again in
   * hyperlinkUpdate, so a link's href must stay identical to one of these constants.
   */
  private static final String PROFILED_FILTERS = "profiledFilters";
  private static final String SAMPLING = "sampling";
  private static final String INSTRUMENTATION = "instrumentation";

  /////////////////////////////////////////////////////////////////////////////////////////////

  private class SettingRow
  {
    private SummaryLabel summary = new SummaryLabel();
    private JLabel iconLabel;
    private HtmlLabel valueField;
    private JButton editButton;

    /**
     * The Edit button captures clazz and arg, so each row always opens the same editor; probe rows
     * pass their ProbeType as arg.
     */
    private SettingRow(String name, Class<? extends ConfigPanel> clazz, Object arg)
    {
      // The hint label uses this dialog as its hyperlink listener, so links in it are handled by
      // hyperlinkUpdate.
      valueField = createHintLink();
      valueField.setName(name + DESCRIPTION_SUFFIX);
      iconLabel = new JLabel();
      editButton = new JButton(Messages.getString("edit.action"));
      editButton.setName(name);
      editButton.addActionListener(event -> openEditor(clazz, arg));
    }
  }


  /////////////////////////////////////////////////////////////////////////////////////////////

  private FrontendWindow frontend;
  /**
   * Shows the overhead estimate; applyProfileSelection updates it from the session config and the
   * selected recording profile.
   */
  private OverheadLabelBase overheadPanel;
  /**
   * Shown only when attach info reports support without restriction; its visibility also decides
   * in doOk whether the array allocation checkbox is saved.
   */
  private JPanel attachOptionsPanel;
  private JCheckBox recordArrayAllocationsBox;

  /**
   * Shared by the startup section labels, including the empty one in the trigger row, so the
   * combos and the triggers checkbox line up in one column.
   */
  private LabelWidthGroup profileChoice;
  private RecordingProfileComboBox profileCombo;
  private JButton configureProfileButton;
  private RecordingProfilesDialog profileDialog;
  private HtmlLabel hintLink;
  private JLabel warningLabel;

  private EnumComboBox<VmExitAction> exitActionCombo;
  private JCheckBox enableTriggersBox;
  private JButton requestTrackingButton;
  private RequestTrackingDialog requestTrackingDialog;
  private AccessRestrictions permissions;
  /**
   * Rows keyed by config name (the row constants or a ProbeType key); every update method looks
   * its row up here, so a key missing from this map gives a NullPointerException there.
   */
  private Map<String, SettingRow> rowsByName = new HashMap<>();
  /**
   * Fingerprint of the session config taken in loadFromSession; doOk compares against it, so the
   * dialog must be shown through setVisible(true) before OK is pressed.
   */
  private String originalSettings;

  /////////////////////////////////////////////////////////////////////////////////////////////

  public StartupSettingsPanel(FrontendWindow frontend)
  {
    super(frontend.getOwnerFrame());
    this.frontend = frontend;

    createComponents();
    layoutDialog();
    setupDefaults();
    addListeners();
  }

  @Override
  protected String createTitle()
  {
    return Messages.getString("session.startup.title");
  }

  public void setPermissions(AccessRestrictions permissions)
  {
    this.permissions = permissions;
  }

  /**
   * Dispatches by event source: a profile change refreshes both the hint and the overhead
   * estimate, the two buttons open their dialogs, and any other source is handled by the base
   * dialog.
   */
  @Override
  public void actionPerformed(ActionEvent event)
  {
    Object source = event.getSource();
    if (source == profileCombo)
    {
      updateConfigLabel();
      applyProfileSelection();
    }
    else if (source == configureProfileButton)
      openProfileChooser();
    else if (source == requestTrackingButton)
      openRequestTracking();
    else
      super.actionPerformed(event);
  }

  /**
   * The warning icon and hint line are shown only when OverheadEstimator returns a message for the
   * selected profile; a null message hides both. Validating and revalidating afterwards lets the
   * layout grow or shrink to match.
   */
  private void updateConfigLabel()
  {
    String messageStr = OverheadEstimator.describe(profileCombo.getSelectedProfile());
    boolean visible = messageStr != null;
    warningLabel.setVisible(visible);
    hintLink.setVisible(visible);
    if (visible)
      hintLink.setText(messageStr);
    getContentPane().validate();
    revalidateLayout();
  }

  /**
   * Handles clicks on links in any hint label. The event description is the href, which is one of
   * the three link constants.
   */
  @Override
  public void hyperlinkUpdate(HyperlinkEvent event)
  {
    // Hover enter and exit events also reach this listener and are ignored.
    if (event.getEventType() != HyperlinkEvent.EventType.ACTIVATED)
      return;

    // Without change permission no action runs; a message is shown instead.
    if (!isChangeable())
    {
      DialogUtil.showMessage(
          this,
          Messages.getString("profiling.settings.not.changeable.alert"),
          Messages.getString("profiling.settings.not.changeable.message"),
          2
      );
      return;
    }

    switch (event.getDescription())
    {
      // Opens the filter editor with a callback that resets it to profiled packages. An href that
      // matches no case does nothing.
      case PROFILED_FILTERS:
        openEditor(FilterSettingsPanel.class, null, panel -> ((FilterSettingsPanel) panel).resetToProfiledPackages());
        break;
      case SAMPLING:
        if (DialogUtil.showOptionDialog(this,
            Messages.getString("switch.to.sampling.alert"),
            Messages.getText("switch.to.sampling.message",
                "Do you want to use sampling for method call recording?\n\n" +
                    "This reduces overhead and measurement distortions. However, allocation stack traces\n" +
                    "are only approximate and some features are not supported."),
            DialogOption.NO, DialogOption.YES,
            3).isConfirmed())
        {
          // After confirmation the mode is set, the config saved at once, and all summaries
          // rebuilt, because the hint texts and filter status depend on the mode.
          frontend.getSessionConf().setProfilingMode(ProfilingMode.SAMPLING);
          ConfigManager.getInstance().saveConfig();
          refreshAll();
        }
        break;
      case INSTRUMENTATION:
        if (DialogUtil.showOptionDialog(this,
            Messages.getString("switch.to.instrumentation.alert"),
            Messages.getText("switch.to.instrumentation.message",
                "Do you want to use Instrumentation for method call recording?\n\n" +
                    "All features are supported and allocation stack traces are exact. However,\n" +
                    "overhead is higher and CPU call times may be distorted."),
            DialogOption.NO, DialogOption.YES,
            3).isConfirmed())
        {
          frontend.getSessionConf().setProfilingMode(ProfilingMode.INSTRUMENTATION);
          ConfigManager.getInstance().saveConfig();
          refreshAll();
        }
    }
  }

  /**
   * Null permissions count as unrestricted, so settings are changeable.
   */
  private boolean isChangeable()
  {
    return permissions == null || permissions.canChangeSettings();
  }

  /**
   * Loading on every show discards whatever was left in the controls by an earlier cancel and
   * takes a new fingerprint baseline.
   */
  @Override
  public void setVisible(boolean visible)
  {
    if (visible)
      loadFromSession();
    super.setVisible(visible);
  }

  @Override
  protected int getDialogWidth() { return DIALOG_WIDTH; }
  @Override
  protected int getDialogHeight() { return -1; }


  @Override
  protected void createComponents()
  {
    super.createComponents();

    // Anonymous subclass that only supplies the label text for the overhead estimate.
    overheadPanel = new OverheadLabelBase()
    {
      @Override
      protected String getLabel()
      {
        return Messages.getString("session.startup.overhead.label");
      }
    };
    recordArrayAllocationsBox = new JCheckBox(Messages.getString("session.startup.record.array.allocations.checkbox"));

    profileCombo = new RecordingProfileComboBox();
    configureProfileButton = new JButton(Messages.getString("configure.action"));
    configureProfileButton.setName(CONFIGURE_RECORDING_PROFILES_BUTTON);

    hintLink = createHintLink();
    warningLabel = new JLabel(WARNING_ICON);
    profileChoice = new LabelWidthGroup(true, false);

    exitActionCombo = new EnumComboBox<>(VmExitAction.values());
    exitActionCombo.setName(VM_EXIT_HANDLING);
    enableTriggersBox = new JCheckBox(Messages.getString("session.startup.enable.triggers.checkbox"));
    enableTriggersBox.setName(ENABLE_TRIGGERS);

    requestTrackingButton = new JButton(Messages.getString("request.tracking.settings.action"));
    requestTrackingButton.setName(CONFIGURE_REQUEST_TRACKING_BUTTON);
  }

  @Override
  protected boolean isResizableByDefault()
  {
    return true;
  }

  private HtmlLabel createHintLink()
  {
    HtmlLabel hintLabel = new HtmlLabel("").asLabel();
    hintLabel.addHyperlinkListener(this);
    return hintLabel;
  }

  private SettingRow addRow(String name, Class<? extends ConfigPanel> clazz, Object arg)
  {
    SettingRow row = new SettingRow(name, clazz, arg);
    rowsByName.put(name, row);
    return row;
  }

  @Override
  protected JComponent createContent()
  {
    // One column that grows horizontally, with each added section on its own row because of wrap.
    JPanel mainPanel = new JPanel(new MigLayout("insets 5, fillx, wrap", "[fill, grow]", "[][][]"));
    mainPanel.add(createRecordingPanel());
    attachOptionsPanel = createAttachPanel();
    // In MigLayout hidemode 2 gives an invisible component zero size and zero gaps, so a hidden
    // attach panel leaves no empty space.
    mainPanel.add(attachOptionsPanel, "hidemode 2");
    mainPanel.add(createStartupPanel());
    mainPanel.add(overheadPanel);
    return mainPanel;
  }

  private JPanel createRecordingPanel()
  {
    // Three columns: name label, growing summary, and Edit button.
    JPanel settingsPanel = new JPanel(new MigLayout("insets 0", "[][fill, grow][]"));
    SwingLafUtils.setTitledBorder(settingsPanel, Messages.getString("settings.title"));

    addRowToPanel(Messages.getString("call.tree.recording.label"), CALL_TREE_RECORDING,
        MethodCallRecordingPanel.class, null, true, settingsPanel);

    addRowToPanel(Messages.getString("call.tree.filters.label"),
        FILTERS, FilterSettingsPanel.class, null, true, settingsPanel);

    addRowToPanel(Messages.getString("trigger.settings.label"),
        TRIGGERS, TriggersView.class, null, false, settingsPanel);

    // One row per ProbeType, all opening BuiltInProbesView with the probe type as argument and
    // keyed by probeType.getKey().
    for (ProbeType probeType : ProbeType.values())
      addRowToPanel(probeType.getDisplayName() + ":", probeType.getKey(), BuiltInProbesView.class, probeType, false, settingsPanel);

    // The call tree row's icon is fixed here, while the filters row icon changes in
    // updateFilterStatus.
    rowsByName.get(CALL_TREE_RECORDING).iconLabel.setIcon(INFORMATION_ICON);
    return settingsPanel;
  }

  private JPanel createAttachPanel()
  {
    JPanel optionsPanel = new JPanel(new MigLayout("wrap, insets 0", "[grow]", "[][]"));
    SwingLafUtils.setTitledBorder(optionsPanel, Messages.getString("attach.options.title"));
    optionsPanel.add(recordArrayAllocationsBox);
    optionsPanel.add(new HtmlLabel(SwingLafUtils.toHtml(Messages.getText("session.startup.attach.instrumentation.warning",
        "If this option is selected, <b>many classes have to be instrumented</b> which creates a considerable overhead " +
            "and might fail, depending on the PermGen space size of the garbage collector."))),
        "growx, gapleft " + indentGap);
    return optionsPanel;
  }

  /**
   * name is the visible label and configName is the row key and component name. The row is
   * registered in rowsByName before anything is added to the panel.
   */
  private void addRowToPanel(String name, String configName, Class<? extends ConfigPanel> configClazz, Object arg, boolean withIcon, JPanel settingsPanel)
  {
    SettingRow row = addRow(configName, configClazz, arg);
    settingsPanel.add(new JLabel(name));
    settingsPanel.add(row.summary);
    settingsPanel.add(row.editButton, "wrap");

    if (withIcon)
    {
      // skip leaves the label column empty, and spanx with split puts icon and hint line together
      // in the remaining cells of a second line under the summary.
      settingsPanel.add(row.iconLabel, "skip, spanx, split, aligny top, gaptop 0");
      settingsPanel.add(row.valueField, "gapleft 5, growx, wrap");
    }
  }

  private JPanel createStartupPanel()
  {
    // Four columns: label, growing combo, button and a last column after an unrelated gap.
    // hidemode 2 collapses the warning and hint cells when updateConfigLabel hides them.
    JPanel startupPanel = new JPanel(new MigLayout("wrap, hidemode 2, insets 0", "[][grow][]unrel[]"));
    SwingLafUtils.setTitledBorder(startupPanel, Messages.getString("startup.and.exit.title"));
    startupPanel.add(new GroupedLabel(new JLabel(Messages.getString("session.startup.initial.recording.profile.label")), profileChoice));
    startupPanel.add(profileCombo, "growx");
    startupPanel.add(configureProfileButton, "wrap");

    // Placed under the profile combo so the overhead hint for the selected profile appears
    // directly below it.
    startupPanel.add(warningLabel, "skip, spanx 2, split, aligny top, gaptop 0");
    startupPanel.add(hintLink, "gapleft 5, growx, wrap");

    startupPanel.add(new GroupedLabel(new JLabel(Messages.getString("session.startup.jvm.exit.action.label")), profileChoice));
    startupPanel.add(exitActionCombo, "growx, spanx 2");
    JComponent triggersRow = createTriggerRow();
    startupPanel.add(new LinkedSpacer(triggersRow));
    startupPanel.add(triggersRow, "growx, spanx 3");
    return startupPanel;
  }

  /**
   * Nested row whose empty GroupedLabel joins profileChoice, so the checkbox starts where the
   * combos above start; the request tracking button is pushed to the right.
   */
  private JComponent createTriggerRow()
  {
    JPanel row = new JPanel(new MigLayout("insets 0", "[][grow][]"));
    row.add(new GroupedLabel(new JLabel(), profileChoice));
    row.add(enableTriggersBox, "skip");
    row.add(requestTrackingButton, "alignx right");
    return row;
  }

  @Override
  protected void addListeners()
  {
    super.addListeners();

    // All three are dispatched in actionPerformed by comparing the event source.
    profileCombo.addActionListener(this);
    configureProfileButton.addActionListener(this);
    requestTrackingButton.addActionListener(this);
  }

  @Override
  protected void onShown()
  {
    super.onShown();
    // Focus on OK lets Enter accept the dialog unchanged.
    getOkButton().requestFocus();
  }

  /**
   * Copies the controls into the session config, then notifies listeners. Apply and save run only
   * when the fingerprint changed; changes already saved by the sub-editors or mode links are part
   * of the config when this comparison is made.
   */
  @Override
  protected void doOk()
  {
    SessionConfig sessionConf = frontend.getSessionConf();
    sessionConf.setRecordingProfileName(selectedProfileName());
    sessionConf.setEnableTriggers(enableTriggersBox.isSelected());
    sessionConf.setVmExitAction(exitActionCombo.getSelectedValue(), frontend.getAttachContext());
    // When the attach panel is hidden its checkbox is ignored and array allocation recording is
    // always stored as false.
    if (attachOptionsPanel.isVisible())
      sessionConf.setRecordArrayAllocations(recordArrayAllocationsBox.isSelected());
    else
      sessionConf.setRecordArrayAllocations(false);
    sessionConf.notifyChanged();

    if (!originalSettings.equals(sessionConf.fingerprint()))
    {
      frontend.applySettings();
      ConfigManager.getInstance().saveConfig();
    }

    super.doOk();
  }

  /**
   * No selected profile is stored as an empty profile name.
   */
  private String selectedProfileName()
  {
    ProfileFilter profile = profileCombo.getSelectedProfile();
    return profile != null ? profile.getName() : "";
  }

  private void openEditor(Class<? extends ConfigPanel> clazz, Object arg)
  {
    openEditor(clazz, arg, null);
  }

  /**
   * Reading isCanceled and isChanged right after setVisible(true) relies on the editor being
   * modal. Only a confirmed and changed edit is committed and followed by a refresh of all
   * summaries.
   */
  private void openEditor(Class<? extends ConfigPanel> clazz, Object arg, ConfigPanel.EditorCallback callback)
  {
    ProfileDialog editor = ProfileDialog.create(this, frontend);
    editor.setSessionConfig(frontend.getSessionConf());
    editor.showEditor(clazz, arg, callback);
    editor.setPackageSourceType(PackageSourceType.forRestrictions(permissions));
    editor.setPermissions(permissions);
    editor.setVisible(true);

    if (!editor.isCanceled() && editor.isChanged())
    {
      editor.commit();
      refreshAll();
    }
  }

  /**
   * Rebuilds the overhead estimate and every row summary from the current session config. The
   * final revalidate is queued with invokeLater so it runs after the events already pending on the
   * event thread.
   */
  private void refreshAll()
  {
    applyProfileSelection();
    SessionConfig config = frontend.getSessionConf();
    updateCallTreeSummary(config);
    updateFilterSummary(config);
    updateTriggerSummary(config);

    for (ProbeType probeType : ProbeType.values())
      updateProbeSummary(config, probeType);

    getContentPane().validate();
    EventQueue.invokeLater(StartupSettingsPanel.this::revalidateLayout);
  }

  private void applyProfileSelection()
  {
    ProfileFilter selectedProfile = profileCombo.getSelectedProfile();
    overheadPanel.update(frontend.getSessionConf(), selectedProfile);
  }

  /**
   * Builds e.g. "<mode>, 2 exceptional methods, 1 split method": the exceptional count appears
   * only in instrumentation mode, the split count in any mode, and each is left out when zero.
   */
  private void updateCallTreeSummary(SessionConfig config)
  {
    SettingRow row = rowsByName.get(CALL_TREE_RECORDING);
    StringBuilder text = new StringBuilder();

    text.append(config.getProfilingMode());

    int exceptionMethodCount = config.getExceptionalMethods().getEntries().size();
    if (exceptionMethodCount > 0 && config.getProfilingMode() == ProfilingMode.INSTRUMENTATION)
    {
      appendSeparator(text);
      text.append(Messages.getString("0.exceptional.methods.label", exceptionMethodCount));
    }

    int splitMethodCount = config.getSplitMethods().getEntries().size();
    if (splitMethodCount > 0)
    {
      appendSeparator(text);
      text.append(Messages.getString("0.split.methods.label", splitMethodCount));
    }

    row.summary.setSummary(text.toString());
    // The hint line offers a link to whichever mode family is not active.
    rowsByName.get(CALL_TREE_RECORDING).valueField.setText(describeRecordingMode(config));
  }

  /**
   * Adds ", " only when the text is not empty, so the first entry gets no leading separator.
   */
  private void appendSeparator(StringBuilder builder)
  {
    if (builder.length() > 0)
      builder.append(", ");
  }

  private String describeRecordingMode(SessionConfig config)
  {
    ProfilingMode mode = config.getProfilingMode();
    switch(mode)
    {
      case INSTRUMENTATION:
        // In instrumentation mode the hint links to SAMPLING, and in attach mode a note is
        // appended after the link.
        String str = Messages.buildHtml("session.startup.call.tree.switch.to.sampling",
            "For low-overhead CPU profiling, <a href=\"{0}\">switch to sampling</a>.").format(SAMPLING);
        if (PackageSourceType.isAttach(permissions))
          str += " " + Messages.getString("sampling.safer.for.attach.label");
        return str;
      case SAMPLING:
      case ASYNC_SAMPLING:
        return Messages.buildHtml("session.startup.call.tree.switch.to.instrumentation",
            "For all features including invocation counts, <a href=\"{0}\">switch to instrumentation</a>.").format(INSTRUMENTATION);
    }

    // Reached only for a ProfilingMode that the switch does not handle.
    throw new RuntimeException(mode.toString());
  }

  private void updateFilterSummary(SessionConfig sessionConfig)
  {
    // Filters count as disabled only in a sampling mode with filter skip enabled; the summary then
    // names that state instead of the rule count.
    boolean filtersDisabled = sessionConfig.getProfilingMode().isSampling() && sessionConfig.isFilterSkipEnabled();
    String summaryStr;
    if (filtersDisabled)
      summaryStr = Messages.getString("filters.disabled.for.sampling.label");
    else
    {
      int numberOfRules = sessionConfig.getFilters().getRules().size();
      if (numberOfRules == 0)
        summaryStr = Messages.getString("no.filter.rules.label");
      else
        summaryStr = Messages.getString("0.filter.rules.defined.label", numberOfRules);
    }
    rowsByName.get(FILTERS).summary.setSummary(summaryStr);
    updateFilterStatus(sessionConfig, filtersDisabled);
  }

  /**
   * Picks the filters row hint and icon. Disabled filters give an information hint. Otherwise, in
   * instrumentation mode near the class limit, STOP is shown if the limit is exceeded and WARNING
   * if not. Else the case depends on the rules: none, a first rule of COMPACT scope, or another
   * rule. Example: instrumentation with no rules and not near the limit gives the no-filters
   * warning with WARNING_ICON plus the limit hint.
   */
  private void updateFilterStatus(SessionConfig config, boolean filtersDisabled)
  {
    String valueStr;
    Icon icon;

    if (filtersDisabled)
    {
      String selectProfiledPackagesStr = Messages.buildHtml("session.startup.disabled.filters.select.profiled.packages",
          "After you get an idea where the performance problem is located, it is recommended to <a href=\"{0}\">select profiled packages</a>.").format(PROFILED_FILTERS);
      valueStr = selectProfiledPackagesStr;
      icon = INFORMATION_ICON;
    }
    else
    {
      List<FilterRule> filterRules = config.getFilters().getRules();

      boolean instrumentationMode = config.getProfilingMode() == ProfilingMode.INSTRUMENTATION;
      // The profiled class count is computed even in sampling mode, but only instrumentation mode
      // uses it.
      final long numberOfInstrumentedClasses = PackageSourceType.profiledCount(permissions, frontend.getSessionConf());
      PackageSourceType.FilterLimits filterLimits = PackageSourceType.limitsFor(permissions);
      if (instrumentationMode && filterLimits.isNearLimit(numberOfInstrumentedClasses))
      {
        if (filterLimits.isExceeded(numberOfInstrumentedClasses))
          icon = STOP_ICON;
        else
          icon = WARNING_ICON;

        String chooseOptionsStr;
        // Only the first rule's scope decides the wording; later rules are not inspected.
        if (filterRules.size() > 0 && filterRules.get(0).getScope() == FilterType.COMPACT)
          chooseOptionsStr = Messages.buildHtml("session.startup.select.profiled.packages",
              "Please <a href=\"{0}\">select profiled packages</a> or <a href=\"{1}\">switch to sampling</a>.").format(PROFILED_FILTERS, SAMPLING);
        else
          chooseOptionsStr = Messages.buildHtml("session.startup.select.more.narrow.set.of.profiled.packages",
              "Please <a href=\"{0}\">select a more narrow set of profiled packages</a> or <a href=\"{1}\">switch to sampling</a>.").format(PROFILED_FILTERS, SAMPLING);

        // The limit description comes first, followed by the links to narrow the packages or
        // switch to sampling.
        valueStr = filterLimits.describeLimit(numberOfInstrumentedClasses) + chooseOptionsStr;
      }
      else
      {
        if (filterRules.size() == 0)
        {
          if (instrumentationMode)
          {
            String selectProfiledPackagesStr = Messages.buildHtml("session.startup.select.no.filters.instrumentation.warning",
                "Without filters, the overhead of instrumentation will be very high, and CPU times will be distorted. " +
                    "Please <a href=\"{0}\">{1,choice,0#select|1#define} profiled packages</a> or <a href=\"{2}\">switch to sampling</a>.")
                .format(PROFILED_FILTERS, warningIndex(), SAMPLING);
            valueStr = selectProfiledPackagesStr;
            icon = WARNING_ICON;
          }
          else
          {
            String selectProfiledPackagesStr = Messages.buildHtml("session.startup.select.no.filters.sampling.warning",
                "After you get an idea where the performance problem is located, it is recommended to <a href=\"{0}\">{1,choice,0#select|1#define} profiled packages</a>.").format(PROFILED_FILTERS, warningIndex());
            valueStr = selectProfiledPackagesStr;
            icon = INFORMATION_ICON;
          }
        }
        else if (filterRules.get(0).getScope() == FilterType.COMPACT)
        {
          if (instrumentationMode)
          {
            String selectProfiledPackagesStr = Messages.buildHtml("session.startup.select.compact.filters.instrumentation.warning",
                "The configured exclusive filters may be too broad. In that case, the overhead of instrumentation may be " +
                    "very high, and CPU times will be distorted. " +
                    "Please <a href=\"{0}\">{1,choice,0#select|1#define} profiled packages</a> or <a href=\"{2}\">switch to sampling</a>.")
                .format(PROFILED_FILTERS, warningIndex(), SAMPLING);
            valueStr = selectProfiledPackagesStr;
            icon = WARNING_ICON;
          }
          else
          {
            String selectProfiledPackagesStr = Messages.buildHtml("session.startup.select.compact.filters.sampling.warning",
                "After you get an idea where the performance problem is located, it is recommended to <a href=\"{0}\">{1,choice,0#select|1#define} profiled packages</a>.")
                .format(PROFILED_FILTERS, warningIndex());
            valueStr = selectProfiledPackagesStr;
            icon = INFORMATION_ICON;
          }
        }
        else
        {
          if (instrumentationMode)
          {
            String switchToSamplingStr = Messages.buildHtml("session.startup.select.profiled.filters.instrumentation.warning",
                "Profiled packages have been defined. If the overhead is too high, make your filters more specific or <a href=\"{0}\">switch to sampling</a>.").format(SAMPLING);
            valueStr = switchToSamplingStr;
          }
          else
            valueStr = Messages.getText("session.startup.select.profiled.filters.sampling.warning", "Profiled packages have been defined.");
          // Defined profiled packages get the check icon in both modes; only the text differs.
          icon = CHECK_ICON;
        }

        // Only instrumentation mode outside the near-limit branch adds the limit hint for the
        // current class count.
        if (instrumentationMode)
          valueStr += " " + filterLimits.hint(numberOfInstrumentedClasses);
      }
    }

    SettingRow row = rowsByName.get(FILTERS);
    row.valueField.setText(valueStr);
    row.iconLabel.setIcon(icon);
  }

  // Choice index for the messages: 0 selects "select", 1 selects "define"
  private int warningIndex()
  {
    return PackageSourceType.isAttach(permissions) ? 0 : 1;
  }

  /**
   * Counts only enabled triggers, e.g. three triggers with two enabled give the "2 active
   * triggers" text; zero enabled gives the "no active triggers" text.
   */
  private void updateTriggerSummary(SessionConfig config)
  {
    List<Trigger> triggers = config.getTriggers().getAll();
    int activeCount = 0;
    for (Trigger t : triggers)
    {
      if (t.isEnabled())
        activeCount++;
    }
    SummaryLabel summary = rowsByName.get(TRIGGERS).summary;
    if (activeCount > 0)
      summary.setSummary(Messages.getString("0.active.triggers.label", activeCount));
    else
      summary.setSummary(Messages.getString("no.active.triggers.label"));
  }

  /**
   * Counts built-in probes of this type that are enabled in the config and adds all script probes
   * when the type supports them. Example: 3 enabled built-in and 2 script probes give
   * "formatCount(3), 2 script probes"; when both counts are zero the "no enabled probes" text is
   * used.
   */
  private void updateProbeSummary(SessionConfig config, ProbeType probeType)
  {
    int buitinProbeCount = 0;
    for (Probe p : Probe.values())
    {
      if (probeType == p.getProbeType() && config.isProbeEnabled(p.getConfigKey()))
        buitinProbeCount++;
    }

    int scriptProbeCount = probeType.hasScriptProbes() ? config.getScriptProbes().getAll().size() : 0;
    SummaryLabel summary = rowsByName.get(probeType.getKey()).summary;
    if (buitinProbeCount + scriptProbeCount > 0)
    {
      StringBuilder text = new StringBuilder();
      if (buitinProbeCount > 0)
      {
        appendSeparator(text);
        text.append(probeType.formatCount(buitinProbeCount));
      }

      if (scriptProbeCount > 0)
      {
        appendSeparator(text);
        text.append(Messages.getString("0.script.probes.label", scriptProbeCount));
      }
      summary.setSummary(text.toString());
    }
    else
      summary.setSummary(Messages.getString("no.enabled.probes.label"));
  }

  private void loadFromSession()
  {
    SessionConfig config = frontend.getSessionConf();
    // Baseline that doOk compares against to decide whether to apply and save.
    originalSettings = config.fingerprint();

    AttachInfo attachInfo = PackageSourceType.attachInfo(permissions);
    attachOptionsPanel.setVisible(attachInfo != null && attachInfo.isSupported() && !attachInfo.isRestricted());
    // The checkbox is not read from the config and starts unchecked on every show.
    recordArrayAllocationsBox.setSelected(false);

    // The profile is looked up by the stored name among the configured profiles.
    profileCombo.setSelectedItem(ConfigManager.getInstance().getProfiles().findProfile(config.getRecordingProfileName()));
    exitActionCombo.setSelectedValue(config.getVmExitAction(frontend.getAttachContext()));
    enableTriggersBox.setSelected(config.isEnableTriggers());

    // Refreshes the combo's entries before the summaries and overhead hint are computed from the
    // selection.
    profileCombo.reload();
    refreshAll();
    updateConfigLabel();

    // Same permission condition as isChangeable; the recording type chooser opens only when the
    // config asks for it and settings can be changed.
    if (config.isRecordingTypePrompt() && (permissions == null || permissions.canChangeSettings()))
      chooseRecordingType();
  }

  /**
   * Offers instrumentation, sampling (the default option) and, when available, async sampling. In
   * attach mode sampling is marked as recommended and carries an extra description. The sampling
   * title is plain "Sampling" when async sampling is not offered.
   */
  private void chooseRecordingType()
  {
    boolean isAttach = PackageSourceType.isAttach(permissions);
    boolean canUseAsyncSampling = canUseAsyncSampling();

    List<CommandLink> option = new ArrayList<>();
    option.add(recordingTypeOption(ProfilingMode.INSTRUMENTATION));
    option.add(createRecordingOption(ProfilingMode.SAMPLING, (canUseAsyncSampling ? ProfilingMode.SAMPLING.toString() : "Sampling") + (isAttach ? " (Recommended)" : ""),
        isAttach ? Messages.getText("method.call.recording.type.sampling.description", "This mode is safer when attaching to running JVMs.") : "").withDefault(true));
    if (canUseAsyncSampling)
      option.add(recordingTypeOption(ProfilingMode.ASYNC_SAMPLING));

    Dialogs.show(this, new CommandLinkChooser(option)
        .withTitle(Messages.getString("session.startup.method.call.recording.type.title"))
        .withMessage(MethodCallRecordingTags.description + " " + Messages.getText("change.setting.later", "You can change this setting at any time later on.")),
        choice -> {
          // A null choice means the chooser was dismissed; the config, including its prompt flag,
          // is left unchanged.
          if (choice != null)
          {
            SessionConfig sessionConf = frontend.getSessionConf();
            // The chosen ProfilingMode is read back from the option's user object set in
            // createRecordingOption.
            sessionConf.setProfilingMode((ProfilingMode)choice.getUserObject());
            sessionConf.setPrompted(false);
            refreshAll();
            ConfigManager.getInstance().saveConfig();
          }
        });
  }

  /**
   * Without permissions the local platform decides, through JFR or the async agent; with
   * permissions the connected session's info decides.
   */
  private boolean canUseAsyncSampling()
  {
    if (permissions == null)
    {
      Platform platform = Platform.getInstance();
      return platform.hasJfr() || platform.hasAsyncAgent();
    }

    return frontend.getSession().getSessionInfo().isAsyncSamplingAvailable();
  }

  private CommandLink recordingTypeOption(ProfilingMode mode)
  {
    return createRecordingOption(mode, mode.toString(), "");
  }

  private CommandLink createRecordingOption(ProfilingMode mode, String title, String subTitle)
  {
    // The mode is stored as the user object for the chooser callback, and its enum name is used as
    // the component name.
    return new CommandLink(title)
        .withDescription(mode.getDescription() + " " + subTitle)
        .withEnabled(true)
        .withUserObject(mode)
        .withName(mode.name())
        .withContributor(recordingTypeDescription(mode));
  }

  private PanelContributor recordingTypeDescription(ProfilingMode mode)
  {
    // Adds a mode description panel on a new line, skipping the first column and growing
    // horizontally.
    return panel -> panel.add(MethodCallRecordingTags.createPanel(mode, TooltipMode.SWING), "newline, skip, growx");
  }

  /**
   * The dialog is created on first use and then reused. The config is changed and saved only when
   * edit returns true and the dialog is not canceled; the row summaries are not refreshed
   * afterwards.
   */
  private void openRequestTracking()
  {
    SessionConfig sessionConfig = frontend.getSessionConf();
    if (requestTrackingDialog == null)
      requestTrackingDialog = new RequestTrackingDialog(this);

    boolean rc = requestTrackingDialog.edit(sessionConfig, getRestrictions());

    if (rc)
    {
      requestTrackingDialog.setRequestTracking(sessionConfig.getRequestTracking());
      requestTrackingDialog.setVisible(true);

      if (requestTrackingDialog.isCanceled())
        return;

      sessionConfig.setRequestTracking(requestTrackingDialog.getRequestTracking());
      ConfigManager.getInstance().saveConfig();
    }
  }

  /**
   * The profiles dialog is created on first use and then reused, starting from the combo's current
   * profile. On confirm the combo entries are reloaded and the dialog's selection is set when not
   * null, then the hint and the overhead estimate are updated.
   */
  private void openProfileChooser()
  {
    if (profileDialog == null)
      profileDialog = new RecordingProfilesDialog(this);

    profileDialog.setSelectedProfile(profileCombo.getSelectedProfile());
    profileDialog.setVisible(true);

    if (!profileDialog.isCanceled())
    {
      ProfileFilter selectedProfile = profileDialog.getSelectedProfile();
      profileCombo.reload();
      if (selectedProfile != null)
        profileCombo.setSelectedItem(selectedProfile);
      updateConfigLabel();
      applyProfileSelection();
    }
  }
}
