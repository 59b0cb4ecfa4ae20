/*
 * Builds the options dialog shown before a heap snapshot is taken. It offers check boxes for
 * selecting recorded objects, for performing a full GC with a reference-type filter, for
 * calculating retained sizes and for recording primitive data. initComponents creates every
 * control and createContent lays them out, with the two overhead options placed in a collapsible
 * section behind a toggle link. onVisibilityChanged refreshes the agent-dependent state each time
 * the dialog is shown. Callers read the user's choices through the boolean getters, which need
 * initComponents to have run because every control field is assigned there.
 */
package com.zendeno.frontend.heapwalker;

import com.welneria.framework.gui.BaseDialog;
import com.welneria.framework.gui.ExpandToggleLink;
import com.welneria.framework.gui.HelpUtils;
import com.welneria.framework.gui.MultiLineLabel;
import com.welneria.framework.gui.UiConstants;
import com.zendeno.core.config.AgentCapabilities;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.settings.editors.ReferenceRetentionType;
import com.zendeno.frontend.settings.editors.ReferenceTypeSelector;
import com.zendeno.frontend.ui.dialogs.options.AbstractOptionsPanel;
import com.zendeno.frontend.references.ReferencesViewType;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import static com.welneria.framework.gui.GuiUtils.bindEnabled;
import static com.welneria.framework.gui.GuiUtils.bindToInvertedToggle;
import static com.zendeno.frontend.Messages.buildHtml;
import static com.zendeno.frontend.Messages.getHtml;
import static com.zendeno.frontend.Messages.getMessage;

public class HeapSnapshotOptionsPanel extends AbstractOptionsPanel
{
  public static final String selectRecordedCheckBoxName = "selectRecordedCheckBox";
  public static final String recordPrimitiveCheckBoxName = "recordPrimitiveCheckBox";
  public static final String calculateRetainedSizesCheckBoxName = "calculateRetainedSizesCheckBox";
  public static final String performFullGcLabel = getMessage("perform.full.gc.checkbox");
  /**
   * The {0} and {1} placeholders are filled with the merged dominating view type and the same
   * label the full-GC check box uses, so the help text always names the check box as it appears.
   */
  public static final String retainedSizesHelpText = buildHtml("heapwalker.options.calculate.retained", "You can choose not to calculate retained sizes in order to save memory and speed up the heap snapshot calculation. The \"Biggest objects\" view and the \"{0}\" will not be available in that case.<p>Retained sizes can only be calculated if the \"{1}\" check box is selected.</p>").format(ReferencesViewType.MERGED_DOMINATING, performFullGcLabel);

  /**
   * Returned as the preferred height, while the width is the fixed panelWidth.
   */
  private static final int unsetSize = -1;
  private static final int panelWidth = 460;

  private JCheckBox recordedObjectsCheckBox;
  private MultiLineLabel recordedObjectsLabel;
  private JCheckBox fullGcCheckBox;
  private ReferenceTypeSelector referenceFilter;
  private JCheckBox recordPrimitiveCheckBox;
  private JCheckBox calculateRetainedSizesCheckBox;
  /**
   * Holds the agent's "primitive data off by default" flag from the last showing. The check box is
   * only reset when this flag changes, so a user's choice survives reopening the dialog. It starts
   * false, so if the agent reports false on the first showing, the check box keeps its initial
   * selected state.
   */
  private boolean lastPrimitiveRecording = false;
  private ExpandToggleLink overheadOptionsToggle;

  public HeapSnapshotOptionsPanel(MainWindow mainWindow) {
    super(mainWindow, getMessage("heap.snapshot.options.title"));
  }

  /**
   * Disabling also deselects the box, so isRecordedObjectsSelected returns false while the option
   * is unavailable. Re-enabling does not restore the earlier selection; it only clears the
   * tooltip.
   */
  public void setSelectRecordedAvailable(boolean flag) {
    recordedObjectsCheckBox.setEnabled(flag);

    if (!flag) {
      recordedObjectsCheckBox.setSelected(false);
      recordedObjectsCheckBox.setToolTipText(getMessage("no.allocations.recorded.label"));
    } else {
      recordedObjectsCheckBox.setToolTipText(null);
    }
  }

