/*
 * Shows the settings of a profiling session before it starts and lets the user pick the initial
 * recording profile and the tracking options. Making the dialog visible fills its widgets from the
 * frame's Session and rebuilds every summary row. It may also ask for an initial use case first.
 * Hyperlinks in the hint panes switch between sampling and instrumentation or open the settings
 * page; each switch writes the Session, saves it through ConfigStore and calls refreshAll. The
 * sections map ties each setting key to its FilterEditRow, which the refresh methods look up. The
 * estimator calls and the attach check read the load info given by setCommSession.
 */
package com.zendeno.frontend.settings;

import com.welneria.framework.gui.DetailLabel;
import com.welneria.framework.gui.ExpandableButton;
import com.welneria.framework.gui.OkCancelDialog;
import com.welneria.framework.gui.PageCallback;
import com.welneria.framework.gui.StyledLabelScrollPane;
import com.welneria.framework.gui.YesNo;
import com.welneria.framework.gui.commandlink.OptionPanel;
import com.google.common.collect.Maps;
import com.zendeno.core.comm.command.RecordingType;
import com.zendeno.core.comm.response.LoadInfo;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.RequestTrackingDialog;
import com.zendeno.frontend.recordingprofile.RecordingProfileComboBox;
import com.zendeno.frontend.recordingprofile.RecordingProfilesDialog;
import com.zendeno.settings.ConfigCategory;
import com.zendeno.session.ConfigStore;
import com.zendeno.session.DescribedItem;
import com.zendeno.session.ProbeType;
import com.zendeno.session.Session;
import com.zendeno.a.filter.FilterConfig;
import com.zendeno.a.filter.FilterType;
import com.zendeno.settings.FeatureSet;
import com.zendeno.trigger.Trigger;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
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

public class SessionStartupDialog extends OkCancelDialog implements HyperlinkListener {

  /**
   * Help key returned by getHelpKey.
   */
  private static final String STARTUP_DIALOG_KEY = "zendeno.sessions.startupDialog";

  /**
   * Fixed content height returned by getContentHeight; getContentWidth returns -1 instead of a
   * width.
   */
  private static final int DIALOG_HEIGHT = 600;

  private static final Icon STOP_ICON = FrontendUtil.loadImage("stop_16.png");
  private static final Icon WARNING_ICON = FrontendUtil.loadImage("warning_triangle_16.png");
  private static final Icon CHECK_ICON = FrontendUtil.loadImage("check_16.png");
  private static final Icon INFO_ICON = FrontendUtil.loadImage("information_16.png");

  /**
   * The three keys below are used as href values in the hint HTML and compared against
   * HyperlinkEvent.getDescription in hyperlinkUpdate, so a link and its handler must use the same
   * constant.
   */
  private static final String INCLUSIVE_KEY = "inclusive";
  private static final String SAMPLING_KEY = "sampling";
  private static final String INSTRUMENTATION_KEY = "instrumentation";

  /**
   * Frame that owns the dialog; getSession2 on it yields the Session that every summary reads and
   * that cancel writes back to.
   */
  FrontendFrame session;
  /**
   * Overhead panel placed last in the content; applyProfileSelection feeds it the session and the
   * selected profile.
   */
  private OverheadPanel profileSection;

  private JPanel attachOptionsPanel;
  private JCheckBox recordArrayAllocations;

  private RecordingProfileComboBox profileCombo;
  private JButton configureButton;
  private RecordingProfilesDialog profileConfigDialog;

  private DetailLabel infoPane;
  private JLabel statusIconLabel;

  private JCheckBox enableTriggersBox;
  private JButton requestTrackingButton;
  private RequestTrackingDialog triggerDialog;

  /**
   * Load info of the profiled target, read by ClassInstrumentationEstimator and by the
   * attach-options visibility check in loadFromSession.
   */
  private LoadInfo commSession;

  /**
   * Raw map from a section key ("profiling", "filters", "triggers" or a ConfigCategory key) to its
   * FilterEditRow, so every lookup casts; createSection fills it before the update methods read
   * it.
   */
  private Map sections = Maps.newHashMap();

  public SessionStartupDialog(FrontendFrame session) {
    super(session.getWindowHandle());

    this.session = session;
    // createButtons makes the widgets, and addListeners later registers on them, so it must run
    // before both the layout and the listener setup.
    createButtons();
    bindEscape();

    layoutContent();

    addListeners();
  }

