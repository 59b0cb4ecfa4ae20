/*
 * Edits how method calls are recorded: the recording type, native sampling and buffer size for
 * async sampling, the sampling frequency and filter switch, line numbers, and a first-session
 * confirmation flag. The constructor creates the widgets, lays them out and then binds their
 * enabled state to the selected recording type. onActivate copies SessionConfig values into the
 * widgets, and validateSettings copies them back, calling recordChange for each before setting it.
 * The confirmation checkbox is shown, loaded and saved only when the host allows editing the
 * session config.
 */
package com.zendeno.frontend.advancedcpu;

import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.gui.HelpText;
import com.welneria.framework.gui.HtmlText;
import com.welneria.framework.gui.SegmentedSelector;
import com.zendeno.config.SessionConfig;
import com.zendeno.core.calltree.request.MethodCallRecordingType;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.dialogs.RecordingModeHelp;
import com.zendeno.frontend.dialogs.SettingsContext;
import com.zendeno.frontend.dialogs.SettingsPanel;
import com.zendeno.frontend.dialogs.TooltipMode;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;

import net.miginfocom.swing.MigLayout;

public class MethodCallRecordingPanel extends SettingsPanel {
  /**
   * This icon sits beside the recording trade-offs note at the top of the recording type panel.
   */
  private static final Icon WARNING_ICON = FrontendUtil.loadIcon("warning_triangle_24.png");

  /**
   * These names are set on the widgets, directly or through createSpinner, so that other code can
   * find the components by name.
   */
  public static final String ASYNC_NATIVE_SAMPLING_NAME = "asyncNativeSamplingCheckBox";
  public static final String ASYNC_BUFFER_SPINNER_NAME = "asyncBufferPercentageSpinner";
  public static final String SAMPLING_FREQUENCY_SPINNER_NAME = "samplingFrequencySpinner";
  public static final String NO_FILTERS_CHECKBOX_NAME = "samplingNoFiltersCheckBox";
  public static final String LINE_NUMBERS_CHECKBOX_NAME = "lineNumbersCheckBox";
  public static final String USER_INIT_CHECKBOX_NAME = "userInitRequiredCheckBox";
  public static final String RECORDING_TYPE_PANEL_NAME = "methodCallRecordingTypePanel";

  public static final String TITLE = "Method Call Recording";
  /**
   * These keys are used as link targets in the line numbers help text rather than as URLs.
   */
  private static final String CPU_LINK_KEY = "zendeno.cpu";
  private static final String MEMORY_LINK_KEY = "zendeno.memory";

  /**
   * The selector offers every MethodCallRecordingType value, and its selection drives the
   * enablement rules in applyEnablement.
   */
  private SegmentedSelector<MethodCallRecordingType> samplingTypeModel;
  private JCheckBox nativeSamplingCheckBox;
  private JSpinner asyncBufferSpinner;
  private JSpinner samplingFrequencySpinner;
  private JCheckBox noFiltersCheckBox;
  private JCheckBox lineNumbersCheckBox;
  private JCheckBox userInitCheckBox;

  public MethodCallRecordingPanel(SettingsContext host) {
    super(host);
    buildComponents();
  }

  @Override
  public String getTitle() {
    return TITLE;
  }

  @Override
  protected boolean validateSettings() {
    SessionConfig sessionConf = getHost().getSessionConf();
    MethodCallRecordingType mode = samplingTypeModel.getSelected();
    // For each option, recordChange receives the new widget value and the old config value before
    // the setter overwrites it; reversing the two steps would compare the new value with itself.
    recordChange(mode, sessionConf.getSamplingMode());
    sessionConf.setSamplingMode(mode);

    boolean nativeSampling = nativeSamplingCheckBox.isSelected();
    recordChange(nativeSampling, sessionConf.isNativeSampling());
    sessionConf.setNativeSampling(nativeSampling);

    // The spinner value is unboxed as an Integer, so the spinner model must produce Integer values
    // or this line throws ClassCastException.
    int asyncBufferPercentage = (Integer) asyncBufferSpinner.getValue();
    recordChange(asyncBufferPercentage, sessionConf.getAsyncBufferPercentage());
    sessionConf.setAsyncBufferPercentage(asyncBufferPercentage);

    int samplingFrequency = (Integer) samplingFrequencySpinner.getValue();
    recordChange(samplingFrequency, sessionConf.getSamplingFrequency());
    sessionConf.setSamplingFrequency(samplingFrequency);

    boolean noFilters = noFiltersCheckBox.isSelected();
    recordChange(noFilters, sessionConf.isNoFilters());
    sessionConf.setNoFilters(noFilters);

    recordChange(lineNumbersCheckBox.isSelected(), sessionConf.isLineNumbers());
    sessionConf.setLineNumbers(lineNumbersCheckBox.isSelected());

    // This guard matches onActivate and createRecordingTypePanel: when the host forbids editing,
    // the checkbox is not on screen and the stored flag is left untouched.
    if(getHost().canEditSessionConfig()) {
      recordChange(userInitCheckBox.isSelected(), sessionConf.isUserInitRequired());
      sessionConf.setUserInitRequired(userInitCheckBox.isSelected());
    }

    // No value is rejected here, so confirming this panel never blocks.
    return true;
  }

