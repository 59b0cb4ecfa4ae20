/*
 * Wizard page that chooses whether a multi-snapshot comparison uses only the snapshots selected in
 * the main window or all available ones. The default is set each time createTitleLabel runs.
 * SnapshotScopeValidator rejects "Selected snapshots" when fewer than two snapshots are selected.
 * MultiSnapshotComparison reads the choice through isSelectedOnly.
 */
package com.zendeno.frontend.comparison2;

import com.welneria.framework.gui.WrappingTextLabel;
import com.welneria.framework.wizard.SimpleAction;
import com.zendeno.frontend.comparison.SnapshotListPanel;

import java.util.LinkedList;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class SnapshotScopePage extends ComparisonPage {

	private static final String PAGE_NAME = SnapshotScopePage.class.getName();
	/**
	 * Package-private so SnapshotScopeValidator can read it.
	 */
	JRadioButton selectedOnlyOption;
	private JRadioButton allSnapshotsOption;
	private ButtonGroup optionGroup;

	public SnapshotScopePage(MultiSnapshotComparison comparison) {
		super(comparison, PAGE_NAME);
		// The radio buttons are built here in the constructor, so isSelectedOnly works right after
		// construction.
		initialize();
	}

	public boolean isSelectedOnly() {
		return selectedOnlyOption.isSelected();
	}

	@Override
	protected void initialize() {
		super.initialize();

		selectedOnlyOption = new JRadioButton("Selected snapshots");
		allSnapshotsOption = new JRadioButton("All available snapshots", true);
		optionGroup = new ButtonGroup();
		optionGroup.add(selectedOnlyOption);
		optionGroup.add(allSnapshotsOption);
	}

	@Override
	public void createTitleLabel() {
		super.createTitleLabel();

		// Selected-only becomes the default only when more than one snapshot is selected; with
		// zero or one, all snapshots are chosen.
		if (countSnapshots() > 1) {
			selectedOnlyOption.setSelected(true);
		}
		else {
			allSnapshotsOption.setSelected(true);
		}
	}

	@Override
	protected SimpleAction getValidator() {
		return new SnapshotScopeValidator(this, getName());
	}

	/**
	 * Reads the main window's current selection on each call, so the count follows later changes
	 * there.
	 */
	final int countSnapshots() {
		SnapshotListPanel session = getFrontend().getSummaryView().getSnapshotList();
		LinkedList snapshots = session.getSelectedItemList();
		return snapshots.size();
	}

	@Override
	public String getDescription() {
		return "Select snapshots";
	}

	@Override
	protected String getHeading() {
		return "Select which snapshots should be compared";
	}

	@Override
	public JPanel createContent() {
		// Two radio rows, a double paragraph gap, then the explanatory text.
		JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[][]2*para[]"));

		panel.add(selectedOnlyOption);
		panel.add(allSnapshotsOption);

		String text = "The default selection reflects whether you have selected any " +
				"snapshots in the main window.";
		panel.add(new WrappingTextLabel(text), "growx");

		return panel;
	}

}