  @Override
  protected String getHelpKey() {
    return STARTUP_DIALOG_KEY;
  }

  @Override
  protected String getDialogTitle2() {
    return "Session Startup";
  }

  public void setCommSession(LoadInfo commSession) {
    this.commSession = commSession;
  }

  /**
   * Dispatches by event source; a profile change refreshes both the warning pane and the overhead
   * panel, and any other source, such as the dialog's own buttons, is left to the superclass.
   */
  @Override
  public void actionPerformed(ActionEvent e) {
    Object source = e.getSource();
    if (source == profileCombo) {
      onProfileChanged();
      applyProfileSelection();
    } else if (source == configureButton) {
      openProfileConfig();
    } else if (source == requestTrackingButton) {
      openTriggerDialog();
    } else {
      super.actionPerformed(e);
    }
  }

  /**
   * buildWarning returns null when the selected profile needs no warning; the icon and pane are
   * then both hidden. validate and pack follow so the dialog resizes to the changed visibility.
   */
  private void onProfileChanged() {
    String warning = OverheadWarningPage.buildWarning(profileCombo.getSelectedProfile());
    boolean hasWarning = warning != null;
    statusIconLabel.setVisible(hasWarning);
    infoPane.setVisible(hasWarning);
    if (hasWarning) {
      infoPane.setText(warning);
    }
    getContentPane().validate();

    pack();
  }

