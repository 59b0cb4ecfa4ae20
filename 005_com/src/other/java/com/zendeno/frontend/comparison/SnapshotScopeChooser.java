/*
 * Lets the user choose, for a list comparison, between only the selected snapshots and all
 * available ones. Activation preselects the selected scope when more than one snapshot is
 * selected. Validation checks the count, records whether JFR is present, and rejects type mixes
 * through the shared JFR rule and then the owner's getTypeError. getSnapshots returns the list the
 * owner compares.
 */
package com.zendeno.frontend.comparison;

import com.welneria.framework.gui.MessageLabel;
import com.welneria.framework.wizard.NamedAction;
import com.welneria.framework.wizard.PhasedDialog;
import com.zendeno.core.base.AgentType;
import com.zendeno.frontend.snapshots.SnapshotFile;
import com.zendeno.frontend.snapshots.SnapshotListPanel;
import com.zendeno.frontend.snapshots.SnapshotMessages;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class SnapshotScopeChooser extends ComparisonChooserBase {
  private static final String PAGE_ID = SnapshotScopeChooser.class.getName();
  private JRadioButton selectedOnly;

  private JRadioButton allSnapshots;
  private ButtonGroup scopeGroup;
  /**
   * Set by each validation that passes the count check; read by the owner's isIncremental.
   */
  private boolean jfrInvolved;

  public SnapshotScopeChooser(SnapshotListComparisonPage owner) {
    super(owner, PAGE_ID);

    initStep();
  }

  /**
   * getComparison is overridden to return this cast, so both give the same owner object.
   */
  protected SnapshotListComparisonPage ownerAsComparison() {
    return (SnapshotListComparisonPage) super.getComparison();
  }

  public boolean isSelectedOnly() {
    return selectedOnly.isSelected();
  }

  @Override
  protected void buildUi() {
    super.buildUi();

    selectedOnly = new JRadioButton(SnapshotMessages.getString("selected.snapshots.label"));
    allSnapshots = new JRadioButton(SnapshotMessages.getString("all.available.snapshots.label"), true);
    scopeGroup = new ButtonGroup();
    scopeGroup.add(selectedOnly);
    scopeGroup.add(allSnapshots);
  }

  @Override
  public void onActivate() {
    super.onActivate();
    // For example, a single selected snapshot falls back to the all-snapshots scope.
    if (countSnapshots() > 1) {
      selectedOnly.setSelected(true);
    } else {
      allSnapshots.setSelected(true);
    }
  }

  @Override
  protected NamedAction createValidator() {
    return new NamedAction(getName()) {
      @Override
      public boolean perform(PhasedDialog dialog) {
        // Fewer than two selected snapshots are refused only in the selected scope.
        if (selectedOnly.isSelected()) {
          if (countSnapshots() < 2) {
            setErrorMessage(SnapshotMessages.getString("select.at.least.two.snapshots.alert"));
            return false;
          }
        }

        // Types come from whichever list getSnapshots returns for the current scope.
        Set<AgentType> types = SnapshotListComparisonPage.toTypes(getSnapshots().stream().map(SnapshotFile::getFile).collect(Collectors.toList()));
        jfrInvolved = types.contains(AgentType.JFR);

        String conflict = conflictFor(types);
        if (conflict != null) {
          setErrorMessage(conflict);
          return false;
        }

        return true;
      }

      // The JFR mixing rule is checked first; the owner's getTypeError runs only when it passes.
      private String conflictFor(Set<AgentType> types) {
        String cannotMix = SnapshotListComparisonPage.findConflict(types);
        if (cannotMix != null) {
          return cannotMix;
        }
        return ownerAsComparison().getTypeError(types);
      }
    };
  }

  /**
   * Counts selected snapshots in the list panel, regardless of which scope is chosen.
   */
  private int countSnapshots() {
    SnapshotListPanel list = getSettings().getSnapshotManager().getSnapshotListPanel();
    return list.getSelectedSnapshots().size();
  }

  @Override
  public String getStepTitle() {
    return SnapshotMessages.getString("select.snapshots.index.label");
  }

  @Override
  protected String getDescription() {
    return SnapshotMessages.getString("select.snapshots.for.comparison.label");
  }

  @Override
  public JPanel createPanel() {
    JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[][]2*para[]"));
    panel.add(selectedOnly);
    panel.add(allSnapshots);
    panel.add(new MessageLabel(SnapshotMessages.getString("comparison.multi.main.window.label")), "growx");
    return panel;
  }

  public boolean isJfrInvolved() {
    return jfrInvolved;
  }

  public List<SnapshotFile> getSnapshots() {
    // The list panel is reached through the wizard's createSidebar, and the result depends on the
    // scope buttons at call time.
    SnapshotListPanel list = getWizard().createSidebar().getSnapshotManager().getSnapshotListPanel();
    if (isSelectedOnly()) {
      return list.getSelectedSnapshots();
    } else {
      return list.getAllSnapshots();
    }
  }

  @Override
  protected ComparisonController getComparison() {
    return ownerAsComparison();
  }
}
