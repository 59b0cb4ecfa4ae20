/*
 * Wizard page for choosing whether to compare the snapshots selected in the main window or all
 * available snapshots. Entering the page sets the default from the current table selection. Its
 * deferred validation check rejects the selected-only option unless at least two snapshots are
 * selected.
 */
package com.zendeno.frontend.comparison2;

import java.awt.GridBagConstraints;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

public class SnapshotScopePage extends AnalysisStep
{
    /**
     * The fully qualified class name serves as both the page name and the phase name.
     */
    private static final String PAGE_ID = SnapshotScopePage.class.getName();

    private JRadioButton selectedSnapshotsButton;
    private JRadioButton allSnapshotsButton;

    private ButtonGroup scopeGroup;

    public SnapshotScopePage(SnapshotComparisonType comparisonType)
    {
        super(comparisonType, PAGE_ID);
        buildComponents();
    }

    public boolean isSelectedOnly()
    {
        return selectedSnapshotsButton.isSelected();
    }

    protected void initComponents()
    {
        super.initComponents();
        selectedSnapshotsButton = new JRadioButton("Selected snapshots");
        allSnapshotsButton = new JRadioButton("All available snapshots", true);
        scopeGroup = new ButtonGroup();
        scopeGroup.add(selectedSnapshotsButton);
        scopeGroup.add(allSnapshotsButton);
    }

    public void onEnter()
    {
        super.onEnter();
        // For example, with 3 snapshots selected the page defaults to the selected ones; with 0 or
        // 1 it defaults to all.
        if (countSelectedSnapshots() > 1)
        {
            selectedSnapshotsButton.setSelected(true);
        }
        else
        {
            allSnapshotsButton.setSelected(true);
        }
    }

    protected ValidationCheck createCheck()
    {
        return new ValidationCheck(getName()) {
            public boolean validate(ComparisonWizard wizard)
            {
                if (selectedSnapshotsButton.isSelected())
                {
                    // For example, choosing selected-only with 1 snapshot selected fails with the
                    // message below, while the all-snapshots option always passes.
                    if (countSelectedSnapshots() < 2)
                    {
                        setMessage("Please select at least 2 snapshots in the main window for this option.");
                        return false;
                    }
                }
                return true;
            }
        };
    }

    private int countSelectedSnapshots()
    {
        // The selection is counted fresh each time, so changes made in the main window while the
        // wizard is open are taken into account.
        return getContext().getCenterPanel().getSnapshotTable().getSelectedSnapshots().size();
    }

    public String getPageName()
    {
        return "Select snapshots";
    }

    protected String getHelpText()
    {
        return "Select which snapshots should be compared";
    }

    protected void layoutButtons(GridBagConstraints gc)
    {
        add(selectedSnapshotsButton, gc);
        // Each control goes on its own grid row.
        gc.gridy++;
        add(allSnapshotsButton, gc);
        gc.gridy++;
        addText("\nThe default selection reflects whether you have selected any snapshots in the main window.", gc);
    }
}
