/*
 * Step where the user picks the first and the second snapshot from two combo boxes over the host's
 * snapshot list. refresh preselects them from the main window's selection, or from the whole list
 * when headless; the validator requires both and, when distinctRequired is set, two different
 * objects. SnapshotComparison reads the chosen snapshots back through getFirstSnapshot and
 * getSecondSnapshot.
 */
package com.zendeno.frontend.comparison2;

import com.welneria.framework.gui.PlainTextArea;
import com.welneria.framework.wizard.NamedStep;
import com.welneria.framework.wizard.WizardPanel;
import com.zendeno.frontend.comparison.Snapshot;
import com.zendeno.frontend.comparison.SnapshotList;

import java.util.LinkedList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class SnapshotSelectionStep extends ComparisonStep
{
	private static final String STEP_ID = SnapshotSelectionStep.class.getName();

	private SnapshotComboBox firstSnapshotBox;
	private SnapshotComboBox secondSnapshotBox;
	private boolean distinctRequired;
	
	public SnapshotSelectionStep(SnapshotComparison comparison, boolean distinctRequired)
	{
		super(comparison, STEP_ID);
		this.distinctRequired = distinctRequired;
		setupStep();
	}
	
	@Override
	public String getStepTitle()
	{
		return "Select snapshots";
	}
	
	@Override
	protected String getSubtitle()
	{
		return "Select two snapshots for the comparison";
	}
	
	public Snapshot getFirstSnapshot()
	{
		return (Snapshot)firstSnapshotBox.getSelectedItem();
	}
	
	public Snapshot getSecondSnapshot()
	{
		return (Snapshot)secondSnapshotBox.getSelectedItem();
	}
	
	/**
	 * Sets both boxes directly, without going through the main window's selection.
	 */
	public void setSnapshots(Snapshot firstSnapshot, Snapshot secondSnapshot)
	{
		firstSnapshotBox.refresh(firstSnapshot);
		secondSnapshotBox.refresh(secondSnapshot);
	}

	@Override
	public void refresh()
	{
		super.refresh();
		Snapshot firstSnapshot = null;
		Snapshot secondSnapshot = null;
		SnapshotList snapshotList = getContext().getSnapshotModel().getSnapshotList();
		if (isHeadless())
		{
			// Headless mode uses the first two snapshots of the whole list, and with just one,
			// that one fills both boxes. The list must hold at least one snapshot here.
			List<Snapshot> snapshots = snapshotList.getSnapshots();
			firstSnapshot = (Snapshot)snapshots.get(0);
			if (snapshots.size() > 1)
			{
				secondSnapshot = (Snapshot)snapshots.get(1);
			}
			else
			{
				secondSnapshot = snapshots.get(0);
			}
		}
		else
		{
			LinkedList<Snapshot> snapshots = snapshotList.getSelectedSnapshots();
			// The first and last selected snapshots fill the boxes; one selected snapshot fills
			// both, and none leaves both empty.
			if (snapshots.size() != 0)
			{
				firstSnapshot = snapshots.getFirst();
				secondSnapshot = snapshots.getLast();
			}
		}
		firstSnapshotBox.refresh(firstSnapshot);
		secondSnapshotBox.refresh(secondSnapshot);
	}
	
	@Override
	protected NamedStep createValidator()
	{
		return new NamedStep(getName())
		{
			@Override
			public boolean canProceed(WizardPanel wizard)
			{
				Snapshot first = getFirstSnapshot();
				Snapshot second = getSecondSnapshot();
				if (first == null || second == null)
				{
					setErrorMessage("Please select two snapshots.");
					// Focus goes to the first empty box.
					setFocusComponent(first == null ? firstSnapshotBox : secondSnapshotBox);
					return false;
				}
				// Identity check: only the same list entry counts as the same snapshot.
				if (distinctRequired && (first == second))
				{
					setErrorMessage("Please select two different snapshots.");
					setFocusComponent(secondSnapshotBox);
					return false;
				}
				return true;
			}
		};
	}
	
	@Override
	protected void initComponents()
	{
		super.initComponents();
		// Both boxes share the host's snapshot list, so either one can show any snapshot.
		SnapshotList list = getContext().getSnapshotModel().getSnapshotList();
		firstSnapshotBox = new SnapshotComboBox(list);
		secondSnapshotBox = new SnapshotComboBox(list);
	}
	
	@Override
	public JPanel createContentPanel()
	{
		JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]", "[]para[][]2*para[]"));
		panel.add(new PlainTextArea("Please select the two snapshots that should be compared:"), "growx, spanx");
		panel.add(new JLabel("First snapshot:"));
		panel.add(firstSnapshotBox, "growx");
		panel.add(new JLabel("Second snapshot:"));
		panel.add(secondSnapshotBox, "growx");
		// The note about choosing the same file is added only when distinct snapshots are not
		// required; the cast holds because the constructor only accepts a SnapshotComparison.
		boolean allowSameFiles = !((SnapshotComparison)getComparison()).isDistinctRequired();
		PlainTextArea area = new PlainTextArea("The combo boxes reflect your selection in the main window. " + (allowSameFiles ? "It is possible to select the same snapshot file for the first and second snapshot." : ""));
		panel.add(area, "growx, spanx");
		return panel;
	}
}