  public boolean isFullGcSelected() {
    return fullGcCheckBox.isSelected();
  }

  public boolean isWeakSelected() {
    return isReferenceTypeSelected(ReferenceRetentionType.WEAK);
  }

  public boolean isSoftSelected() {
    return isReferenceTypeSelected(ReferenceRetentionType.SOFT);
  }

  public boolean isPhantomSelected() {
    return isReferenceTypeSelected(ReferenceRetentionType.PHANTOM);
  }

  public boolean isFinalizerSelected() {
    return isReferenceTypeSelected(ReferenceRetentionType.FINALIZER);
  }

  public boolean isRecordedObjectsSelected() {
    return recordedObjectsCheckBox.isSelected();
  }

  public boolean isRecordPrimitiveSelected() {
    return recordPrimitiveCheckBox.isSelected();
  }

  public void setRecordedObjectsSelected(boolean flag) {
    recordedObjectsCheckBox.setSelected(flag);
  }

  public boolean isCalculateRetainedSizesSelected() {
    return calculateRetainedSizesCheckBox.isSelected();
  }

  @Override
  protected int getPreferredHeight() {
    return unsetSize;
  }

  @Override
  protected int getPreferredWidth() {
    return panelWidth;
  }

  @Override
  protected boolean isResizable() {
    return false;
  }

  @Override
  protected void initComponents() {
    // The base class setup runs first, and every field read by createContent and the getters is
    // assigned below.
    super.initComponents();
    recordedObjectsCheckBox = new JCheckBox(getMessage("select.recorded.objects.checkbox"), false);
    recordedObjectsCheckBox.setName(selectRecordedCheckBoxName);
    recordedObjectsLabel = new MultiLineLabel();
    recordedObjectsLabel.useHintStyle();

    // Full GC starts selected. The reference filter and the retained-size box are both tied to
    // this box through bindToInvertedToggle.
    fullGcCheckBox = new JCheckBox(performFullGcLabel, true);
    referenceFilter = bindToInvertedToggle(new ReferenceTypeSelector(), fullGcCheckBox);
    recordPrimitiveCheckBox = new JCheckBox(getMessage("record.primitive.data.checkbox"), true);
    recordPrimitiveCheckBox.setName(recordPrimitiveCheckBoxName);

    calculateRetainedSizesCheckBox = bindToInvertedToggle(new JCheckBox(getMessage("calculate.retained.sizes.checkbox"), true), fullGcCheckBox);
    calculateRetainedSizesCheckBox.setName(calculateRetainedSizesCheckBoxName);

    // The label also depends on session state, so it is computed again in onVisibilityChanged.
    updateRecordedLabel();
  }

  /**
   * Appends the "array allocations not recorded" note to the base label only when the session
   * reports that array allocations were not recorded.
   */
  private void updateRecordedLabel() {
    String labelText = getMessage("heap.walker.recorded.objects.label");
    if (!getMainWindow().getSession().isArrayAllocationsRecorded()) {
      recordedObjectsLabel.setText(labelText + " " + getMessage("heap.walker.array.allocations.not.recorded.label"));
    } else {
      recordedObjectsLabel.setText(labelText);
    }
  }

  @Override
  protected JComponent createContent() {
    // hidemode 2 makes hidden components take no size and no gaps in the single growing column.
    JPanel panel = new JPanel(new MigLayout("insets 0, wrap, hidemode 2", "[grow]"));
    panel.add(createOptionsPanel(), "growx");
    JPanel retainedPane = createRetainedSizesPanel();
    // The link wraps retainedPane. The link is added above the pane, and both are added to the
    // same panel so that toggling changes the pane in place.
    overheadOptionsToggle = new ExpandToggleLink(retainedPane) {
      @Override
      protected String getShowLinkText() {
        return getMessage("show.overhead.options.link.label");
      }

      @Override
      protected String getHideLinkText() {
        return getMessage("hide.overhead.options.link.label");
      }
    };
    panel.add(overheadOptionsToggle, "newline para");
    panel.add(retainedPane, "growx");
    return panel;
  }

