/*
 * Sets up a comparison of object counts across two or more snapshots. The wizard panels are added
 * in addPanels, and that step creates the options panel. Parameter writing and reading, console
 * options and the heap-snapshot check are passed on to that panel, so addPanels must run before
 * any of them. While snapshots are analyzed, onSnapshotData narrows a shared label set to the
 * labels found in every snapshot. reset clears that set, and refreshLabels hands it to the panel
 * on the Swing event thread.
 */
package com.zendeno.frontend.comparison.objects;

import com.zendeno.cli.ConsoleOption;
import com.zendeno.common.export.ExportFormat;
import com.zendeno.common.memory.objects.ObjectScope;
import com.zendeno.core.analysis.AnalysisException;
import com.zendeno.core.analysis.AnalysisResult;
import com.zendeno.core.data.Feature;
import com.zendeno.core.data.memory.heap.ProbeEntry;
import com.zendeno.frontend.snapshots.SnapshotMessages;
import com.zendeno.frontend.comparison.view.ComparisonData;
import com.zendeno.frontend.comparison.view.ComparisonResultView;
import com.zendeno.frontend.comparison.view.objects.ObjectsComparisonModel;
import com.zendeno.frontend.comparison.wizard.ComparisonPanel;

import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.swing.SwingUtilities;

public class ObjectsComparison extends ComparisonBase {
  public final static String TYPE_NAME = "Objects";

  private ObjectsOptionsPanel objectsPanel;
  /**
   * Null means no snapshot has been analyzed since the last reset; the panel's setLabels treats
   * null as "labels not loaded".
   */
  private Set<String> selectedLabels;

  public ObjectsComparison(MemoryComparisonDialog contextIn) {
    super(contextIn);
  }

  @Override
  protected ComparisonTab createView() {
    return new ObjectsComparisonTab(this);
  }

  @Override
  public String getLabel() {
    return SnapshotMessages.getString("objects.comparison.label");
  }

  @Override
  public String getTypeName() {
    return TYPE_NAME;
  }

  @Override
  public String getDescription() {
    return SnapshotMessages.getText("comparison.objects",
            "Calculates a comparison of the numbers of all allocated or recorded objects between two snapshots. "
                    + "Use this comparison for an overview of the changes between two runs.");
  }

  @Override
  public boolean allowsMultipleSnapshots() {
    return true;
  }

  @Override
  protected void writeParameters(ComparisonData data) {
    super.writeParameters(data);
    objectsPanel.writeParameters(data);
  }

  @Override
  public boolean usesProbeData() {
    return false;
  }

  @Override
  protected void addPanels(List<ComparisonPanel> panels) {
    super.addPanels(panels);
    // The panel is created here, and the methods below that use objectsPanel depend on this step
    // having run.
    objectsPanel = new ObjectsOptionsPanel(this);
    panels.add(objectsPanel);
    panels.add(getSnapshotPanel());
  }

  @Override
  protected ComparisonResultView createResultModel(ComparisonData data) {
    return new ObjectsComparisonModel(data, getSnapshots());
  }

  @Override
  public int getFlags() {
    // Sets bit 1 on top of whatever flags the base class reports, keeping those flags.
    return 1 | super.getFlags();
  }

  @Override
  public EnumSet<Feature> getCapabilities() {
    return Feature.memoryFeatures();
  }

  @Override
  public boolean readParameters(Properties p, ExportFormat format) {
    // Short-circuit: the panel's options are only read if the base parameters were read
    // successfully.
    return super.readParameters(p, format) && objectsPanel.readParameters(p, format);
  }

  @Override
  protected void addConsoleOptions(List<ConsoleOption> options) {
    super.addConsoleOptions(options);
    objectsPanel.addConsoleOptions(options);
  }

  @Override
  protected boolean isHeapSnapshotMode() {
    return objectsPanel.getObjectScope() == ObjectScope.HEAP_SNAPSHOT;
  }

  @Override
  public void reset() {
    super.reset();
    // Clearing the set makes the next onSnapshotData start a new label set instead of narrowing
    // the old one.
    selectedLabels = null;
  }

  @Override
  public void onSnapshotData(int index, AnalysisResult result) throws AnalysisException {
    collectSnapshotLabels(result);
  }

  @Override
  public void refreshLabels() throws AnalysisException {
    super.refreshLabels();
    // The lambda reads selectedLabels when it runs on the event thread, not at the time of this
    // call.
    SwingUtilities.invokeLater(() -> objectsPanel.setLabels(selectedLabels));
  }

  // keeps only the labels that are present in every analyzed snapshot
  private void collectSnapshotLabels(AnalysisResult result) {
    // Blank labels are dropped before intersecting; for example, snapshot labels [a, b, c] then
    // [b, c, d] leave {b, c}, in first-seen order thanks to the LinkedHashSet.
    List<String> labels = result.getSnapshot().getEntries().stream().map(ProbeEntry::getLabel)
            .filter(s -> !s.isBlank()).toList();
    if (selectedLabels == null) {
      selectedLabels = new LinkedHashSet<>(labels);
    } else {
      selectedLabels.removeIf(s -> !labels.contains(s));
    }
  }
}
