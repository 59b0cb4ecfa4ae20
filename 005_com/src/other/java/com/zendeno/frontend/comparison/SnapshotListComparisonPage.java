/*
 * Comparison controller for two or more snapshots, taken from a SnapshotScopeChooser step as
 * either the selected or all available snapshots. configureComparison refreshes the set, adds each
 * chosen file at its list index and opens the set; populateComparisonData records the same list.
 * JFR snapshots cannot be mixed with other types, and subclasses add rules through getTypeError.
 */
package com.zendeno.frontend.comparison;

import com.zendeno.core.base.AgentType;
import com.zendeno.core.analysis.AnalysisException;
import com.zendeno.frontend.snapshots.ComparisonSnapshots;
import com.zendeno.frontend.snapshots.SnapshotFile;
import com.zendeno.frontend.snapshots.SnapshotMessages;
import com.zendeno.frontend.snapshots.comparison.ComparisonData;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Base class for comparisons that support sets of snapshots. Provides a scope step.
 */
public abstract class SnapshotListComparisonPage extends ComparisonController {
  private SnapshotScopeChooser scopeChooser;

  public static String findConflict(Set<AgentType> types) {
    // Fails only when JFR is among two or more distinct types; a set holding only JFR passes.
    if (types.contains(AgentType.JFR) && types.size() > 1) {
      return SnapshotMessages.getString("flightrecorder.comparison.error.alert");
    }
    return null;
  }

  public static Set<AgentType> toTypes(List<File> files) {
    // Duplicate types collapse in the set; for example, three files of one type give a set of size
    // one.
    Set<AgentType> types = new HashSet<>();
    for (File file : files) {
      types.add(AgentType.detect(file));
    }
    return types;
  }

  protected SnapshotListComparisonPage(ComparisonWizard wizard) {
    super(wizard);
  }

  @Override
  public boolean acceptFiles(List<File> files) {
    // Only the count and the JFR mixing rule are checked here; getTypeError is not consulted for
    // console input.
    if (files.size() < 2) {
      System.err.println("ERROR: Please specify at least 2 snapshots.");
      return false;
    }

    Set<AgentType> types = toTypes(files);
    String conflict = findConflict(types);
    if (conflict != null) {
      System.err.println("ERROR: " + conflict);
      return false;
    }

    return true;
  }

  @Override
  public void configureComparison(ComparisonSnapshots snapshots) throws AnalysisException {
    snapshots.refresh();

    List<SnapshotFile> files = ensureSteps();
    // Slot index follows list order, so the first file goes to slot 0.
    for (int i = 0; i < files.size(); i++) {
      SnapshotFile file = files.get(i);
      addSnapshot(file, i, snapshots);
    }

    snapshots.open();
  }

  @Override
  protected void populateComparisonData(ComparisonData data) {
    data.getSnapshots().addAll(ensureSteps());
  }

  @Override
  public boolean isIncremental() {
    return scopeChooser.isJfrInvolved();
  }

  @Override
  protected void populateSteps(List<ComparisonStep> steps) {
    scopeChooser = new SnapshotScopeChooser(this);
    steps.add(scopeChooser);
  }

  private List<SnapshotFile> ensureSteps() {
    return scopeChooser.getSnapshots();
  }

  /**
   * Returns an error message if the specified snapshots are not compatible with each other or the list comparison type.
   * Otherwise returns null;
   */
  public String getTypeError(Set<AgentType> types) {
    return null;
  }
}
