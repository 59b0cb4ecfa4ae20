/*
 * Wizard page with two combo boxes over the project's snapshot selection, from which a
 * SnapshotComparison reads its first and second snapshot. Defaults come from the main window's
 * selection, or from the full snapshot list when the page is limited. The validator requires both
 * boxes to be filled and, when asked to, to hold different objects.
 */
package com.zendeno.frontend.comparison.wizard;

import com.zendeno.frontend.comparison.SnapshotFile;
import com.zendeno.frontend.comparison.SnapshotSelection;
import com.welneria.framework.gui.MultiLineLabel;
import com.sylanex.core.wizard.ValidationContext;
import com.sylanex.core.wizard.Validator;

import java.util.LinkedList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class SnapshotSelectionPage extends AnalyzingPage
{
  private static final String PAGE_ID = SnapshotSelectionPage.class.getName();

  private SnapshotComboBox firstSnapshot;
  private SnapshotComboBox secondSnapshot;
  /**
   * When true, the validator refuses the same SnapshotFile object in both boxes.
   */
  private boolean requireDistinct;

  public SnapshotSelectionPage(SnapshotComparison wizard, boolean requireDistinct)
  {
    super(wizard, PAGE_ID);
    this.requireDistinct = requireDistinct;
    initialize();
  }

  @Override
  public String getLabel()
  {
    return "Select snapshots";
  }

  @Override
  protected String getTitle()
  {
    return "Select two snapshots for the comparison";
  }

  public SnapshotFile getFirstSnapshot()
  {
    return (SnapshotFile) firstSnapshot.getSelectedItem();
  }

  public SnapshotFile getSecondSnapshot()
  {
    return (SnapshotFile) secondSnapshot.getSelectedItem();
  }

  public void setSnapshots(SnapshotFile first, SnapshotFile second)
  {
    firstSnapshot.refreshItems(first);
    secondSnapshot.refreshItems(second);
  }

  @Override
  public void selectDefaults()
  {
    super.selectDefaults();
    SnapshotFile first;
    SnapshotFile second;
    SnapshotSelection snapshotSelection = getMainWindow().getProject().getSnapshotSelection();
    // In limited mode the first two of all snapshots are used; a project with a single snapshot
    // gets it in both boxes.
    if (isLimited())
    {
      List<SnapshotFile> allSnapshots = snapshotSelection.getAllSnapshots();
      first = allSnapshots.get(0);
      if (allSnapshots.size() > 1)
        second = allSnapshots.get(1);
      else
        second = allSnapshots.get(0);
    }
    else
    {
      LinkedList<SnapshotFile> selectedSnapshots = snapshotSelection.getSelectedSnapshots();
      // Otherwise the first and last selected snapshots are taken, so selecting A, B and C
      // preselects A and C; one selected snapshot fills both boxes, and none leaves both null.
      if (selectedSnapshots.size() != 0)
      {
        first = selectedSnapshots.getFirst();
        second = selectedSnapshots.getLast();
      }
      else
        first = second = null;
    }
    firstSnapshot.refreshItems(first);
    secondSnapshot.refreshItems(second);
  }

  @Override
  protected Validator createValidator()
  {
    return new Validator(getName())
    {
      @Override
      public boolean validate(ValidationContext context)
      {
        SnapshotFile first = getFirstSnapshot();
        SnapshotFile second = getSecondSnapshot();
        if (first == null || second == null)
        {
          setErrorMessage("Please select two snapshots.");
          // The error points at the first empty box, checking the first box before the second.
          setErrorComponent(first == null ? firstSnapshot : secondSnapshot);
          return false;
        }
        // An identity check, like the one in SnapshotComparison.runComparison that opens a single
        // file for both indexes.
        if (requireDistinct && first == second)
        {
          setErrorMessage("Please select two different snapshots.");
          setErrorComponent(secondSnapshot);
          return false;
        }
        return true;
      }
    };
  }

  @Override
  protected void createComponents()
  {
    super.createComponents();
    // Both boxes are built over the same SnapshotSelection, so they offer items from one source.
    SnapshotSelection snapshotSelection = getMainWindow().getProject().getSnapshotSelection();
    firstSnapshot = new SnapshotComboBox(snapshotSelection);
    secondSnapshot = new SnapshotComboBox(snapshotSelection);
  }

  @Override
  public JPanel createPanel()
  {
    JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]", "[]para[][]2*para[]"));
    panel.add(new MultiLineLabel("Please select the two snapshots that should be compared:"), "growx, spanx");
    panel.add(new JLabel("First snapshot:"));
    panel.add(firstSnapshot, "growx");
    panel.add(new JLabel("Second snapshot:"));
    panel.add(secondSnapshot, "growx");
    // The sentence about choosing one file twice is shown only for comparisons that do not require
    // distinct snapshots.
    boolean allow = !(((SnapshotComparison) getComparison()).requiresDistinctSnapshots());
    panel.add(new MultiLineLabel("The combo boxes reflect your selection in the main window. " +
      (allow ? "It is possible to select the same snapshot file for the first and second snapshot." : "")), "growx, spanx");
    return panel;
  }
}
