/*
 * Editor for one ProfileFilter, with six checkboxes for the fixed recording kinds, one
 * ProfileSelector per ProbeCategory, and a progress bar showing the estimated startup overhead.
 * updateFromItem copies the item's recording keys into the controls. updateColors writes the
 * controls back as a single key list, checkbox keys first and then each selector's probe keys.
 * Every control change runs changed(), which commits and refreshes the overhead estimate. The call
 * tracer box is enabled only while CPU recording is checked, and checking CPU together with
 * allocation recording shows a dismissable warning.
 */
package com.zendeno.frontend.profiles;

import com.welneria.framework.gui.tables.EditListPanel;
import com.welneria.framework.gui.tables.PropertyEditor;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.panels.StartupOverheadEstimator;
import com.zendeno.settings.Probe2;
import com.zendeno.settings.ProbeCategory;
import com.zendeno.settings3.Feature;
import com.zendeno.settings3.ProfileFilter;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import net.miginfocom.swing.MigLayout;

public class RecordingOptionsPanel extends PropertyEditor<ProfileFilter> {
  /**
   * These constants serve as checkbox component names and, for every box except memory, also as
   * the recording keys stored in the profile.
   */
  public static final String CPU_KEY = "cpu";
  public static final String CALL_TRACER_KEY = "callTracer";
  public static final String MEMORY_KEY = "memory";
  public static final String MONITORS_KEY = "monitors";
  public static final String COMPLEXITY_KEY = "complexity";
  public static final String CUSTOM_PROBES_KEY = "customProbes";

  private JCheckBox cpuBox;
  private JCheckBox callTracerBox;
  private JCheckBox memoryBox;
  private JCheckBox monitorsBox;
  private JCheckBox complexityBox;
  private JCheckBox customProbesBox;
  private JProgressBar progressBar;
  /**
   * EnumMap iterates in ProbeCategory declaration order, so the selectors are filled, laid out and
   * read in that order.
   */
  private EnumMap<ProbeCategory, ProfileSelector> probeStates = new EnumMap<ProbeCategory, ProfileSelector>(ProbeCategory.class);

  public RecordingOptionsPanel(ProfileTable owner) {
    super(owner);
  }

  @Override
  protected int getIndent() {
    return 32;
  }

  protected ProfileTable getOwner4() {
    return (ProfileTable) super.getOwner();
  }

  @Override
  protected void initComponents() {
    super.initComponents();
    cpuBox = makeWrapperTransparent(new JCheckBox(FrontendMessages.getMessage("cpu.data.checkbox")));
    cpuBox.setName(CPU_KEY);
    callTracerBox = makeWrapperTransparent(new JCheckBox(FrontendMessages.getMessage("call.tracer.checkbox")));
    callTracerBox.setName( CALL_TRACER_KEY);
    memoryBox = makeWrapperTransparent(new JCheckBox(FrontendMessages.getMessage("allocation.call.stacks.checkbox")));
    memoryBox.setName( MEMORY_KEY);
    monitorsBox = makeWrapperTransparent(new JCheckBox(FrontendMessages.getMessage("monitor.recording.checkbox")));
    monitorsBox.setName( MONITORS_KEY);
    complexityBox = makeWrapperTransparent(new JCheckBox(FrontendMessages.getMessage("complexity.data.checkbox")));
    complexityBox.setName( COMPLEXITY_KEY);
    customProbesBox = makeWrapperTransparent(new JCheckBox(FrontendMessages.getMessage("custom.probes.checkbox")));
    customProbesBox.setName(CUSTOM_PROBES_KEY);
    // One selector per category; each one calls back into changed() when its selection changes.
    for (ProbeCategory type : ProbeCategory.values()) {
      probeStates.put(type, new ProfileSelector(type, this));
    }
    progressBar = new JProgressBar();
  }

  @Override
  protected void changed() {
    // commit runs first, before the item is read for the overhead estimate.
    commit();
    updateProgress();
    super.changed();
  }

  private void updateProgress() {
    // The progress bar keeps the default JProgressBar range of 0 to 100, so an estimate outside
    // that range is clamped.
    progressBar.setValue(StartupOverheadEstimator.create(getItem()).getOverhead());
  }

  @Override
  protected void addListeners() {
    super.addListeners();
    ActionListener actionListener = event -> {
      changed();
      Object source = event.getSource();
      // Only toggling CPU or allocation can create the discouraged pair, so only those two boxes
      // check for it.
      if (source == cpuBox || source == memoryBox) {
        warnDiscouragedCombination();
      }
    };
    cpuBox.addActionListener(actionListener);
    callTracerBox.addActionListener(actionListener);
    memoryBox.addActionListener(actionListener);
    monitorsBox.addActionListener(actionListener);
    complexityBox.addActionListener(actionListener);
    customProbesBox.addActionListener(actionListener);

    // The call tracer can only be used together with CPU recording
    cpuBox.addActionListener(actionEvent -> updateCallTracerState());
  }

