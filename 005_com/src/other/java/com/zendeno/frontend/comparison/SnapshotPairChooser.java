/*
 * Offers two snapshot selectors that supply a MemoryComparison's first and second snapshot. On
 * activation it prefills them from the snapshot list. Validation checks that both are set,
 * different when required, and of compatible types, and records whether JFR is involved for
 * isIncremental. As a ComparisonChooserBase, passing validation may also queue an analysis.
 */
package com.zendeno.frontend.comparison;

import com.welneria.framework.gui.MessageLabel;
import com.welneria.framework.wizard.NamedAction;
import com.welneria.framework.wizard.PhasedDialog;
import com.zendeno.core.base.AgentType;
import com.zendeno.frontend.snapshots.SnapshotFile;
import com.zendeno.frontend.snapshots.SnapshotListPanel;
import com.zendeno.frontend.snapshots.SnapshotMessages;

import java.util.LinkedList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Permits choosing two snapshots for the comparison.
 */
public class SnapshotPairChooser extends ComparisonChooserBase {

  private static final String PAGE_ID = SnapshotPairChooser.class.getName();
  private SnapshotSelector firstSelector;
  private SnapshotSelector secondSelector;
  /**
   * Taken from the comparison's requiresDifferent; makes choosing the same snapshot twice a
   * validation error.
   */
  private boolean requireDifferent;
  /**
   * Updated by each validation that gets past the null and sameness checks; false until then.
   */
  private boolean jfrInvolved;

  public SnapshotPairChooser(MemoryComparison comparison, boolean requireDifferent) {
    super(comparison, PAGE_ID);

    this.requireDifferent = requireDifferent;
    initStep();
  }

  public boolean isJfrInvolved() {
    return jfrInvolved;
  }

  @Override
  public String getStepTitle() {
    return SnapshotMessages.getString("select.snapshots.index.label");
  }

  @Override
  protected String getDescription() {
    return SnapshotMessages.getString("select.two.snapshots.for.comparison.label");
  }

  public SnapshotFile getFirstSnapshot() {
    return (SnapshotFile) firstSelector.getSelectedItem();
  }

  public SnapshotFile getSecondSnapshot() {
    return (SnapshotFile) secondSelector.getSelectedItem();
  }

  public void setSnapshots(SnapshotFile first, SnapshotFile second) {
    firstSelector.populate(first);
    secondSelector.populate(second);
  }

  @Override
  public void onActivate() {
    super.onActivate();

    SnapshotListPanel list = getSettings().getSnapshotManager().getSnapshotListPanel();
    SnapshotFile first;
    SnapshotFile second;
    // With permission, the first two snapshots of the whole list are used; a list of one gives
    // that same file to both sides.
    if (hasPermission()) {
      List<SnapshotFile> list2 = list.getAllSnapshots();
      first = list2.get(0);
      if (list2.size() > 1) {
        second = list2.get(1);
      } else {
        second = list2.get(0);
      }
    } else {
      // Otherwise the first and last selected snapshots are used. One selection fills both sides
      // with it, and none populates both selectors with null.
      LinkedList<SnapshotFile> selected = list.getSelectedSnapshots();
      if (selected.size() != 0) {
        first = selected.getFirst();
        second = selected.getLast();
      } else {
        first = null;
        second = null;
      }
    }

    firstSelector.populate(first);
    secondSelector.populate(second);
  }

  @Override
  protected NamedAction createValidator() {
    return new NamedAction(getName()) {
      @Override
      public boolean perform(PhasedDialog dialog) {
        SnapshotFile first = getFirstSnapshot();
        SnapshotFile second = getSecondSnapshot();

        if (first == null || second == null) {
          setErrorMessage(SnapshotMessages.getString("select.two.snapshots.alert"));
          // Focus goes to the first empty selector.
          setFocusComponent(first == null ? firstSelector : secondSelector);
          return false;
        }

        // Identity check, matching how MemoryComparison detects a snapshot picked twice.
        if (requireDifferent && first == second) {
          setErrorMessage(SnapshotMessages.getString("select.different.snapshots.alert"));
          setFocusComponent(secondSelector);
          return false;
        }

        AgentType firstType = AgentType.detect(first.getFile());
        AgentType secondType = AgentType.detect(second.getFile());

        // Recorded before the conflict check, so it also changes when validation then fails.
        jfrInvolved = (firstType == AgentType.JFR || secondType == AgentType.JFR);

        String conflict = MemoryComparison.conflictBetweenTypes(firstType, secondType);
        if (conflict != null) {
          setErrorMessage(conflict);
          setFocusComponent(secondSelector);
          return false;
        }

        return true;
      }
    };
  }

  @Override
  protected void buildUi() {
    super.buildUi();

    // Both selectors draw from the same snapshot list panel.
    SnapshotListPanel list = getSettings().getSnapshotManager().getSnapshotListPanel();
    firstSelector = new SnapshotSelector(list);
    secondSelector = new SnapshotSelector(list);
  }

  @Override
  public JPanel createPanel() {
    JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]",
            "[]para[][]2*para[]"));
    panel.add(new MessageLabel(SnapshotMessages.getString("select.compared.snapshots")), "growx, spanx");
    panel.add(new JLabel(SnapshotMessages.getString("first.snapshot.label")));
    panel.add(firstSelector, "growx");
    panel.add(new JLabel(SnapshotMessages.getString("second.snapshot.label")));
    panel.add(secondSelector, "growx");

    // The text about comparing a snapshot with itself appears only when the comparison allows it;
    // otherwise the status ends with a trailing space.
    boolean sameAllowed = !((MemoryComparison) getComparison()).requiresDifferent();
    String status = SnapshotMessages.getString("comparison.dual.main.window.label")
                    + " " + (sameAllowed
                             ? SnapshotMessages.getString("comparison.same.snapshot.label")
                             : "");
    panel.add(new MessageLabel(status), "growx, spanx");

    return panel;
  }
}
