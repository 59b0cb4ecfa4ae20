/*
 * Extends the check box list for a value that is a StartRecordingCommand, adding a "Reset data"
 * box beside each DataType that supports reset. A reset box is enabled only while its data type's
 * box is ticked, and the reset flags are written to the command before the inherited enabled
 * flags.
 */
package com.zendeno.frontend.settings.editor.panel;

import com.zendeno.frontend.settings.action.DataType;
import com.zendeno.frontend.settings.action.StartRecordingCommand;

import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import java.util.EnumMap;

public class ResetOptionsPanel extends CheckBoxListPanel
{
	/**
	 * Holds only the types whose supportsReset is true; other types have no entry and no reset
	 * box.
	 */
	private EnumMap<DataType, JCheckBox> checkBoxes2;

	public ResetOptionsPanel(ActionsMenu controller)
	{
		super(controller);
	}

	public void commit()
	{
		StartRecordingCommand commands = getConfig2();

		for (Map.Entry<DataType, JCheckBox> entry : checkBoxes2.entrySet())
			commands.setDataEnabled(entry.getKey(), entry.getValue().isSelected());

		super.commit();
	}

	protected void updateRenderer()
	{
		super.updateRenderer();

		StartRecordingCommand config = getConfig2();

		for (Map.Entry<DataType, JCheckBox> entry : checkBoxes2.entrySet())
			entry.getValue().setSelected(config.isDataEnabled(entry.getKey()));
	}

	private StartRecordingCommand getConfig2()
	{
		// The superclass casts the same value to FlaggedSettings, so the value must be of both
		// types.
		return (StartRecordingCommand)getValue();
	}

	protected void createRenderer()
	{
		super.createRenderer();

		// Must be filled before updateRenderer or getCenterComponent runs, because both reach it
		// through the overridden hooks.
		checkBoxes2 = new EnumMap<DataType, JCheckBox>(DataType.class);

		for (DataType type : DataType.values())
		{
			if (!type.supportsReset())
				continue;

			JCheckBox checkBox = new JCheckBox("Reset data");
			styleComponent(checkBox);

			checkBoxes2.put(type, checkBox);
		}
	}

	protected void addOptionComponent(JPanel panel2, DataType type)
	{
		if (type.supportsReset())
			panel2.add(checkBoxes2.get(type));
	}

	protected void updateEnabledStates()
	{
		super.updateEnabledStates();

		// Follows the ticked state of each data type's own box.
		for (Map.Entry<DataType, JCheckBox> entry : checkBoxes2.entrySet())
			entry.getValue().setEnabled(isOptionEnabled(entry.getKey()));
	}
}
