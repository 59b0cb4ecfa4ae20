/*
 * Wizard page with two combo boxes for the first and second snapshot of a TwoSnapshotComparison.
 * createTitleLabel preselects both from the main window, and TwoSnapshotsValidator checks them.
 * firstCombo, secondCombo and allowSameSnapshot are package-private so that validator can read
 * them.
 */
package com.zendeno.frontend.comparison2;

import com.welneria.framework.gui.WrappingTextLabel;
import com.welneria.framework.wizard.SimpleAction;
import com.zendeno.frontend.comparison.SnapshotFile;
import com.zendeno.frontend.comparison.SnapshotListPanel;

import java.util.LinkedList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class TwoSnapshotsPage extends ComparisonPage {

	private static final String PAGE_NAME = TwoSnapshotsPage.class.getName();
	SnapshotComboBox firstCombo;
	SnapshotComboBox secondCombo;
	/**
	 * Receives requiresDistinct() from TwoSnapshotComparison; when true, the validator rejects the
	 * same snapshot in both combos.
	 */
	boolean allowSameSnapshot;

	public TwoSnapshotsPage(TwoSnapshotComparison comparison, boolean allowSameSnapshot) {
		super(comparison, PAGE_NAME);
		this.allowSameSnapshot = allowSameSnapshot;
		initialize();
	}

	@Override
	public String getDescription() {
		return "Select snapshots";
	}

	@Override
	protected String getHeading() {
		return "Select two snapshots for the comparison";
	}

	public SnapshotFile getFirstSnapshot() {
		return (SnapshotFile) firstCombo.getSelectedItem();
	}

	public SnapshotFile getSecondSnapshot() {
		return (SnapshotFile) secondCombo.getSelectedItem();
	}

	public void setSnapshots(SnapshotFile snapshot1, SnapshotFile snapshot2) {
		firstCombo.refresh(snapshot1);
		secondCombo.refresh(snapshot2);
	}

	@Override
	public void createTitleLabel() {
		super.createTitleLabel();
		SnapshotListPanel session = getFrontend().getSummaryView().getSnapshotList();
		SnapshotFile firstSnapshot = null;
		SnapshotFile secondSnapshot = null;
		// Restricted mode takes the first two listed snapshots, or the only one twice. An empty
		// list makes items.get(0) throw IndexOutOfBoundsException.
		if (isRestricted()) {
			List items = session.getItems();
			firstSnapshot = (SnapshotFile) items.get(0);
			if (items.size() > 1) {
				secondSnapshot = (SnapshotFile) items.get(1);
			}
			else {
				secondSnapshot = (SnapshotFile) items.get(0);
			}
		}
		else {
			// Otherwise the first and last selected snapshots are used. One selection fills both
			// combos, and none leaves both null, so refresh keeps the earlier choices.
			LinkedList snapshots = session.getSelectedItemList();
			if (snapshots.size() != 0) {
				firstSnapshot = (SnapshotFile) snapshots.getFirst();
				secondSnapshot = (SnapshotFile) snapshots.getLast();
			}
		}
		firstCombo.refresh(firstSnapshot);
		secondCombo.refresh(secondSnapshot);
	}

	@Override
	protected SimpleAction getValidator() {
		return new TwoSnapshotsValidator(this, getName());
	}

	@Override
	protected void initialize() {
		super.initialize();

		// Both combos are filled from the same session list, so they share the same SnapshotFile
		// objects.
		SnapshotListPanel session = getFrontend().getSummaryView().getSnapshotList();

		firstCombo = new SnapshotComboBox(session);
		secondCombo = new SnapshotComboBox(session);
	}

	@Override
	public JPanel createContent() {
		JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]", "[]para[][]2*para[]"));
		panel.add(new WrappingTextLabel("Please select the two snapshots that should be compared:"), "growx, spanx");

		panel.add(new JLabel("First snapshot:"));
		panel.add(firstCombo, "growx");

		panel.add(new JLabel("Second snapshot:"));
		panel.add(secondCombo, "growx");

		// The hint about choosing the same file twice appears only when the comparison does not
		// require distinct snapshots.
		boolean alternative = !((TwoSnapshotComparison) getComparison()).requiresDistinct();
		panel.add(new WrappingTextLabel("The combo boxes reflect your selection in the main window. " +
				(alternative ? "It is possible to select the same snapshot file for the first and second snapshot." : "")),
				"growx, spanx");
		return panel;
	}

}