  @Override
  protected BaseDialog.SizeMode getSizeMode() {
    return BaseDialog.SizeMode.FULL;
  }

  private JPanel createOptionsPanel() {
    JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]"));
    panel.add(recordedObjectsCheckBox);
    // The hint label's enabled state is bound to the check box. It is indented by the check box
    // width so its text lines up under the check box text.
    panel.add(bindEnabled((JComponent)recordedObjectsLabel, (JComponent)recordedObjectsCheckBox), "growx, gapleft " + UiConstants.checkBoxWidth);
    HelpUtils.addWithHelp(fullGcCheckBox, "newline para", panel, getHtml("heapwalker.options.perform.full.gc", "Unreferenced objects are not shown by the heap walker even if no full GC is performed.<p>This is why the dynamic memory views usually show higher instance counts than the heap walker.</p> "));

    panel.add(referenceFilter, "gapleft " + (UiConstants.checkBoxWidth + 1));
    return panel;
  }

  private JPanel createRetainedSizesPanel() {
    // Both check boxes join the "sgx options" size group, so they get equal widths next to their
    // help icons.
    JPanel panel = new JPanel(new MigLayout("insets n 0 0 0, wrap", "[grow]", "[][]"));
    HelpUtils.addWithHelp(calculateRetainedSizesCheckBox, "sgx options", panel, retainedSizesHelpText);

    HelpUtils.addWithHelp(recordPrimitiveCheckBox, "sgx options", panel, getHtml("heapwalker.options.record.primitive", "If this option is selected, the heap walker will record primitive data and display string values and values of primitive fields in the reference views.<p> Deselecting this option will save memory and is advisable if you experience memory problems when taking heap snapshot. If primitive data is not recorded, it will be requested on demand in a live session, depending on whether the object still exists. In that case, the data may not be the same as at the time of the heap snapshot.</p><p>This option is only visible when you profile with Java 1.6+ (JVMTI 1.1). With Java 1.5 (JVMTI 1.0), primitive data cannot be recorded.</p>"));

    return panel;
  }

  @Override
  public void onVisibilityChanged(boolean flag) {
    // Runs only when the dialog is shown. Hiding skips straight to the base class call.
    if (flag) {
      AgentCapabilities agentCapabilities = getMainWindow().getSession().getAgentCapabilities();
      boolean hasCapability = agentCapabilities.supportsPrimitiveData();
      // The primitive-data box is hidden when the agent cannot supply primitive data, but its
      // selection is left as it was.
      recordPrimitiveCheckBox.setVisible(hasCapability);
      if (hasCapability) {
        boolean flag2 = agentCapabilities.isPrimitiveDataOffByDefault();
        if (lastPrimitiveRecording != flag2) {
          recordPrimitiveCheckBox.setSelected(!flag2);
          lastPrimitiveRecording = flag2;
        }
      }
      // The overhead section opens whenever either overhead option is deselected, so non-default
      // settings are never hidden. For example, primitive on and retained on keeps it collapsed,
      // while either one off expands it. A hidden primitive box still counts through its
      // selection.
      boolean advanvedOptionsVisible = !recordPrimitiveCheckBox.isSelected() || !calculateRetainedSizesCheckBox.isSelected();
      overheadOptionsToggle.setExpanded(advanvedOptionsVisible);

      updateRecordedLabel();
      // The layout is updated and the dialog repacked after the visibility and label changes, so
      // its size fits the new content.
      updateLayout();
      packDialog();
    }
    super.onVisibilityChanged(flag);
  }

  @Override
  protected String getHelpTopic() {
    return "";
  }

  private boolean isReferenceTypeSelected(ReferenceRetentionType type) {
    return referenceFilter.isSelected(type);
  }
}
