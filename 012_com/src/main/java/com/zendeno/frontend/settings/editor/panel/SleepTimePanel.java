/*
 * Edits a SleepCommand through a spinner for the amount and a combo box for the DurationUnit. When
 * the trigger is an OutOfMemoryTrigger, commit returns before writing anything, and the inherited
 * commit is skipped as well.
 */
package com.zendeno.frontend.settings.editor.panel;

import com.common.gui.components.ValueComboBox;
import com.zendeno.frontend.triggers.DurationUnit;
import com.zendeno.frontend.settings.action.SleepCommand;
import com.zendeno.frontend.triggers2.OutOfMemoryTrigger;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

/**
 * Configuration panel for the sleep action.
 */
public class SleepTimePanel extends BaseActionPanel
{
	private JSpinner sleepSpinner;
	private ValueComboBox<DurationUnit> unitCombo;

	public SleepTimePanel(ActionsMenu controller)
	{
		super(controller);
	}

	public void commit()
	{
		if (getTriggerContext() instanceof OutOfMemoryTrigger)
			return;

		SleepCommand config = getConfig();

		// The model is built from int arguments, so its value is an Integer and this cast holds.
		config.setTime((Integer)sleepSpinner.getValue());
		config.setTimeUnit(unitCombo.getSelectedValue());

		super.commit();
	}

	protected void updateRenderer()
	{
		super.updateRenderer();

		SleepCommand config = getConfig();

		sleepSpinner.setValue(config.getTime());
		unitCombo.setSelectedValue(config.getTimeUnit());
	}

	private SleepCommand getConfig()
	{
		return (SleepCommand)getValue();
	}

	protected void createRenderer()
	{
		super.createRenderer();

		// Starts at 0 and accepts any whole number from 0 to Integer.MAX_VALUE in steps of 1.
		sleepSpinner = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
		styleComponent(sleepSpinner);

		unitCombo = new ValueComboBox<DurationUnit>(DurationUnit.values());
		styleComponent(unitCombo);
	}

	protected JComponent getCenterComponent()
	{
		JPanel result = new JPanel(new MigLayout("insets 0", "[][][]", "[]"));

		styleComponent(result);

		result.add(styleComponent(new JLabel("Sleep time:")));

		// Fixes the spinner's width at 70% of its preferred width; the shared "spinners" size
		// group gives the spinner and the combo the same height.
		result.add(sleepSpinner, "width pref*0.7!, sgy spinners");
		result.add(unitCombo, "sgy spinners");

		return result;
	}
}
