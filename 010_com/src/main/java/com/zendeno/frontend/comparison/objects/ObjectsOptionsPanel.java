/*
 * Provides the wizard panel that chooses where compared class histograms come from: recorded
 * objects, a heap snapshot, or all objects. For all objects, it also picks which dump to use
 * (first, last or a labelled one) and the label. The choices are written to ComparisonData, read
 * back from console Properties and listed as console options. The heap-snapshot scope is disabled
 * and moved to recorded objects while the base comparison is recording, and chosen automatically
 * when either snapshot file is HPROF. The first time the label dump is chosen, the user must agree
 * to analyze all snapshots. Labels then arrive through setLabels.
 */
package com.zendeno.frontend.comparison.objects;

import com.welneria.framework.gui.DialogOption;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.HtmlTextPane;
import com.welneria.framework.gui.InfoTextArea;
import com.welneria.framework.gui.OptionGroup;
import com.welneria.framework.wizard.StepValidator;
import com.welneria.framework.dialog.WizardPanel;
import com.zendeno.cli.ConsoleOption;
import com.zendeno.common.export.ExportFormat;
import com.zendeno.common.memory.objects.ObjectScope;
import com.zendeno.core.data.SnapshotFormat;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.snapshots.SnapshotMessages;
import com.zendeno.frontend.comparison.SnapshotFile;
import com.zendeno.frontend.comparison.view.ComparisonData;
import com.zendeno.frontend.comparison.wizard.ComparisonContext;
import com.zendeno.frontend.comparison.wizard.ComparisonPanel;
import com.zendeno.frontend.comparison.wizard.ComparisonSession;
import com.zendeno.frontend.comparison.wizard.ComparisonSnapshots;
import com.zendeno.frontend.export.ExportView;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class ObjectsOptionsPanel extends ComparisonPanel {
  public static final String OBJECTS_PARAMETER = "objects";
  public static final String DUMP_SELECTION_PARAMETER = "allObjectsDumpSelection";
  public static final String DUMP_LABEL_PARAMETER = "allObjectsDumpLabel";

  private static final String CLASS_NAME = ObjectsOptionsPanel.class.getName();

  /**
   * Console property keys, used by readParameters and addConsoleOptions; they differ from the
   * ComparisonData parameter names above.
   */
  private static final String OBJECTS_KEY = "objects";
  private static final String DUMP_SELECTION_KEY = "dumpselection";
  private static final String LABEL_KEY = "label";

  private OptionGroup<ObjectScope> scopeSelector;
  private OptionGroup<DumpSelection> dumpSelector;
  private LabelChooser labelChooser;
  /**
   * True only after setLabels received a non-null collection; the dump listener uses it to decide
   * whether to ask before loading labels.
   */
  private boolean labelsLoaded;
  /**
   * Holds the dump radio captured after the last handled change, so a declined prompt can reselect
   * it.
   */
  private JRadioButton labelRadio;

  public ObjectsOptionsPanel(ComparisonContext context) {
    super(context, CLASS_NAME);
    initialize();
  }

  @Override
  public String getIndexLabel() {
    return SnapshotMessages.getString("recording.type.index.label");
  }

  public ObjectScope getObjectScope() {
    return scopeSelector.getSelected();
  }

  /**
   * The dump selection is written only for the all-objects scope, and the label only when the
   * selection is LABEL.
   */
  public void writeParameters(ComparisonData data) {
    data.addParameter(OBJECTS_PARAMETER, FrontendMessages.getString("objects.parameter.label"), scopeSelector.getSelected());
    if (scopeSelector.isSelected(ObjectScope.ALL_OBJECTS)) {
      data.addParameter(DUMP_SELECTION_PARAMETER, FrontendMessages.getString("all.objects.dump.selection.parameter.label"), dumpSelector.getSelected());
      if (dumpSelector.isSelected(DumpSelection.LABEL)) {
        data.addParameter(DUMP_LABEL_PARAMETER, FrontendMessages.getString("all.objects.dump.label.parameter.label"), labelChooser.getSelectedLabel());
      }
    }
  }

  /**
   * Each unrecognized name prints to stderr and returns false; the scope is already applied when a
   * later check fails, and the dump selection is parsed whatever the scope.
   */
  public boolean readParameters(Properties p, ExportFormat format) {
    String value = p.getProperty(OBJECTS_KEY, null);
    ObjectScope scope;
    if ((scope = ObjectScope.fromName(value)) == null) {
      System.err.println("Could not find object scope with name \"" + value + "\"");
      return false;
    }
    scopeSelector.setSelected(scope);
    value = p.getProperty(DUMP_SELECTION_KEY, null);
    DumpSelection selection;
    if ((selection = DumpSelection.fromName(value)) == null) {
      System.err.println("Could not find dump selection type with name \"" + value + "\"");
      return false;
    }
    if (selection == DumpSelection.LABEL) {
      value = p.getProperty(LABEL_KEY, null);
      if (value == null) {
        System.err.println("The '" + LABEL_KEY + "' option must be specified for this dump selection type.");
        return false;
      }
      // The chooser is filled with just the given label so it can be selected without analyzing
      // snapshots; the label isn't checked against any snapshot here.
      List<String> labels = new ArrayList<>();
      labels.add(value);
      labelChooser.setItems(labels);
      labelChooser.setSelectedItem(value);
    }
    dumpSelector.setSelected(selection);
    dumpSelector.setSelected(selection);
    return true;
  }

  public void addConsoleOptions(List<ConsoleOption> options) {
    options.add(new ConsoleOption(OBJECTS_KEY, ExportView.a(ObjectScope.values()),
            SnapshotMessages.getString("compare.objects.help.console.2")));
    options.add(new ConsoleOption(DUMP_SELECTION_KEY, ExportView.a(DumpSelection.values()),
            SnapshotMessages.getString("all.objects.dump.selection.help.console")));
    // The label option's help text is given the dump-selection key and LABEL's console name.
    options.add(new ConsoleOption(LABEL_KEY, SnapshotMessages.getString("label.name.console", DUMP_SELECTION_KEY,
            DumpSelection.LABEL.getConsoleName())));
  }

  /**
   * Null empties the chooser and marks the labels as not loaded, so choosing LABEL prompts again.
   */
  public void setLabels(Collection<String> labels) {
    if (labels == null) {
      labelChooser.clearItems();
      labelsLoaded = false;
    } else {
      labelChooser.setItems(labels);
      labelsLoaded = true;
    }
  }

  /**
   * Marks the comparison available only when the base comparison isn't recording and the
   * recorded-objects scope is selected.
   */
  @Override
  public boolean updateAvailability() {
    ((ObjectsComparison)getContext()).setAvailable(!getBaseComparison().isRecording()
            && scopeSelector.isSelected(ObjectScope.RECORDED_OBJECTS));
    return super.updateAvailability();
  }

  @Override
  public void onRefresh() {
    // The scope is fixed up before the base refresh runs.
    syncHeapSnapshotScope();
    super.onRefresh();
  }

  @Override
  protected StepValidator createValidator() {
    return new StepValidator(getName()) {
      @Override
      public boolean validate(WizardPanel wizardPanel) {
        // The scope sync runs on the event thread and is waited for, so the checks below see the
        // adjusted selection. The step is blocked only for all objects with a LABEL dump and no
        // chosen label.
        GuiUtils.runOnEdtAndWait(() -> syncHeapSnapshotScope());
        if (scopeSelector.isSelected(ObjectScope.ALL_OBJECTS)
                && dumpSelector.isSelected(DumpSelection.LABEL)
                && labelChooser.getSelectedLabel() == null) {
          showMessage(SnapshotMessages.getString("select.label.alert"));
          focusComponent(labelChooser);
          return false;
        }
        return true;
      }
    };
  }

  /**
   * While recording, a selected heap-snapshot scope is switched to recorded objects before the
   * option is disabled. When not recording, the option is enabled again.
   */
  private void syncHeapSnapshotScope() {
    boolean recording = getBaseComparison().isRecording();
    if (recording && scopeSelector.getSelected() == ObjectScope.HEAP_SNAPSHOT) {
      scopeSelector.setSelected(ObjectScope.RECORDED_OBJECTS);
    }
    scopeSelector.setOptionEnabled(ObjectScope.HEAP_SNAPSHOT, !recording);
  }

  @Override
  protected void initComponents() {
    super.initComponents();
    scopeSelector = new OptionGroup<>(ObjectScope.values());
    dumpSelector = new OptionGroup<>(DumpSelection.values());
    // Captures the initial radio so the first declined prompt has something to restore.
    labelRadio = dumpSelector.getRadio();
    labelChooser = new LabelChooser();
  }

  @Override
  protected void onShown() {
    super.onShown();
    updateSelectorsEnabled();
  }

  @Override
  protected void addListeners() {
    super.addListeners();
    scopeSelector.addActionListener((ActionListener) event -> updateSelectorsEnabled());
    // Prompts only when LABEL is picked while labels are not yet loaded; if the user proceeds, the
    // enable update goes through runWithUpdate.
    dumpSelector.addActionListener((ActionListener) event -> {
      if (dumpSelector.getSelected() == DumpSelection.LABEL && !labelsLoaded) {
        if (!DialogUtil.showOptionDialog(this, window,
                SnapshotMessages.getText("analyze.all.snapshots.labels.message", "All snapshots have to be analyzed to "
                        + "determine the suitable labels.\n\nDo you wish to proceed?"),
                DialogOption.PROCEED, DialogOption.CANCEL, 3).isAccepted()) {
          // the user declined, so restore the previous selection
          labelRadio.setSelected(true);
          return;
        }
        runWithUpdate((Runnable) this::updateSelectorsEnabled);
      } else {
        updateSelectorsEnabled();
      }
      // Skipped on a declined prompt because of the early return, so the restore target stays at
      // the last accepted choice.
      labelRadio = dumpSelector.getRadio();
    });
  }

  /**
   * The dump selector is enabled only for all objects; the label chooser also needs the LABEL
   * dump.
   */
  private void updateSelectorsEnabled() {
    boolean allObjects = scopeSelector.isSelected(ObjectScope.ALL_OBJECTS);
    dumpSelector.setEnabled(allObjects);
    labelChooser.setEnabled(allObjects && dumpSelector.isSelected(DumpSelection.LABEL));
  }

  @Override
  public void adjustForSnapshots() {
    super.adjustForSnapshots();
    ComparisonSnapshots snapshots = ((ComparisonSession)getBaseComparison().getSession()).getSnapshots();
    // If either snapshot is in HPROF format, the heap-snapshot scope is selected.
    if (isHprofSnapshot(snapshots.getFirstSnapshot()) || isHprofSnapshot(snapshots.getSecondSnapshot())) {
      scopeSelector.setSelected(ObjectScope.HEAP_SNAPSHOT);
    }
  }

  private boolean isHprofSnapshot(SnapshotFile file) {
    // A missing snapshot file counts as not HPROF.
    if (file == null) {
      return false;
    }
    return SnapshotFormat.detect(file.getFile()) == SnapshotFormat.HPROF;
  }

  @Override
  public JPanel createPanel() {
    // Uses a single growing column. The dump buttons are indented by gapSize, and the label
    // chooser and its info text by twice that; the info text's enabled state follows the chooser.
    JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]"));

    panel.add(new HtmlTextPane(SnapshotMessages.getText("object.comparison.type.info",
            "Please select the data source for the class histograms that should be compared:\n")),
            "growx, wrap para");
    scopeSelector.setLabel("");
    scopeSelector.addTo(panel, ObjectScope.RECORDED_OBJECTS, "split 2");
    scopeSelector.addTo(panel, ObjectScope.HEAP_SNAPSHOT, "split 2");
    scopeSelector.addTo(panel, ObjectScope.ALL_OBJECTS, "split 2");
    panel.add(dumpSelector.getButton(DumpSelection.FIRST), "gapleft " + gapSize);
    panel.add(dumpSelector.getButton(DumpSelection.LAST), "gapleft " + gapSize);
    panel.add(dumpSelector.getButton(DumpSelection.LABEL), "gapleft " + gapSize);
    panel.add(labelChooser, "newline 0, growx, gapleft " + (gapSize * 2));
    panel.add(GuiUtils.bindEnabled(new InfoTextArea(SnapshotMessages.getString("comparison.labels.in.snapshots")), labelChooser),
            "growx, gapleft " + (gapSize * 2));

    return panel;
  }

  @Override
  protected String getChooserTitle() {
    return SnapshotMessages.getString("choose.object.recording.type.label");
  }
}
