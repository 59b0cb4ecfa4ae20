/*
 * Comparison controller for exactly two snapshots, chosen on a SnapshotPairChooser step that
 * populateSteps creates and the snapshot getters read. configureComparison refreshes the snapshot
 * set, loads both sides from one opened snapshot when the same file was picked twice or adds the
 * two files separately, then opens the set. acceptFiles checks console input, and a JFR snapshot
 * cannot be paired with a non-JFR one.
 */
package com.zendeno.frontend.comparison;

import com.zendeno.core.base.AgentType;
import com.zendeno.core.base.TraceOptions;
import com.zendeno.core.mapping.ObfuscatorType;
import com.zendeno.core.analysis.AnalysisException;
import com.zendeno.core.snapshot2.Snapshot;
import com.zendeno.frontend.snapshots.ComparisonSnapshots;
import com.zendeno.frontend.snapshots.SnapshotFile;
import com.zendeno.frontend.snapshots.comparison.ComparisonData;
import com.zendeno.config.ConfigManager;

import java.io.File;
import java.util.List;

public abstract class MemoryComparison extends ComparisonController {
  /**
   * Set only by populateSteps; the snapshot getters, ensureSteps and isIncremental need it to have
   * run.
   */
  private SnapshotPairChooser pageChooser;

  public static String conflictBetween(File first, File second) {
    return conflictBetweenTypes(AgentType.detect(first), AgentType.detect(second));
  }

  /**
   * Returns an error only when exactly one side is JFR; JFR with JFR, or two non-JFR types, give
   * null. An undetected (null) type is let through.
   */
  public static String conflictBetweenTypes(AgentType type1, AgentType type2) {
    if (type1 == null || type2 == null) {
      return null;
    }
    if ((type1 == AgentType.JFR) ^ (type2 == AgentType.JFR)) {
      return type1.getLabel() + " and " + type2.getLabel() + " snapshots cannot be compared.";
    }
    return null;
  }

  protected MemoryComparison(ComparisonWizard wizard) {
    super(wizard);
  }

  @Override
  public boolean acceptFiles(List<File> files) {
    // Only the first two files are checked; extra files are not rejected here.
    if (files.size() < 2) {
      System.err.println("ERROR: Please specify 2 snapshots.");
      return false;
    }

    File left = files.get(0);
    File right = files.get(1);
    // Identical files are refused only when the subclass requires different snapshots.
    if (requiresDifferent() && left.equals(right)) {
      System.err.println("ERROR: Please specify two different snapshots.");
      return false;
    }

    String conflict = conflictBetween(left, right);
    if (conflict != null) {
      System.err.println("ERROR: " + conflict);
      return false;
    }

    return true;
  }

  public SnapshotPairChooser ensureSteps() {
    return pageChooser;
  }

  public SnapshotFile getFirstSnapshot() {
    return pageChooser.getFirstSnapshot();
  }

  public SnapshotFile getSecondSnapshot() {
    return pageChooser.getSecondSnapshot();
  }

  @Override
  protected void populateSteps(List<ComparisonStep> steps) {
    pageChooser = new SnapshotPairChooser(this, requiresDifferent());
    steps.add(pageChooser);
  }

  public abstract boolean requiresDifferent();

  @Override
  public void configureComparison(ComparisonSnapshots snapshots) throws AnalysisException {
    snapshots.refresh();

    // This is a reference check, so the same SnapshotFile chosen in both selectors takes the
    // single-open path.
    if (getFirstSnapshot() == getSecondSnapshot()) {
      createChartView(snapshots);
    } else {
      runDifferent(snapshots);
    }

    snapshots.open();
  }

  @Override
  public void runStep(int index, Snapshot snapshot) throws AnalysisException {
    super.runStep(index, snapshot);

    // Index 0 goes to the first hook and 1 to the second; any other index raises AssertionError,
    // since a pair has two slots.
    switch (index) {
      case 0:
        onFirstSnapshot(snapshot);
        break;
      case 1:
        onSecondSnapshot(snapshot);
        break;
      default:
        throw new AssertionError(index);
    }
  }

  protected void onFirstSnapshot(Snapshot snapshot) {
    // subclasses may override
  }

  protected void onSecondSnapshot(Snapshot snapshot) {
    // subclasses may override
  }

  @Override
  protected void populateComparisonData(ComparisonData data) {
    List<SnapshotFile> snapshots = data.getSnapshots();
    snapshots.add(getFirstSnapshot());
    snapshots.add(getSecondSnapshot());
  }

  @Override
  public boolean isIncremental() {
    // Incremental mode follows whether the pair chooser saw a JFR snapshot in its last validation.
    return pageChooser.isJfrInvolved();
  }

  // Both sides of the comparison are loaded from the same opened snapshot.
  private void createChartView(ComparisonSnapshots snapshots) throws AnalysisException {
    SnapshotFile file = getFirstSnapshot();
    setSnapshotLabel(getWizard().getSnapshotContext(), file, snapshots);

    checkSnapshotSupported(file);

    Snapshot snapshot = Snapshot.open(file.getFile(), new TraceOptions(snapshots.size(), createOptions(), snapshots.getCapabilities()),
            false, ObfuscatorType.NONE, null,
            ConfigManager.getInstance().getLicenseSettings().getAnalysisOptions(), this);
    // The one opened snapshot fills slots 0 and 1, and it is closed in finally even when loading
    // fails.
    try {
      snapshots.loadSnapshot(0, snapshot);
      snapshots.loadSnapshot(1, snapshot);
    }
    finally {
      snapshot.close();
    }
  }

  private void runDifferent(ComparisonSnapshots snapshots) throws AnalysisException {
    // Each file is added under its own slot, the first at 0 and the second at 1.
    addSnapshot(getFirstSnapshot(), 0, snapshots);
    addSnapshot(getSecondSnapshot(), 1, snapshots);
  }
}
