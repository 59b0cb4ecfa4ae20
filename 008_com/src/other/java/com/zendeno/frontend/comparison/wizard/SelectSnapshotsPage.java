/*
 * Wizard page that asks whether to compare only the snapshots selected in the main window or all
 * available ones. On refresh it defaults to "selected" when more than one snapshot is selected.
 * Its validator rejects "selected" with fewer than two, and as an AnalyzingPage it starts the
 * analysis when passed.
 */
package com.zendeno.frontend.comparison.wizard;

import com.sylanex.gui.widgets.HintLabel;
import com.sylanex.gui.wizard.Validator;
import com.sylanex.gui.wizard.WizardDialog;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class SelectSnapshotsPage extends AnalyzingPage {

    /**
     * The class name serves as the page name, so this page is unique within a wizard.
     */
    private static final String PAGE_ID = SelectSnapshotsPage.class.getName();

    private JRadioButton selectedButton;
    private JRadioButton allButton;
    private ButtonGroup buttonGroup;

    public SelectSnapshotsPage(MultiSnapshotComparison c) {
        super(c, PAGE_ID);
        initialize();
    }

    public boolean isSelectedOnly() {
        return selectedButton.isSelected();
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        selectedButton = new JRadioButton("Selected snapshots");
        // Starts with "all" chosen, and refresh then overrides this from the current snapshot
        // count.
        allButton = new JRadioButton("All available snapshots", true);
        buttonGroup = new ButtonGroup();
        buttonGroup.add(selectedButton);
        buttonGroup.add(allButton);
    }

    @Override
    public void refresh() {
        super.refresh();

        // Example: with 3 snapshots selected, refresh picks "selected"; with 1 or 0 it picks
        // "all".
        if (countSnapshots() > 1) {
            selectedButton.setSelected(true);
        } else {
            allButton.setSelected(true);
        }
    }

    @Override
    protected Validator createValidator() {
        return new Validator(getName()) {
            @Override
            public boolean perform(WizardDialog o) {
                // Only the "selected" option needs at least two snapshots; "all" always passes.
                if (selectedButton.isSelected() && countSnapshots() < 2) {
                    showError("Please select at least 2 snapshots in the main window for this option.");
                    return false;
                }

                return true;
            }
        };
    }

    private int countSnapshots() {
        // The count comes from the main window's comparison view model at the moment of the call,
        // so it tracks the current selection.
        return getMainWindow().getComparisonView().getModel().getSnapshots().size();
    }

    @Override
    public String getLabel() {
        return "Select snapshots";
    }

    @Override
    protected String getDescription() {
        return "Select which snapshots should be compared";
    }

    @Override
    public JPanel createPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[][]2*para[]"));

        panel.add(selectedButton);
        panel.add(allButton);

        panel.add(new HintLabel("The default selection reflects whether you have selected any snapshots in the main window."), "growx");

        return panel;
    }

}