  /**
   * Only ACTIVATED events are handled, so hovering a link does nothing. The description is the raw
   * href, for example "sampling".
   */
  @Override
  public void hyperlinkUpdate(HyperlinkEvent e) {
    if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
      String reference = e.getDescription();
      if (reference.equals(INCLUSIVE_KEY)) {
        // The inclusive-filter link opens the "filters" settings page with a TreeRefreshListener
        // as its callback.
        showDialog("filters", new TreeRefreshListener(this));
      }
      else if (reference.equals(SAMPLING_KEY)) {
        // NO is passed ahead of YES, and nothing changes unless the answer is yes.
        YesNo answer = (YesNo) FrontendUtil.askEnumOption(this, "<html>Do you want to use <b>Sampling</b> for method call recording?<br><br>" +
           "This reduces overhead and measurement distortions. However, allocation stack traces<br>" +
           "are only approximate and some features are not supported.", YesNo.NO, YesNo.YES, 3);
        if (answer.isYes()) {
          Session config2 = session.getSession2();
          config2.setInstrumentationType(RecordingType.SAMPLING);
          // Clearing the template id detaches the session from its template, so
          // updateProfileSummary then shows "[Customized profiling settings]".
          config2.setTemplateId("");
          // The change is saved at once rather than on close, then refreshAll rebuilds every
          // summary for the new recording type.
          ConfigStore.getInstance().saveDefault();
          refreshAll();
        }
      }
      else if (reference.equals(INSTRUMENTATION_KEY)) {
        YesNo answer = (YesNo) FrontendUtil.askEnumOption(this, "<html>Do you want to use <b>Instrumentation</b> for method call recording?<br><br>" +
           "All features are supported and allocation stack traces are exact. However,<br>" +
           "overhead is higher and CPU call times may be distorted.", YesNo.NO, YesNo.YES, 3);
        if (answer.isYes()) {
          Session config2 = session.getSession2();
          config2.setInstrumentationType(RecordingType.DYNAMIC_INSTRUMENTATION);
          // Same steps as the sampling branch, but setting DYNAMIC_INSTRUMENTATION.
          config2.setTemplateId("");
          ConfigStore.getInstance().saveDefault();
          refreshAll();
        }
      }
    }
  }

  @Override
  public void setVisible(boolean flag) {
    // Widgets are filled from the session only when showing, so each opening reflects the current
    // session state.
    if (flag) {
      loadFromSession();
    }
    super.setVisible(flag);
  }

  @Override
  protected int getContentHeight() {
    return DIALOG_HEIGHT;
  }

  @Override
  protected int getContentWidth() {
    return -1;
  }

  @Override
  protected void createButtons() {
    super.createButtons();

    createSection("profiling");
    profileSection = new RecordingOverheadPanel(this);

    recordArrayAllocations = new JCheckBox("Record array allocations (not recommended)");
    profileCombo = new RecordingProfileComboBox();
    configureButton = new JButton("Configure");
    infoPane = createInfoPane();
    statusIconLabel = new JLabel(WARNING_ICON);
    enableTriggersBox = new JCheckBox("Enable triggers");
    enableTriggersBox.setName("enableTriggers");
    requestTrackingButton = new JButton("Change Request Tracking Settings");
  }

  /**
   * The HTML body font is one point smaller than the look-and-feel label font, for example 12pt
   * labels give 11pt text. This dialog is registered as the hyperlink listener, so links in the
   * pane reach hyperlinkUpdate.
   */
  final DetailLabel createInfoPane() {
    DetailLabel infoPane = new DetailLabel("");
    ((HTMLDocument) infoPane.getDocument()).getStyleSheet().addRule("body {font-size : " + (UIManager.getFont("Label.font").getSize() - 1) + "pt; }");
    infoPane.addHyperlinkListener(this);
    return infoPane;
  }

  /**
   * Registers the row under its key; put replaces any row already stored under the same key.
   */
  private FilterEditRow createSection(String key) {
    FilterEditRow row = new FilterEditRow(this, key);
    sections.put(key, row);
    return row;
  }

  @Override
  protected JComponent createContent() {
    // One fill column with wrapping stacks the four panels vertically. "hidemode 2" on the attach
    // panel lets it take no space when loadFromSession hides it.
    JPanel panel = new JPanel(new MigLayout("insets 5, fillx, wrap", "[fill, grow]", "[][][]"));

    panel.add(createSettingsPanel());

    panel.add(attachOptionsPanel = createAttachOptionsPanel(), "hidemode 2");

    panel.add(createStartupPanel());

    panel.add(profileSection);

    return panel;
  }

  private JPanel createSettingsPanel() {
    JPanel panel = new JPanel(new MigLayout("", "[][fill, grow][]"));
    panel.setBorder(BorderFactory.createTitledBorder("Settings"));

    // Only the profiling and filters rows get the extra icon-and-text line that the description
    // and hint methods fill. The trigger and category rows show just a summary.
    addSettingRow("Profiling settings:", "profiling", true, panel);
    addSettingRow("Filter settings:", "filters", true, panel);
    addSettingRow("Trigger settings:", "triggers", false, panel);

    // Adds one row per ConfigCategory; its key is the one updateSettingSummary later looks up.
    for (ConfigCategory category : ConfigCategory.values()) {
      addSettingRow(category.getLabel() + ":", category.getKey(), false, panel);
    }

    ((FilterEditRow) sections.get("profiling")).countLabel.setIcon(INFO_ICON);
    return panel;
  }

  private JPanel createAttachOptionsPanel() {
    JPanel panel = new JPanel(new MigLayout("wrap", "[grow]", "[][]"));
    panel.setBorder(BorderFactory.createTitledBorder("Attach Options"));
    panel.add(recordArrayAllocations);
    panel.add(new DetailLabel("<small>If this option is selected, <b>many classes have to be instrumented</b> which " +
        "creates a considerable overhead and might fail, depending on the PermGen space size of the garbage collector.</small>"),
              "growx, gapleft " + buttonGap);
    return panel;
  }

  /**
   * Each row takes three cells: label, summary and edit button. The optional second line skips the
   * label column and holds the count label and the settings text.
   */
  private void addSettingRow(String label, String key, boolean includeSettings, JPanel panel) {
    FilterEditRow row = createSection(key);
    panel.add(new JLabel(label));
    panel.add(row.filterPanel);
    panel.add(row.editButton, "wrap");
    if (includeSettings) {
      panel.add(row.countLabel, "skip, spanx, split, aligny top, gaptop 0");
      panel.add(row.settingsModel, "gapleft 5, growx, wrap");
    }
  }

  private JPanel createStartupPanel() {
    JPanel panel = new JPanel(new MigLayout("wrap, hidemode 2", "[][grow][]unrel[]"));
    panel.setBorder(BorderFactory.createTitledBorder("Startup"));

    panel.add(new JLabel("Initial recording profile:"));
    panel.add(profileCombo, "growx");
    panel.add(configureButton);

    JComponent trackingPanel = createTrackingPanel();
    panel.add(new ExpandableButton(trackingPanel));

    // Warning icon and info pane share one line under the combo; onProfileChanged toggles both.
    panel.add(statusIconLabel, "skip, spanx 2, split, aligny top, gaptop 0");
    panel.add(infoPane, "gapleft 5, growx, wrap");

    panel.add(trackingPanel, "skip, growx, spanx 2");
    return panel;
  }

  private JComponent createTrackingPanel() {
    JPanel trackingPanel = new JPanel(new MigLayout("insets 0", "[grow][]"));
    trackingPanel.add(enableTriggersBox);
    trackingPanel.add(requestTrackingButton, "alignx right");
    return trackingPanel;
  }

  @Override
  protected void addListeners() {
    // Listeners go on after the superclass ones; all three route into actionPerformed.
    super.addListeners();
    profileCombo.addActionListener(this);
    configureButton.addActionListener(this);
    requestTrackingButton.addActionListener(this);
  }

  @Override
  protected void onFirstActivated() {
    super.onFirstActivated();
    // Focus goes to the primary button the first time the dialog is activated.
    getPrimaryButton().requestFocus();
  }

  @Override
  protected void cancel() {
    // The change check runs before the writes below, because it compares the session's stored
    // values with the widgets and those writes overwrite them.
    boolean changed = isSettingsChanged();

    Session config2 = session.getSession2();
    config2.setRecordingProfileId(getSelectedProfileName());
    config2.setEnableTriggersOnStartup(enableTriggersBox.isSelected());
    // Array allocation recording is kept only when the attach options were offered; otherwise it
    // is forced off.
    if (attachOptionsPanel.isVisible()) {
      config2.setRecordArrayAlloc(recordArrayAllocations.isSelected());
    }
    else {
      config2.setRecordArrayAlloc(false);
    }
    config2.resetElement();

    // Only a change of profile or trigger flag causes a save; a changed array-allocation choice
    // alone does not.
    if (changed) {
      ConfigStore.getInstance().saveDefault();
    }

    super.cancel();
  }

  /**
   * Returns "" when no profile is selected, so the stored profile id never becomes null through
   * this path.
   */
  private String getSelectedProfileName() {
    FeatureSet profile = profileCombo.getSelectedProfile();
    return profile != null ? profile.getName() : "";
  }

  void openPage(String key) {
    showDialog(key, null);
  }

  /**
   * Reuses the shared settings page and points it at the wanted page key and callback. The class
   * source is built from the current load info. A refresh happens only when the page was not
   * confirmed yet still has dirty pages.
   */
  private void showDialog(String key, PageCallback callback) {
    SessionSettingsPage settingsPage = SessionSettingsPage.getInstance(this, session);
    settingsPage.setSession(session.getSession2());
    settingsPage.setPendingKey(key);
    settingsPage.setPendingCallback(callback);
    settingsPage.setAppPage(ClassInstrumentationEstimator.createClassSource(commSession));
    settingsPage.setVisible(true);

    if (!settingsPage.isConfirmed() && settingsPage.hasDirtyPages()) {
      settingsPage.refreshSession();
      refreshAll();
    }
  }

  /**
   * True when the selected profile name or the trigger checkbox differs from what the session
   * holds.
   */
  private boolean isSettingsChanged() {
    Session session2 = session.getSession2();
    return !session2.getRecordingProfileId().equals(getSelectedProfileName()) ||
           session2.isEnableTriggersOnStartup() != enableTriggersBox.isSelected();
  }

  /**
   * Applies the profile selection first, then rebuilds the profiling, filter, trigger and
   * per-category summaries. The dialog is repacked because the text lengths change.
   */
  final void refreshAll() {
    applyProfileSelection();

    Session config2 = session.getSession2();
    updateProfileSummary(config2);
    updateFilterSummary(config2);
    updateTriggerSummary(config2);
    for (ConfigCategory category : ConfigCategory.values()) {
      updateSettingSummary(config2, category);
    }
    getContentPane().validate();

    pack();
  }

  private void applyProfileSelection() {
    FeatureSet profile = profileCombo.getSelectedProfile();
    profileSection.updateOverhead(session.getSession2(), profile);
  }

  /**
   * An empty template id skips the lookup, and an id that findTemplate cannot resolve also falls
   * through to the customized text. The "{text:italic}" form is the styled-label markup used
   * throughout.
   */
  private void updateProfileSummary(Session session2) {
    String templateId = session2.getTemplateId();
    DescribedItem template = null;
    if (templateId.length() > 0) {
      template = ConfigStore.getInstance().findTemplate(templateId);
    }

    StyledLabelScrollPane filterPanel = ((FilterEditRow) sections.get("profiling")).filterPanel;
    if (template != null)  {
      filterPanel.setText("Template: {" + template.getName() + ":italic}");
    } else {
      filterPanel.setText("[Customized profiling settings]");
    }

    updateProfileDescription(session2);
  }

  /**
   * Builds the profiling hint link that points to the other mode. Any recording type other than
   * the two handled ones throws, so a new type must be added here.
   */
  private void updateProfileDescription(Session session2) {
    String description;
    RecordingType type = session2.getInstrumentationType();
    switch (type) {
      case DYNAMIC_INSTRUMENTATION:
        description = "For low-overhead CPU profiling, <a href=\"" + SAMPLING_KEY + "\">switch to sampling</a>." + 
           (ClassInstrumentationEstimator.isAvailable(commSession) ? " Sampling is also safer when attaching to running JVMs." : "");
        break;
      case SAMPLING:
        description = "For all features, such as invocation counts and accurate allocation stack traces, <a href=\"" + INSTRUMENTATION_KEY + "\">switch to instrumentation</a>.";
        break;
      default:
        throw new RuntimeException(type.toString());
    }
    ((FilterEditRow) sections.get("profiling")).settingsModel.setText(description);
  }

  private void updateFilterSummary(Session session2) {
    StringBuilder desc = new StringBuilder();

    // With sampling and "no filters for sampling" both set, the summary skips the filter and
    // exceptional-method counts.
    boolean samplingOn = session2.getInstrumentationType() == RecordingType.SAMPLING && session2.isSamplingNoFilters();
    if (samplingOn) {
      desc.append("Filters have been disabled for sampling");
    } else {
      int filterCount = session2.getFilters().getEntries().size();
      if (filterCount == 0) {
        desc.append("No filter rules for method call recording defined");
      }
      else {
        // For example, 3 rules give "{3:bold} filter rules for method call recording", and 1 rule
        // drops the plural "s".
        desc.append("{");
        desc.append(filterCount);
        desc.append(":bold} filter rule");
        desc.append(filterCount == 1 ? "" : "s");
        desc.append(" for method call recording");
      }

      int exceptionalCount = session2.getExceptionalMethods().getMethods().size();
      // Exceptional methods are listed only under dynamic instrumentation, for example ", {2:bold}
      // exceptional methods".
      if (session2.getInstrumentationType() == RecordingType.DYNAMIC_INSTRUMENTATION) {
        if (exceptionalCount > 0)  {
          desc.append(", {");
          desc.append(exceptionalCount);
          desc.append(":bold} exceptional method");
          desc.append(exceptionalCount == 1 ? "" : "s");
        }
      }
    }

    ((FilterEditRow) sections.get("filters")).filterPanel.setText(desc.toString());

    updateFilterHint(session2, samplingOn);
  }

  /**
   * Chooses the hint and icon for the filters row. The checks run in order: sampling without
   * filters; an estimated class count above a positive PermGen limit; then no filters, an
   * exclusive first filter, or an inclusive first filter.
   */
  private void updateFilterHint(Session session2, boolean samplingOn) {
    String hint;
    Icon icon;
    if (samplingOn) {
      hint = "After you get an idea where the performance problem is located, it is recommended to <a href=\"" + INCLUSIVE_KEY + "\">define inclusive filters</a>.";
      icon = INFO_ICON;
    } else {
      List filters = session2.getFilters().getEntries();
      boolean instrumentation = session2.getInstrumentationType() == RecordingType.DYNAMIC_INSTRUMENTATION;
      long classCount = ClassInstrumentationEstimator.estimateClassCount(commSession, session.getSession2());
      long permGenLimit = ClassInstrumentationEstimator.getPermGenLimit(commSession);
      // For example, with a limit of 5000 and an estimate of 6000 under instrumentation, the stop
      // icon and the too-many-classes text are used. A limit of 0 or less never reaches this
      // branch.
      if (instrumentation && permGenLimit > 0 && classCount > permGenLimit) {
        icon = STOP_ICON;
        // Only the first filter's type decides whether the rules count as exclusive or inclusive.
        String phrase1 = filters.size() > 0 && ((FilterConfig) filters.get(0)).getType() == FilterType.EXCLUSIVE ?
                         "select inclusive filters" :
                         "select more narrow inclusive filters";
        hint = ClassInstrumentationEstimator.describeTooManyClasses(classCount, permGenLimit) +
        "Please <a href=\"" + INCLUSIVE_KEY + "\">" + phrase1 + "</a> or <a href=\"" + SAMPLING_KEY + "\">switch to sampling</a>.";
      } else {
        if (filters.size() == 0) {
          if (instrumentation) {
            hint = "Without filters, the overhead of instrumentation will be very high, and CPU times will be distorted." +
                   " Please <a href=\"" + INCLUSIVE_KEY + "\">" + getFilterVerb() + " inclusive filters</a> or <a href=\"" + SAMPLING_KEY + "\">switch to sampling</a>.";
            icon = WARNING_ICON;
          } else {
            // This anchor is not closed, unlike the instrumentation variant above.
            hint = "After you get an idea where the performance problem is located, it is recommended to <a href=\"" + INCLUSIVE_KEY + "\">" + getFilterVerb() + " inclusive filters.";
            icon = INFO_ICON;
          }
        } else if (((FilterConfig) filters.get(0)).getType() == FilterType.EXCLUSIVE) {
          if (instrumentation) {
            hint = "The configured exclusive filters may be too broad." +
                   " In that case, the overhead of instrumentation may be very high, and CPU times will be distorted." +
                   " Please <a href=\"" + INCLUSIVE_KEY + "\">" + getFilterVerb() + " inclusive filters</a> or <a href=\"" + SAMPLING_KEY + "\">switch to sampling</a>.";
            icon = WARNING_ICON;
          } else {
            hint = "After you get an idea where the performance problem is located, it is recommended to <a href=\"" + INCLUSIVE_KEY + "\">" + getFilterVerb() + " inclusive filters.";
            icon = INFO_ICON;
          }
        } else {
          // include filter is the first one
          if (instrumentation) {
            hint = "Inclusive filters have been defined. If the overhead is too high, make your filters more specific or <a href=\"" + SAMPLING_KEY + "\">switch to sampling</a>.";
          } else {
            hint = "Inclusive filters have been defined.";
          }
          icon = CHECK_ICON;
        }

        // The count suffix is added only when the estimate is strictly below the limit. For
        // example, 3000 of 5000 adds it, while an estimate equal to the limit adds nothing.
        if (instrumentation) {
          if (classCount < permGenLimit) {
            hint += ClassInstrumentationEstimator.describeInstrumentedCount(classCount, permGenLimit);
          }
        }
      }
    }

    FilterEditRow record = ((FilterEditRow) sections.get("filters"));
    record.settingsModel.setText(hint);
    record.countLabel.setIcon(icon);
  }

  /**
   * "select" when the class estimator is available for this load info, otherwise "define".
   */
  private String getFilterVerb() {
    return ClassInstrumentationEstimator.isAvailable(commSession) ? "select" : "define";
  }

  /**
   * Counts only enabled triggers; for example, 2 enabled out of 3 gives "{2:bold} active
   * triggers".
   */
  private void updateTriggerSummary(Session session2) {
    List triggers = session2.getTriggers().getEntries();
    int activeCount = 0;
    for (Iterator iter = triggers.iterator(); iter.hasNext(); ) {
      Trigger t = (Trigger) iter.next();
      if (t.isEnabled()) {
        activeCount++;
      }
    }

    StyledLabelScrollPane filterPanel = ((FilterEditRow) sections.get("triggers")).filterPanel;
    if (activeCount > 0) {
      StringBuilder desc = new StringBuilder();
      desc.append("{");
      desc.append(activeCount);
      desc.append(":bold} active trigger");
      desc.append(activeCount == 1 ? "" : "s");
      filterPanel.setText(desc.toString());
    }
    else {
      filterPanel.setText("No active triggers");
    }
  }

  /**
   * Counts the enabled probe types that belong to this category. Custom probes are added only when
   * the category reports isProbes.
   */
  private void updateSettingSummary(Session session2, ConfigCategory category) {
    int activeCount = 0;
    for (ProbeType type : ProbeType.values()) {
      if (category == type.getCategory()) {
        if (session2.isProbeEnabled(type.getId())) {
          activeCount++;
        }
      }
    }

    int customCount = 0;
    if (category.isProbes()) {
      customCount = session2.getCustomProbes().getEntries().size();
    }

    StyledLabelScrollPane settingPanel = ((FilterEditRow) sections.get(category.getKey())).filterPanel;
    if (activeCount + customCount > 0) {
      StringBuilder desc = new StringBuilder();
      if (activeCount > 0) {
        desc.append("{");
        desc.append(activeCount);
        desc.append(":bold} enabled ");
        desc.append(category.getTypeName());
        desc.append(activeCount == 1 ? "" : "s");
      }
      if (customCount > 0) {
        // A comma separates the two parts only when the enabled-count part was written, for
        // example "{1:bold} enabled X, {2:bold} custom probes".
        if (desc.length() > 0) desc.append(", ");
        desc.append("{");
        desc.append(customCount);
        desc.append(":bold} custom probe");
        desc.append(customCount == 1 ? "" : "s");
      }
      settingPanel.setText(desc.toString());
    }
    else {
      settingPanel.setText("No active triggers");
    }
  }

  private void loadFromSession() {
    // Attach options are offered only when the estimator is available, the session attaches, and
    // it is not tracked. Array allocation recording is reset to off on each opening.
    attachOptionsPanel.setVisible(ClassInstrumentationEstimator.isAvailable(commSession) && commSession.isAttach() && !commSession.isTracked());
    recordArrayAllocations.setSelected(false);

    Session config = session.getSession2();

    // The combo selection is set from the stored profile id before the combo refreshes and the
    // summaries are rebuilt. The warning pane is then updated for that selection.
    profileCombo.setSelectedItem(
       ConfigStore.getInstance().getOptionsStore().findRecordingProfile(config.getRecordingProfileId()));
    enableTriggersBox.setSelected(config.isEnableTriggersOnStartup());

    profileCombo.refresh();
    refreshAll();
    onProfileChanged();

    // When the session asks for a template, the use-case chooser is shown after the widgets are
    // already filled.
    if (config.isAskForTemplate()) {
      showInitialProfileChoice();
    }
  }

  /**
   * Offers two command-link choices, with Instrumentation as the default. Each carries a data
   * value, and the chosen option is passed to ProfileApplyListener.applyProfile.
   */
  private void showInitialProfileChoice() {
    List commandLinkButtons = new ArrayList();

    com.welneria.framework.gui.commandlink.CommandLinkButton buttonInstr = new com.welneria.framework.gui.commandlink.CommandLinkButton(
       "Instrumentation").
       withDescription("<html><b>All features</b>, such as invocation counts and method statistics are supported. Good filters are critical for overhead.").
       withData("50").
       setDefaultChoice(true);
    commandLinkButtons.add(buttonInstr);

    com.welneria.framework.gui.commandlink.CommandLinkButton buttonSampling = new com.welneria.framework.gui.commandlink.CommandLinkButton(
       "Sampling").withDescription("<html><b>CPU profiling</b> is not distorted by short-running methods. Overhead is extremely low. Some features are not supported." +
       (ClassInstrumentationEstimator.isAvailable(commSession) ? " This mode is safer when attaching to running JVMs." : "")).
       withData("51");
    commandLinkButtons.add(buttonSampling);

    OptionPanel panel = new OptionPanel(commandLinkButtons);

    // The choices are shown with a title, message and footer; the result goes straight to the
    // profile applier.
    new ProfileApplyListener(this).applyProfile(FrontendUtil.showCommandLinkOptions(this,
       panel.setTitle("Initial Profiling Settings").setMessage("Please choose your initial use case:").
       setFooter("Profiling settings can be changed later on at any time."), false));
  }

  /**
   * The tracking dialog is created once and reused. It opens only if checkEnabled allows it for
   * the session and owner window, and the session is saved only on confirm.
   */
  private void openTriggerDialog() {
    Session config = session.getSession2();
    if (triggerDialog == null) {
      triggerDialog = new RequestTrackingDialog(this);
    }
    if (triggerDialog.checkEnabled(config, getOwnerWindow())) {
      triggerDialog.setSelected(config.getTrackingOptions());
      triggerDialog.setVisible(true);
      if (triggerDialog.isConfirmed()) {
        config.setTrackingOptions(triggerDialog.getSelectedModes());
        ConfigStore.getInstance().saveDefault();
      }
    }
  }

  /**
   * The profiles dialog is created once and reused. After it closes, the combo reloads its
   * profiles and the warning and overhead panel are re-evaluated, since the edited profile may
   * have changed.
   */
  private void openProfileConfig() {
    if (profileConfigDialog == null) {
      profileConfigDialog = new RecordingProfilesDialog(this, session);
    }
    profileConfigDialog.setEditedProfile(profileCombo.getSelectedProfile());
    profileConfigDialog.setVisible(true);
    profileCombo.refresh();
    onProfileChanged();
    applyProfileSelection();
  }
}
