package com.zendeno.frontend.wizard;

import com.zendeno.frontend.comparison.ComparisonData;
import com.zendeno.frontend.comparison.Snapshot;

import java.awt.GridBagConstraints;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JLabel;

/**
 * Page for selecting the two snapshots that should be compared.
 */
public class SnapshotSelectionView extends AnalyzingPage
{

   private static final String CLASS_NAME = SnapshotSelectionView.class.getName();

   // combo boxes for first and second snapshot
   private SnapshotComboBox firstCombo;
   private SnapshotComboBox secondCombo;

   /**
    * Fixed at construction, and read only by the validator.
    */
   private boolean differentRequired;

   /**
    * Create a new instance.
    *
    * @param definition           The comparison definition the page belongs to
    * @param differentRequired    Whether the same snapshot file must not be selected for both combo boxes
    */
   public SnapshotSelectionView(TwoSnapshotComparison definition, boolean differentRequired) {
      super(definition, CLASS_NAME);
      this.differentRequired = differentRequired;
      initialize();
   }

   @Override
   public String getPageTitle() {
      return "Select snapshots";
   }

   @Override
   protected String getHeading() {
      return "Select two snapshots for the comparison";
   }

   /**
    * Return the first snapshot.
    *
    * @return The first snapshot
    */
   public Snapshot getFirstSnapshot() {
      // null when the combo has no selection. The validator below rejects that case.
      return (Snapshot) this.firstCombo.getSelectedItem();
   }

   /**
    * Return the second snapshot.
    *
    * @return The second snapshot
    */
   public Snapshot getSecondSnapshot() {
      return (Snapshot) this.secondCombo.getSelectedItem();
   }

   /**
    * Set the selected snapshots in the first and second combo box.
    *
    * @param first The first snapshot
    * @param second The second snapshot
    */
   public void setSelectedSnapshots(Snapshot first, Snapshot second) {
      this.firstCombo.populate(first);
      this.secondCombo.populate(second);
   }

   /**
    * Set the selected snapshots according the the data in the main window.
    */
   @Override
   public void onShow() {
      super.onShow();
      ComparisonData data = getMainWindow().getSnapshotManager().getComparisonData();
      Snapshot first;
      Snapshot second;
      // Restricted mode takes the first two loaded snapshots, so at least two must be loaded or
      // get throws IndexOutOfBoundsException.
      if (isRestricted()) {
         List<Snapshot> list = data.getSnapshots();
         first = list.get(0);
         second = list.get(1);
      }
      else {
         LinkedList<Snapshot> selectedSnapshots = data.getSelectedSnapshots();
         if (selectedSnapshots.size() != 0) {
            first = selectedSnapshots.getFirst();
            // With a single selection, first and last are the same snapshot, so both combos show
            // it.
            second = selectedSnapshots.getLast();
         }
         else {
            // No selection leaves both combos empty, and the validator then asks for two
            // snapshots.
            first = second = null;
         }
      }
      this.firstCombo.populate(first);
      this.secondCombo.populate(second);
   }

   @Override
   protected ComparisonValidator createValidator() {
      return new ComparisonValidator(getName()) {
         @Override
         public boolean isValid(ComparisonWizard wizard) {
            Snapshot first = getFirstSnapshot();
            Snapshot second = getSecondSnapshot();
            // The focus goes to the first empty combo.
            if (first == null || second == null) {
               setPreferenceKey("Please select two snapshots.");
               setFocusComponent(first == null ? firstCombo : secondCombo);
               return false;
            }
            else if (SnapshotSelectionView.this.differentRequired && first == second) {
               setPreferenceKey("Please select two different snapshots.");
               setFocusComponent(secondCombo);
               return false;
            }
            return true;
         }
      };
   }

   @Override
   protected void createComponents() {
      super.createComponents();
      ComparisonData data = getMainWindow().getSnapshotManager().getComparisonData();
      this.firstCombo = new SnapshotComboBox(data);
      // Both combos share the same ComparisonData as their source of items.
      this.secondCombo = new SnapshotComboBox(data);
   }

   @Override
   protected void layoutContents(GridBagConstraints cons) {
      cons.anchor = GridBagConstraints.WEST;
      addText("Please select the two snapshots that should be compared:\n", cons);
      addSnapshotRow(cons, this.firstCombo, "First snapshot:");
      addSnapshotRow(cons, this.secondCombo, "Second snapshot:");
      boolean sameOK = !((TwoSnapshotComparison) getDefinition()).requiresDifferentSnapshots();
      String sameOKText = sameOK
              ? "It is possible to select the same snapshot file for the first and second snapshot."
              : "";
      addText("\nThe combo boxes reflect your selection in the main window. " + sameOKText, cons);
   }

   private void addSnapshotRow(GridBagConstraints cons, SnapshotComboBox combo, String text) {
      cons.gridwidth = 1;
      cons.fill = GridBagConstraints.NONE;
      cons.weightx = 0;
      cons.gridx = 0;
      add(new JLabel(text), cons);
      cons.fill = GridBagConstraints.HORIZONTAL;
      cons.weightx = 1;
      cons.gridx = 1;
      add(combo, cons);
      cons.gridy++;
      cons.gridwidth = 2;
      cons.gridx = 0;
   }

   @Override
   protected int getColumnCount() {
      return 2;
   }

}