  @Override
  public void onActivate() {
    SessionConfig sessionConf = getHost().getSessionConf();
    // The widgets are refreshed from the session config on every activation, so edits that were
    // shown earlier but not saved are overwritten.
    samplingTypeModel.setSelected(sessionConf.getSamplingMode());
    samplingFrequencySpinner.setValue(sessionConf.getSamplingFrequency());
    noFiltersCheckBox.setSelected(sessionConf.isNoFilters());
    nativeSamplingCheckBox.setSelected(sessionConf.isNativeSampling());
    asyncBufferSpinner.setValue(sessionConf.getAsyncBufferPercentage());
    lineNumbersCheckBox.setSelected(sessionConf.isLineNumbers());

    if(getHost().canEditSessionConfig()) {
      userInitCheckBox.setSelected(sessionConf.isUserInitRequired());
    }
  }

  public MethodCallRecordingType getSelectedSamplingType() {
    // This returns the current on-screen choice, which may differ from the saved config until
    // validateSettings runs.
    return samplingTypeModel.getSelected();
  }

  private void buildComponents() {
    // The order matters: the widgets must exist before the layout adds them, and the enablement
    // bindings refer to those same widget instances.
    createComponents();
    layoutComponents();
    applyEnablement();
  }

  private void createComponents() {
    samplingTypeModel = new SegmentedSelector<MethodCallRecordingType>(MethodCallRecordingType.values());
    nativeSamplingCheckBox = new JCheckBox("Enable sampling of native libraries");
    nativeSamplingCheckBox.setName(ASYNC_NATIVE_SAMPLING_NAME);
    asyncBufferSpinner = createSpinner(4, 10, ASYNC_BUFFER_SPINNER_NAME);
    noFiltersCheckBox = new JCheckBox("Disable all filters for sampling");
    noFiltersCheckBox.setName(NO_FILTERS_CHECKBOX_NAME);
    samplingFrequencySpinner = createSpinner(3, 1, SAMPLING_FREQUENCY_SPINNER_NAME);
    lineNumbersCheckBox = new JCheckBox("Record line numbers and show them in the call tree");
    lineNumbersCheckBox.setName(LINE_NUMBERS_CHECKBOX_NAME);
    // The checkbox is always created so that the guarded code paths can use it, even though it is
    // added to the panel only when editing is allowed.
    userInitCheckBox = new JCheckBox("Confirm the method call recording type when a new session is started for the first time");
    userInitCheckBox.setName(USER_INIT_CHECKBOX_NAME);
  }

  private void layoutComponents() {
    // There is a single growing column with wrap, so the three sections stack vertically in the
    // order they are added.
    setLayout(new MigLayout("insets 0, wrap", "[grow]", ""));
    add(createRecordingTypePanel(), "growx");
    add(createSamplingOptionsPanel(), "growx");
    add(createLineNumbersPanel(), "growx");
  }

  // Native sampling options depend on async sampling, common sampling options on any sampling type
  private void applyEnablement() {
    EditorUiUtils.enableIf(nativeSamplingCheckBox, samplingTypeModel.selectedCondition(MethodCallRecordingType.ASYNC_SAMPLING));
    EditorUiUtils.enableIf(asyncBufferSpinner, samplingTypeModel.selectedCondition(MethodCallRecordingType.ASYNC_SAMPLING));
    // The common sampling options are enabled whenever instrumentation is not selected, which
    // covers both SAMPLING and ASYNC_SAMPLING.
    EditorUiUtils.bindEnabled(noFiltersCheckBox, samplingTypeModel.deselectedCondition(MethodCallRecordingType.INSTRUMENTATION), true, false);
    EditorUiUtils.bindEnabled(samplingFrequencySpinner, samplingTypeModel.deselectedCondition(MethodCallRecordingType.INSTRUMENTATION), true, false);
  }

