/*
 * Inline editor for one recording profile (a FeatureSet) in the profile list, made of five feature
 * checkboxes, one probe selector per ConfigCategory and a bar showing recording overhead. build
 * copies the profile's action keys into the controls, and commit writes them back as a new action
 * key list. Feature checkbox clicks and probe popup closes both lead to refreshRow. refreshRow
 * commits first and then recomputes the overhead from the profile it just wrote, so the bar
 * follows the controls. The CPU checkbox also controls whether its two dependent checkboxes are
 * enabled, and together with allocation it triggers a warning.
 */
package com.zendeno.frontend.recordingprofile;

import com.welneria.framework.gui.listedit.panels.EditableListPanel;
import com.welneria.framework.gui.listedit.panels.ItemEditorPanel;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.settings.OverheadWarningPage;
import com.zendeno.settings.ConfigCategory;
import com.zendeno.settings.FeatureSet;
import com.zendeno.settings.HelpTopic;

import java.awt.event.ActionListener;
import java.util.EnumMap;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import net.miginfocom.swing.MigLayout;

public class RecordingProfileEditor extends ItemEditorPanel {
  private JCheckBox cpuCheckBox;

  private JCheckBox methodStatisticsCheckBox;

  private JCheckBox callTracerCheckBox;

  private JCheckBox allocationCheckBox;

  private JCheckBox monitorsCheckBox;

  private JProgressBar overheadBar;

  /**
   * One selector per ConfigCategory, created in initCellRenderer and read by createExtraComponent,
   * build and commit.
   */
  private EnumMap<ConfigCategory, ProbeSelector> selectorsByType = Maps.newEnumMap(ConfigCategory.class);

  public RecordingProfileEditor(RecordingProfileListPanel panel) {
    super(panel);
  }

  @Override
  protected int getLeftPadding() {
    // 8 + 24 = 32 pixels, so the editor content starts under the profile name rather than under
    // the icon.
    return RecordingProfileCellRenderer.ICON_GAP + RecordingProfileCellRenderer.ICON_SIZE;
  }

  protected RecordingProfileListPanel getProfilesPanel() {
    return (RecordingProfileListPanel)super.getList();
  }

  @Override
  protected void initCellRenderer() {
    super.initCellRenderer();
    cpuCheckBox = (JCheckBox)styleComponent(new JCheckBox("CPU recording"));
    cpuCheckBox.setName("cpu");
    methodStatisticsCheckBox = (JCheckBox)styleComponent(new JCheckBox("Method statistics"));
    methodStatisticsCheckBox.setName("methodStatistics");
    callTracerCheckBox = (JCheckBox)styleComponent(new JCheckBox("Call tracer"));
    callTracerCheckBox.setName("callTracer");
    allocationCheckBox = (JCheckBox)styleComponent(new JCheckBox("Allocation call stack recording"));
    allocationCheckBox.setName("memory");
    monitorsCheckBox = (JCheckBox)styleComponent(new JCheckBox("Monitor recording"));
    monitorsCheckBox.setName("monitors");

    // One selector per ConfigCategory. EnumMap iteration follows ConfigCategory order, which fixes both the
    // layout order and the order of saved probe keys.
    for (ConfigCategory probeType : ConfigCategory.values()) {
      selectorsByType.put(probeType, new ProbeSelector(probeType, this));
    }

    overheadBar = new JProgressBar();
  }

  @Override
  public void refreshRow() {
    // commit must come first, because updateOverhead builds its page from the FeatureSet and needs
    // the action keys just written from the controls.
    commit();
    updateOverhead();
    super.refreshRow();
  }

  private void updateOverhead() {
    overheadBar.setValue(OverheadWarningPage.create((FeatureSet)getItem()).getProgress());
  }

  @Override
  protected void addFocusBehavior() {
    super.addFocusBehavior();
    // A single listener is shared by all five checkboxes, so any click commits the profile and
    // refreshes the overhead.
    ActionListener applyListener = new EditorApplyListener(this);
    cpuCheckBox.addActionListener(applyListener);
    methodStatisticsCheckBox.addActionListener(applyListener);
    callTracerCheckBox.addActionListener(applyListener);
    allocationCheckBox.addActionListener(applyListener);
    monitorsCheckBox.addActionListener(applyListener);

    // Only the CPU checkbox changes the enabled state of method statistics and call tracer.
    cpuCheckBox.addActionListener(new EditorEnableListener(this));

    ActionListener warningListener = new EditorWarningListener(this);
    cpuCheckBox.addActionListener(warningListener);
    allocationCheckBox.addActionListener(warningListener);
  }

