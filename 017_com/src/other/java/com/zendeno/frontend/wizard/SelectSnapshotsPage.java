/*
 * Wizard page that chooses between comparing the snapshots selected in the main window and
 * comparing all available snapshots. Each time the page is shown, it picks its default option from
 * how many snapshots are selected. Its validator rejects the selected-only option when fewer than
 * two are selected. As an AnalyzingPage, passing validation can also queue the analysis.
 */
package com.zendeno.frontend.wizard;

import java.awt.GridBagConstraints;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

public class SelectSnapshotsPage extends AnalyzingPage {
	private static final String PAGE_ID = SelectSnapshotsPage.class.getName();
	private JRadioButton selectedRadio;
	private JRadioButton allRadio;
	private ButtonGroup radioGroup;

	public SelectSnapshotsPage(MultiSnapshotComparisonType def) {
		super(def, PAGE_ID);
		// setUp runs after the superclass constructor has stored the definition.
		setUp();
	}

	public boolean isSelectedOnly() {
		return selectedRadio.isSelected();
	}

	@Override
	protected void initComponents() {
		super.initComponents();

		selectedRadio = new JRadioButton("Selected snapshots");
		allRadio      = new JRadioButton("All available snapshots", true);
		radioGroup    = new ButtonGroup();
		radioGroup.add(selectedRadio);
		radioGroup.add(allRadio);
	}

	@Override
	public void onShow() {
		super.onShow();
		// More than one selected snapshot picks the selected-only option, for example 2 selected
		// gives "Selected snapshots", while 0 or 1 gives "All available snapshots".
		if (countSelectedSnapshots() > 1)
			selectedRadio.setSelected(true);
		else
			allRadio.setSelected(true);
	}

	@Override
	protected ComparisonValidator createValidator() {
		return new ComparisonValidator(getName()) {
			@Override
			public boolean execute(ComparisonWizard cw) {
				// Counts the main window's selection when the validator runs, which is after the
				// queued steps when ComparisonPage has queued it. For example, one selected
				// snapshot with this option fails.
				if (SelectSnapshotsPage.this.selectedRadio.isSelected() && SelectSnapshotsPage.this.countSelectedSnapshots() < 2) {
					setErrorMessage(
						"Please select at least 2 snapshots in the main " +
						"window for this option."
					);
					return false;
				}
				return true;
			}
		};
	}

	private int countSelectedSnapshots() {
		return getMainWindow().getSnapshotPanel().getSelectionModel().getSelectedSnapshots().size();
	}

	@Override
	public String getPageTitle() {
		return "Select snapshots";
	}

	@Override
	protected String getHeading() {
		return "Select which snapshots should be compared";
	}

	@Override
	protected void layoutContents(GridBagConstraints gbc) {
		add(selectedRadio, gbc);
		// Moves down one grid row so each radio button and the note sit on separate rows.
		++gbc.gridy;
		add(allRadio, gbc);
		++gbc.gridy;
		addText(
			"\nThe default selection reflects whether you have selected any " +
			"snapshots in the main window.",
			gbc
		);
	}
}