  private JPanel createRecordingTypePanel() {
    JPanel panel = EditorUiUtils.createTitledPanel("Method Call Recording Type");
    panel.setName(RECORDING_TYPE_PANEL_NAME);
    panel.setLayout(new MigLayout("insets 0, wrap", "[grow]"));

    // The split option places the warning icon and the note on one row, and wrap para ends that
    // row with a paragraph gap.
    panel.add(new JLabel(WARNING_ICON), "split, gapright para");
    panel.add(new HtmlText(RecordingModeHelp.tradeOffsNote).getComponent(), "growx, wrap para");
    
    if(getHost().canEditSessionConfig()) {
      panel.add(userInitCheckBox, "wrap para");
    }

    // The rows appear in this fixed order; each call adds the selector's button and then a help
    // panel for that type.
    addSamplingTypeRow(MethodCallRecordingType.INSTRUMENTATION, panel);
    addSamplingTypeRow(MethodCallRecordingType.SAMPLING, panel);
    addSamplingTypeRow(MethodCallRecordingType.ASYNC_SAMPLING, panel);

    // The native checkbox and buffer row are indented by gapX and placed after the async row, so
    // they read as sub-options of async sampling.
    HelpText.addWithHelp(nativeSamplingCheckBox, "gapleft " + gapX, panel,
                                                     "With async sampling, native libraries can be sampled as well. If selected, " +
                                                     "native nodes will be added below the Java nodes. The class aggregation level " +
                                                     "groups native nodes by library and you can use the remove feature in the call tree " +
                                                     "views to exclude unwanted native libraries.<p>" +
                                                     "Enabling native sampling is only recommended if you specifically want to analyze a " +
                                                     "problem in native code.");

    HelpText.addWithHelp(createBufferPanel(), "gapleft " + gapX, panel,
                                                     "For async sampling, a fixed buffer has to be pre-allocated for each thread. " +
                                                     "An optimal size for this buffer is chosen by ZendeNo based on the physical memory " +
                                                     "of the machine.<p>" +
                                                     "If the buffer is too small, samples will be discarded and you will see a " +
                                                     "corresponding notification above the call tree. To avoid this, you can increase " +
                                                     "the relative size of the buffers. The default setting is 100%."
    ).linkTo(new JComponent[]{asyncBufferSpinner});

    return panel;
  }

  private JPanel createBufferPanel() {
    JPanel panel = new JPanel(new MigLayout("insets 0"));
    // The labels and the wrapping panel follow the spinner's enabled state, so the whole row greys
    // out when async sampling is not selected.
    panel.add(EditorUiUtils.followEnabled(new JLabel("Async buffer size: "), asyncBufferSpinner));
    panel.add(asyncBufferSpinner);
    panel.add(EditorUiUtils.followEnabled(new JLabel(" %"), asyncBufferSpinner));
    return EditorUiUtils.followEnabled(panel, asyncBufferSpinner);
  }

  private JPanel createSamplingOptionsPanel() {
    // The hint text embeds the toString values of the two sampling enum constants.
    JPanel panel = EditorUiUtils.createHintedPanel("Common Options For Sampling",
                                                           "These options apply to both \"" + MethodCallRecordingType.SAMPLING + "\" and \"" + MethodCallRecordingType.ASYNC_SAMPLING + "\"");
    panel.setLayout(new MigLayout("insets 0, wrap", "[grow]"));
    panel.add(noFiltersCheckBox, "gapleft " + gapX);
    panel.add(EditorUiUtils.followEnabled(new JLabel("Sampling frequency: "), samplingFrequencySpinner), "split, gapleft " + gapX);
    panel.add(samplingFrequencySpinner);
    panel.add(EditorUiUtils.followEnabled(new JLabel(" ms"), samplingFrequencySpinner));
    return panel;
  }

  private void addSamplingTypeRow(MethodCallRecordingType samplingMode, JPanel panel) {
    samplingTypeModel.addButton(panel, samplingMode);
    // The help panel goes on its own row because of the panel's wrap layout, indented under the
    // button that addButton placed.
    panel.add(RecordingModeHelp.createPanel(samplingMode, TooltipMode.DIRECT), "gapleft " + gapX + ", growx");
  }

  private JPanel createLineNumbersPanel() {
    JPanel panel = EditorUiUtils.createTitledPanel("Line Numbers");
    panel.setLayout(new MigLayout("insets 0, wrap"));
    // The links inside the help text use CPU_LINK_KEY and MEMORY_LINK_KEY as their href values.
    HelpText.addRowWithHelp(lineNumbersCheckBox, panel,
                                                     "If the aggregation level is set to \"methods\" and a method calls " +
                                                     "another method multiple times in different lines of code, " +
                                                     "line number resolution will show these invocations as separate method nodes in " +
                                                     "the <a href=\"" + CPU_LINK_KEY + "\">call tree</a> and the <a href=\"" + MEMORY_LINK_KEY + "\">allocation call tree</a>. " +
                                                     "Backtraces in the hot spots views " +
                                                     "will also show line numbers.<p>" +
                                                     "Note that a line number can only be shown if the call to " +
                                                     "a method originates in an unfiltered class.</p>");
    return panel;
  }
}
