/*
 * Step that asks whether to compare only the snapshots selected in the main window or all
 * available ones. Its default and its validation both depend on how many snapshots are selected in
 * the host's snapshot list.
 */
package com.zendeno.frontend.comparison2;

import com.welneria.framework.gui.PlainTextArea;
import com.welneria.framework.wizard.NamedStep;
import com.welneria.framework.wizard.WizardPanel;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class SnapshotScopeStep extends ComparisonStep
{
	private static final String STEP_ID = SnapshotScopeStep.class.getName();

	private JRadioButton selectedOption;
	private JRadioButton allOption;
	private ButtonGroup optionGroup;

	public SnapshotScopeStep(ComparisonRunner runner)
	{
		super(runner, STEP_ID);
		setupStep();
	}
	
	public boolean isSelectedOptionChosen()
	{
		// The buttons exist only after initComponents, so this is read once the step is set up.
		return selectedOption.isSelected();
	}
	
	@Override
	protected void initComponents()
	{
		super.initComponents();
		selectedOption = new JRadioButton("Selected snapshots");
		// All starts selected until refresh sets the default.
		allOption = new JRadioButton("All available snapshots", true);
		optionGroup = new ButtonGroup();
		optionGroup.add(selectedOption);
		optionGroup.add(allOption);
	}
	
	@Override
	public void refresh()
	{
		super.refresh();
		// Example: three selected snapshots preselect the selected option; one or none preselect
		// all.
		if (countAvailableSnapshots() > 1)
		{
			selectedOption.setSelected(true);
		}
		else
		{
			allOption.setSelected(true);
		}
	}
	
	@Override
	protected NamedStep createValidator()
	{
		return new NamedStep(getName())
		{
			@Override
			public boolean canProceed(WizardPanel wizard)
			{
				// The selected option needs at least two selected snapshots; the all option always
				// passes.
				if (selectedOption.isSelected() && countAvailableSnapshots() < 2)
				{
					setErrorMessage("Please select at least 2 snapshots in the main window for this option.");
					return false;
				}
				return true;
			}
		};
	}
	
	private int countAvailableSnapshots()
	{
		// Counts the main window's selected snapshots, not every snapshot in the list.
		return getContext().getSnapshotModel().getSnapshotList().getSelectedSnapshots().size();
	}
	@Override
	public String getStepTitle()
	{
		return "Select snapshots";
	}
	
	@Override
	protected String getSubtitle()
	{
		return "Select which snapshots should be compared";
	}

	@Override
	public JPanel createContentPanel()
	{
		JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[][]2*para[]"));
		panel.add(selectedOption);
		panel.add(allOption);
		PlainTextArea area = new PlainTextArea("The default selection reflects whether you have selected any snapshots in the main window.");
		panel.add(area, "growx");
		return panel;
	}
}