  final void warnIfCpuAndAllocation() {
    // Both must be selected. With allocation on, ticking CPU shows the warning; unticking either
    // one shows nothing.
    if (allocationCheckBox.isSelected() && cpuCheckBox.isSelected()) {
      FrontendUtil.showMessage(this,
                    "Recording CPU and allocation call stack data at the same time is not recommended.\n" +
                    "Allocation call stack recording distorts CPU measurements.",
                    JOptionPane.WARNING_MESSAGE,
                    HelpTopic.CPU_ALLOC_WARNING);
    }
  }

  @Override
  protected JComponent createExtraComponent() {
    // One growing column with no row gaps. The sizegroups col1 and col2 give CPU and allocation
    // one width and method statistics and monitors another, so the two checkbox rows line up.
    JPanel panel = new JPanel(new MigLayout("insets 0 10 0 3", "[grow]", "[]0"));
    styleComponent(panel);
    panel.add(cpuCheckBox, "split, sgx col1");
    panel.add(methodStatisticsCheckBox, "split, sgx col2");
    panel.add(callTracerCheckBox, "sgx col3");
    panel.add(allocationCheckBox, "newline, split, sgx col1");
    panel.add(monitorsCheckBox, "sgx col2");

    for (ConfigCategory probeType : ConfigCategory.values()) {
      // For a category label "probe" this reads "Record probes:". The probeLabel sizegroup gives
      // every category label the same width, so the summary labels start in one column.
      JLabel label = new JLabel("Record " + probeType.getLabel() + "s:");
      panel.add(styleComponent(label), "split, sgx probeLabel, newline unrel");

      ProbeSelector selector = selectorsByType.get(probeType);
      panel.add(styleComponent(selector.getSummaryLabel()));
      panel.add(styleComponent(selector.getProbeCombo()));
    }

    panel.add(styleComponent(new JLabel("Recording overhead:")), "split, newline para");
    panel.add(overheadBar, "gap 10 10, growx, wrap unrel");

    return panel;
  }

  @Override
  protected void build() {
    super.build();
    // Each feature checkbox is ticked exactly when the profile's action keys contain its key.
    applySelection(cpuCheckBox, "cpu");
    applySelection(methodStatisticsCheckBox, "methodStatistics");
    applySelection(callTracerCheckBox, "callTracer");
    // The allocation checkbox is named "memory" but maps to the key "alloc", here and in commit;
    // both places must use the same strings.
    applySelection(allocationCheckBox, "alloc");
    applySelection(monitorsCheckBox, "monitors");
    // Every selector gets the full key list and keeps only the keys that resolve to a probe of its
    // own category.
    List<String> actionKeys = ((FeatureSet)getItem()).getActionKeys();
    for (ProbeSelector selector : selectorsByType.values()) {
      selector.setSelectedProbes(actionKeys);
    }
    updateOverhead();

    // Run last because setSelected fires no action events, so the enable listener would not react
    // to the values just loaded.
    updateDependentCheckBoxes();
  }

  final void updateDependentCheckBoxes() {
    // Disabling does not clear the selection, so commit still saves the keys of disabled but
    // ticked checkboxes.
    boolean enabled = cpuCheckBox.isSelected();
    methodStatisticsCheckBox.setEnabled(enabled);
    callTracerCheckBox.setEnabled(enabled);
  }

  private void applySelection(JCheckBox checkBox, String actionKey) {
    checkBox.setSelected(((FeatureSet)getItem()).containsActionKey(actionKey));
  }

  @Override
  public void commit() {
    // The new list replaces the old keys entirely. A key that no checkbox or selector produced is
    // dropped, so [cpu, x], where x resolves to no probe, is saved as [cpu] if CPU stays ticked.
    List<String> actionKeys = Lists.newArrayList();

    addIfSelected(cpuCheckBox, "cpu", actionKeys);
    addIfSelected(methodStatisticsCheckBox, "methodStatistics", actionKeys);
    addIfSelected(callTracerCheckBox, "callTracer", actionKeys);
    addIfSelected(allocationCheckBox, "alloc", actionKeys);
    addIfSelected(monitorsCheckBox, "monitors", actionKeys);
    for (ProbeSelector selector : selectorsByType.values()) {
      selector.saveSelection(actionKeys);
    }

    ((FeatureSet)getItem()).setActionKeys(actionKeys);

    super.commit();
  }

  private void addIfSelected(JCheckBox checkBox, String actionKey, List<String> actionKeys) {
    if (checkBox.isSelected()) {
      actionKeys.add(actionKey);
    }
  }

  /**
   * Returns the same panel as getProfilesPanel. That method reads super.getList, so this override
   * does not recurse.
   */
  @Override
  public EditableListPanel getList() {
    return getProfilesPanel();
  }
}