  private void warnDiscouragedCombination() {
    if (memoryBox.isSelected() && cpuBox.isSelected()) {
      Dialogs.showDismissableMessage(this,
                          FrontendMessages.getMessage("discouraged.combination.of.recordings.alert"),
                          FrontendMessages.getText("discouraged.combination.of.recordings.alert",
                                                "Recording CPU and allocation call stack data at the same time is not recommended.\n" +
                                                "Allocation call stack recording distorts CPU measurements."),
                          2, Feature.CPU_ALLOC_WARNING);
      // After the message, the edited profile is selected again in the owning table.
      getOwner4().selectItem(getItem());
    }
  }

  @Override
  protected JComponent createContent() {
    JPanel panel = new JPanel(new MigLayout("insets 0 10 0 3", "[grow]", "[]0"));
    makeWrapperTransparent(panel);
    panel.add(cpuBox, "split, sgx col1");
    panel.add(callTracerBox, "sgx col2");
    panel.add(complexityBox, "sgx col3");
    panel.add(memoryBox, "newline, split, sgx col1");
    panel.add(monitorsBox, "split, sgx col2");
    panel.add(customProbesBox, "sgx col3");
    for (ProbeCategory type :  ProbeCategory.values()) {
      // Each category row starts on a new line with its description label; the shared size group
      // keeps the labels the same width so the selectors line up.
      panel.add(makeWrapperTransparent(new JLabel(type.getDescription())), "split, sgx probeLabel, newline unrel");
      panel.add(makeWrapperTransparent(probeStates.get(type)));
    }

    panel.add(makeWrapperTransparent(new JLabel(FrontendMessages.getMessage("recording.overhead.label"))),
              "split, newline para");
    panel.add(progressBar, "gap 10 10, growx, wrap unrel");
    return panel;
  }

  @Override
  protected void updateFromItem() {
    super.updateFromItem();
    setCheckedFrom(cpuBox, CPU_KEY);
    setCheckedFrom(callTracerBox, CALL_TRACER_KEY);
    // Allocation recording is read and written under the key "alloc".
    setCheckedFrom(memoryBox, "alloc");
    setCheckedFrom(monitorsBox, MONITORS_KEY);
    setCheckedFrom(complexityBox, COMPLEXITY_KEY);
    setCheckedFrom(customProbesBox, Probe2.ALL_CUSTOM.getKey());
    // The full key list goes to every selector, and each one keeps only its own category's probes.
    List<String> instrumentationProbes = getItem().getRecordingKeys();
    for (ProfileSelector profileSelector : probeStates.values()) {
      profileSelector.selectFromNames(instrumentationProbes);
    }
    updateProgress();
    updateCallTracerState();
  }

  private void updateCallTracerState() {
    boolean selected = cpuBox.isSelected();
    // Disabling the box leaves its checked state unchanged, and addIfSelected reads only
    // isSelected, so a checked but disabled call tracer still contributes its key.
    callTracerBox.setEnabled(selected);
  }

  private void setCheckedFrom(JCheckBox box, String key) {
    box.setSelected(getItem().isRecorded(key));
  }

  @Override
  protected void updateColors() {
    super.updateColors();
    // The list is built from the controls alone and then handed to setRecordingKeys.
    List<String> selectedKeys = new ArrayList<>();
    addIfSelected(cpuBox, CPU_KEY, selectedKeys);
    addIfSelected(callTracerBox, CALL_TRACER_KEY, selectedKeys);
    addIfSelected(memoryBox, "alloc", selectedKeys);
    addIfSelected(monitorsBox, MONITORS_KEY, selectedKeys);
    addIfSelected(complexityBox, COMPLEXITY_KEY, selectedKeys);
    addIfSelected(customProbesBox, Probe2.ALL_CUSTOM.getKey(), selectedKeys);
    for (ProfileSelector profileSelector : probeStates.values()) {
      profileSelector.collectNames(selectedKeys);
    }
    getItem().setRecordingKeys(selectedKeys);
  }

  private void addIfSelected(JCheckBox checkBox, String key, List<String> selectedKeys) {
    if (checkBox.isSelected()) {
      selectedKeys.add(key);
    }
  }

  @Override
  protected EditListPanel getOwner() {
    return getOwner4();
  }
}
