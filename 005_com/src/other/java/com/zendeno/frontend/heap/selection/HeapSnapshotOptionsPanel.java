/*
 * Builds the options panel shown before taking a heap snapshot, with check boxes for selecting
 * recorded objects, performing a full GC with reference retention choices, recording primitive
 * data and calculating retained sizes. createControls creates every component, and createContent
 * then places them into a main options panel and a collapsible overhead section. Both
 * createContent and the getters use fields set in createControls, so it must run first. Each time
 * the panel is shown, setVisible2 reads the agent capabilities to show or preset the
 * primitive-data box, then expands the overhead section if either overhead box is cleared.
 */
package com.zendeno.frontend.heap.selection;

import com.welneria.framework.gui.CollapsibleSectionLink;
import com.welneria.framework.gui.AbstractDialog;
import com.welneria.framework.gui.ContextHelp;
import com.welneria.framework.gui.MessageLabel;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.ThemeColors;
import com.zendeno.core.base.AgentCapabilities;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.probesettings.ReferenceRetentionType;
import com.zendeno.frontend.probesettings.RetentionTypeChooser;
import com.zendeno.frontend.table.bar.TitledActionPanel;
import com.zendeno.frontend.references.view.ReferenceViewType;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class HeapSnapshotOptionsPanel extends TitledActionPanel {
  /**
   * Names given to the boxes through setName, public so other code can find these components by
   * name.
   */
  public static final String SELECT_RECORDED_CHECKBOX_NAME = "selectRecordedCheckBox";
  public static final String RECORD_PRIMITIVE_CHECKBOX_NAME = "recordPrimitiveCheckBox";
  public static final String CALCULATE_RETAINED_CHECKBOX_NAME = "calculateRetainedSizesCheckBox";

  /**
   * Label of the full-GC box, also substituted as {1} into RETAINED_SIZES_HELP, which is why it is
   * declared and initialized before that field.
   */
  public static final String PERFORM_FULL_GC_TEXT = HeapWalkerMessages.getString("perform.full.gc.checkbox");
  /**
   * format replaces {0} with the merged dominating view type and {1} with the full-GC label, so
   * the help names the exact view and check box the user sees.
   */
  public static final String RETAINED_SIZES_HELP = HeapWalkerMessages.buildHtml(
      "heapwalker.options.calculate.retained",
      "You can choose not to calculate retained sizes in order to save memory " +
      "and speed up the heap snapshot calculation. The \"Biggest objects\" view " +
      "and the \"{0}\" will not be available in that case." +
      "<p>Retained sizes can only be calculated if the \"{1}\" check box is selected.</p>").
      format(ReferenceViewType.MERGED_DOMINATING, PERFORM_FULL_GC_TEXT);

  /**
   * Returned by getDefaultHeight; how -1 is interpreted is up to the superclass.
   */
  private final static int UNLIMITED_HEIGHT = -1;
  private final static int DEFAULT_WIDTH = 460;

  private JCheckBox selectRecordedBox;
  private JCheckBox performFullGcBox;
  private JCheckBox recordPrimitiveBox;
  private JCheckBox calculateRetainedBox;
  private RetentionTypeChooser fullGcOverheadOption;
  private CollapsibleSectionLink overheadToggle;
  private MessageLabel recordedObjectsLabel;
  // last seen value of the agent's primitive data flag
  private boolean lastPrimitiveState = false;

  public HeapSnapshotOptionsPanel(FrontendContext frontend) {
    super(frontend, HeapWalkerMessages.getString("heap.snapshot.options.title"));
  }

  /**
   * Disabling also clears the selection and shows a tooltip saying no allocations were recorded;
   * enabling only removes the tooltip and leaves the box cleared.
   */
  public void setRecordedEnabled(boolean enabled) {
    selectRecordedBox.setEnabled(enabled);
    if (!enabled) {
      selectRecordedBox.setSelected(false);
      selectRecordedBox.setToolTipText(HeapWalkerMessages.getString("no.allocations.recorded.label"));
    } else selectRecordedBox.setToolTipText(null);
  }

  public boolean isPerformFullGc() {
    return performFullGcBox.isSelected();
  }

  /**
   * The retention getters read the chooser through isStrategyIncluded whether or not the full-GC
   * box is selected, so callers combine them with isPerformFullGc themselves.
   */
  public boolean isWeakIncluded() {
    return isStrategyIncluded(ReferenceRetentionType.WEAK);
  }

  public boolean isSoftIncluded() {
    return isStrategyIncluded(ReferenceRetentionType.SOFT);
  }

  public boolean isPhantomIncluded() {
    return isStrategyIncluded(ReferenceRetentionType.PHANTOM);
  }

  public boolean isFinalizerIncluded() {
    return isStrategyIncluded(ReferenceRetentionType.FINALIZER);
  }

  public boolean isSelectRecordedChecked() {
    return selectRecordedBox.isSelected();
  }

  public boolean isRecordPrimitiveChecked() {
    return recordPrimitiveBox.isSelected();
  }

  public void setSelectRecordedChecked(boolean checked) {
    selectRecordedBox.setSelected(checked);
  }

  public boolean isCalculateRetainedChecked() {
    return calculateRetainedBox.isSelected();
  }

  @Override
  protected int getDefaultHeight() {
    return UNLIMITED_HEIGHT;
  }

  @Override
  protected int getDefaultWidth() {
    return DEFAULT_WIDTH;
  }

  @Override
  protected boolean hasTooltip() {
    return false;
  }

  @Override
  protected void createControls() {
    // The superclass controls are created first, before this panel adds its own.
    super.createControls();

    selectRecordedBox = new JCheckBox(FrontendMessages.getMessage("select.recorded.objects.checkbox"), false);
    selectRecordedBox.setName(SELECT_RECORDED_CHECKBOX_NAME);
    recordedObjectsLabel = new MessageLabel();
    recordedObjectsLabel.applyHintStyle();

    // Full GC starts selected, so the retention chooser and the retained-sizes box start in the
    // state tied to it.
    performFullGcBox = new JCheckBox(PERFORM_FULL_GC_TEXT, true);
    // The chooser is passed to bindEnabled with the full-GC box, and the returned component is the
    // one stored and queried by isStrategyIncluded.
    fullGcOverheadOption = SwingLafUtils.bindEnabled(new RetentionTypeChooser(), performFullGcBox);

    recordPrimitiveBox = new JCheckBox(HeapWalkerMessages.getString("record.primitive.data.checkbox"), true);
    recordPrimitiveBox.setName(RECORD_PRIMITIVE_CHECKBOX_NAME);

    calculateRetainedBox = new JCheckBox(FrontendMessages.getMessage("calculate.retained.sizes.checkbox"), true);
    // The field is reassigned to what bindEnabled returns, so the name set on the next line goes
    // to that returned box.
    calculateRetainedBox = SwingLafUtils.bindEnabled(calculateRetainedBox, performFullGcBox);
    calculateRetainedBox.setName(CALCULATE_RETAINED_CHECKBOX_NAME);

    // Sets the label once here; setVisible2 calls updateRecordedLabel again on every show because
    // the recording options can change.
    updateRecordedLabel();
  }

  /**
   * Builds the hint under the select-recorded box, appending a second message when array
   * allocations are not being recorded.
   */
  private void updateRecordedLabel() {
    String labelValue = HeapWalkerMessages.getString("heap.walker.recorded.objects.label");
    if (!getOwner().getRecordingOptions().isArrayAllocationRecording()) {
      labelValue += " " + HeapWalkerMessages.getString("heap.walker.array.allocations.not.recorded.label");
    }
    recordedObjectsLabel.setText(labelValue);
  }

  @Override
  protected JComponent createContent() {
    // hidemode 2 gives hidden components zero size and zero gaps, so the collapsed overhead panel
    // leaves no empty space.
    final JPanel result = new JPanel(new MigLayout("insets 0, wrap, hidemode 2", "[grow]"));

    result.add(createOptionsPanel(), "growx");
    final JPanel overheadPanel = createRetainedPanel();

    // The link shows or hides overheadPanel and switches its text between the show and hide
    // messages.
    overheadToggle = new CollapsibleSectionLink(overheadPanel) {
      @Override
      protected String getShowLabel() {
        return HeapWalkerMessages.getString("show.overhead.options.link.label");
      }

      @Override
      protected String getHideLabel() {
        return HeapWalkerMessages.getString("hide.overhead.options.link.label");
      }
    };

    // The link goes on a new row with paragraph spacing, directly above the panel it controls.
    result.add(overheadToggle, "newline para");
    result.add(overheadPanel, "growx");
    return result;
  }

  @Override
  protected AbstractDialog.LayoutMode getLayoutStyle() {
    return AbstractDialog.LayoutMode.FULL;
  }

  private JPanel createOptionsPanel() {
    final JPanel result = new JPanel(new MigLayout("insets 0, wrap", "[grow]"));

    result.add(selectRecordedBox);
    // The hint label is passed to bindEnabled with the select-recorded box and indented beneath
    // it.
    result.add(SwingLafUtils.bindEnabled(recordedObjectsLabel, selectRecordedBox),
               "growx, gapleft " + ThemeColors.INDENT);

    ContextHelp.addWithHelp(
        performFullGcBox,
        "newline para", result,
        HeapWalkerMessages.getText(
            "heapwalker.options.perform.full.gc",
            "Unreferenced objects are not shown by the heap walker even if no full GC is performed." +
            "<p>This is why the dynamic memory views usually show higher instance counts " +
            "than the heap walker.</p> "));

    // The retention chooser is indented under the full-GC box it depends on.
    result.add(fullGcOverheadOption, "gapleft " + (ThemeColors.INDENT + 1));
    return result;
  }

  private JPanel createRetainedPanel() {
    // The insets keep the default top inset and set the other sides to zero, so the section lines
    // up with the options panel above it.
    final JPanel result = new JPanel(new MigLayout("insets n 0 0 0, wrap", "[grow]", "[][]"));

    // Both boxes share the size group "options", so they get the same width and their help icons
    // line up.
    ContextHelp.addWithHelp(calculateRetainedBox, "sgx options", result, RETAINED_SIZES_HELP);

    ContextHelp.addWithHelp(recordPrimitiveBox, "sgx options", result,
             HeapWalkerMessages.getText(
                 "heapwalker.options.record.primitive",
                 "If this option is selected, the heap walker will record primitive data " +
                 "and display string values and values of primitive fields in the reference views." +
                 "<p> Deselecting this option will save memory and is advisable if you experience " +
                 "memory problems when taking heap snapshot. If primitive data is not recorded, " +
                 "it will be requested on demand in a live session, depending on whether the object " +
                 "still exists. In that case, the data may not be the same as at the time of the " +
                 "heap snapshot.</p>" +
                 "<p>This option is only visible when you profile with Java 1.6+ (JVMTI 1.1). With Java 1.5 " +
                 "(JVMTI 1.0), primitive data cannot be recorded.</p>"));

    return result;
  }

  /**
   * Runs the refresh only when showing, before the superclass makes the dialog visible; hiding
   * passes straight through.
   */
  @Override
  public void setVisible2(boolean visible) {
    if (visible) {
      // visibility depends on agent capabilities
      AgentCapabilities capabilities = getOwner().getSession().getAgentCapabilities();
      // When the agent cannot record primitive data, the box is hidden, but its selection is left
      // as it was.
      boolean moreThan15 = capabilities.canRecordPrimitiveData();
      recordPrimitiveBox.setVisible(moreThan15);

      if (moreThan15) {
        // Set selection: change only when necessary
        boolean checkBoxRequired = capabilities.isPrimitiveDataDisabled();
        // lastPrimitiveState starts false, so on the first show the box changes only if the agent
        // reports primitive data disabled. For example, if the flag becomes true, the box is
        // cleared and true is stored. Later shows with the same flag leave the user's choice
        // alone, and when the flag returns to false, the box is selected again.
        if (lastPrimitiveState != checkBoxRequired) {
          recordPrimitiveBox.setSelected(!checkBoxRequired);
          lastPrimitiveState = checkBoxRequired;
        }
      }

      // The overhead section is expanded when either box is cleared, so non-default choices stay
      // in view, and it is collapsed when both are selected. A hidden primitive box still counts
      // by its selection.
      boolean componentsVisible = recordPrimitiveBox.isSelected() && calculateRetainedBox.isSelected();
      overheadToggle.setExpanded(!componentsVisible);
      updateRecordedLabel();
      // The dialog is repacked and the content revalidated because rows may have been shown,
      // hidden, expanded or collapsed above.
      packDialog();
      revalidateContent();
    }
    super.setVisible2(visible);
  }

  @Override
  protected String getTooltip() {
    return "";
  }

  /**
   * Delegates to the retention chooser for the given reference type.
   */
  private boolean isStrategyIncluded(ReferenceRetentionType type) {
    return fullGcOverheadOption.isIncluded(type);
  }
}
