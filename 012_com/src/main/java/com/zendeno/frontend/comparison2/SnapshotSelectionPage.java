/*
 * Wizard page where the user picks the first and second snapshot of a two-snapshot comparison from
 * two combo boxes, both filled from the comparison's snapshot collection. Each time the page is
 * entered it preselects a pair, and its validation check rejects an empty combo. The selected
 * files are read back through the two getters.
 */
package com.zendeno.frontend.comparison2;

import com.zendeno.frontend.comparison.SnapshotCollection;
import com.zendeno.frontend.comparison.SnapshotFile;

import java.awt.GridBagConstraints;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JLabel;

public class SnapshotSelectionPage extends AnalysisStep {
    private static final String CLASS_NAME = SnapshotSelectionPage.class.getName();

    private SnapshotComboBox firstCombo;
    private SnapshotComboBox secondCombo;
    private boolean allowSameSnapshot;

    public SnapshotSelectionPage(TwoSnapshotComparisonType comparisonType, boolean allowSameSnapshot) {
        super(comparisonType, CLASS_NAME);
        this.allowSameSnapshot = allowSameSnapshot;
        init();
    }

    public String getPageName() {
        return "Select snapshots";
    }

    protected String getTitle() {
        return "Select two snapshots for the comparison";
    }

    public SnapshotFile getFirstSnapshot() {
        return (SnapshotFile) firstCombo.getSelectedItem();
    }

    public SnapshotFile getSecondSnapshot() {
        return (SnapshotFile) secondCombo.getSelectedItem();
    }

    public void onEnter() {
        super.onEnter();

        SnapshotCollection snapshots = getContext().getComparison().getSnapshots();
        SnapshotFile first, second;

        // While busy, this takes the first two entries of the full list in collection order, so
        // the collection must hold at least two snapshots or get(1) throws.
        if (isBusy()) {
            List<SnapshotFile> allSnapshots = snapshots.getAllSnapshots();
            first = allSnapshots.get(0);
            second = allSnapshots.get(1);
        } else {
            // With one ordered snapshot, first and last are the same file, so both combos
            // preselect it. With none, both combos get null, which the check below rejects.
            LinkedList<SnapshotFile> sortedSnapshots = snapshots.getOrderedSnapshots();
            if (sortedSnapshots.size() != 0) {
                first = sortedSnapshots.getFirst();
                second = sortedSnapshots.getLast();
            } else {
                first = second = null;
            }
        }

        // Each combo reloads its items from the collection and selects the given file, or nothing
        // for null.
        firstCombo.refreshSnapshots(first);
        secondCombo.refreshSnapshots(second);
    }

    protected ValidationCheck createCheck() {
        return new ValidationCheck(getName()) {
            public boolean validate(ComparisonWizard wizard) {
                SnapshotFile first = getFirstSnapshot();
                SnapshotFile second = getSecondSnapshot();

                // Focus goes to whichever combo is empty, checking the first combo before the
                // second.
                if (first == null || second == null) {
                    setMessage("Please select two snapshots.");
                    setFocusComponent(first == null ? firstCombo : secondCombo);
                    return false;
                }

                if (allowSameSnapshot && first == second) {
                    setMessage("Please select two different snapshots.");
                    setFocusComponent(secondCombo);
                    return false;
                }

                return true;
            }
        };
    }

    protected void initComponents() {
        super.initComponents();

        SnapshotCollection snapshots = getContext().getComparison().getSnapshots();
        // Both combos share one collection, so they list the same snapshots.
        firstCombo = new SnapshotComboBox(snapshots);
        secondCombo = new SnapshotComboBox(snapshots);
    }

    protected void layoutComponents(GridBagConstraints c) {
        c.anchor = GridBagConstraints.WEST;
        addText("Please select the two snapshots that should be compared:\n", c);
        addComboRow(c, firstCombo, "First snapshot:");
        addComboRow(c, secondCombo, "Second snapshot:");

        // The same-file hint is appended only when the comparison type does not require distinct
        // snapshots. Otherwise an empty string is added.
        boolean requireDistinct = ((TwoSnapshotComparisonType) getComparisonType()).requiresDistinct();
        addText("\nThe combo boxes reflect your selection in the main window. " +
            (requireDistinct ? "" : "It is possible to select the same snapshot file for the first and second snapshot."), c);
    }

    /**
     * Lays out one row with the label in column 0 at its natural size and the combo in column 1
     * taking the spare width. The constraints are then moved to the next row and span both columns
     * again, so a following addText call fills the full width.
     */
    private void addComboRow(GridBagConstraints c, SnapshotComboBox combo, String labelString) {
        c.gridwidth = 1;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;
        c.gridx = 0;
        add(new JLabel(labelString), c);

        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        c.gridx = 1;
        add(combo, c);

        c.gridy++;
        c.gridwidth = 2; // getColumns()
        c.gridx = 0;
    }

    /**
     * Two grid columns, one for labels and one for combos.
     */
    protected int getColumns() {
        return 2;
    }
}
