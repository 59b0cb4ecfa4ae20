/*
 * Edits an action whose value is a FlaggedSettings, with one check box per DataType, copying each
 * box's state to and from the value's enabled flags. Subclasses hook in through
 * addOptionComponent, which may place extra controls next to each box, and through
 * updateEnabledStates, which runs after loading and after any click on one of these boxes.
 */
package com.zendeno.frontend.settings.editor.panel;

import com.zendeno.frontend.settings.action.DataType;
import com.zendeno.frontend.settings.action.FlaggedSettings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;
import java.util.EnumMap;

/**
 * Generic configuration panel for an action with a list of check boxes.
 */
public class CheckBoxListPanel extends BaseActionPanel implements ActionListener
{
	/**
	 * An EnumMap, so it iterates in DataType declaration order, and that order sets both the row
	 * layout and the order of the commit writes.
	 */
	private EnumMap<DataType, JCheckBox> checkBoxes;

	public CheckBoxListPanel(ActionsMenu controller)
	{
		super(controller);
	}

	public void actionPerformed(ActionEvent e)
	{
		Object source = e.getSource();

		// Reacts only to clicks on this panel's own boxes.
		if (checkBoxes.containsValue(source))
			updateEnabledStates();
	}

	public void commit()
	{
		FlaggedSettings config = getConfig();

		for (Map.Entry<DataType, JCheckBox> entry : checkBoxes.entrySet())
			config.setEnabled(entry.getKey(), entry.getValue().isSelected());

		super.commit();
	}

	protected void updateRenderer()
	{
		super.updateRenderer();

		FlaggedSettings config = getConfig();

		for (Map.Entry<DataType, JCheckBox> entry : checkBoxes.entrySet())
			entry.getValue().setSelected(config.isEnabled(entry.getKey()));

		// Runs last so that dependent controls match the selection that was just loaded.
		updateEnabledStates();
	}

	private FlaggedSettings getConfig()
	{
		return (FlaggedSettings)getValue();
	}

	protected void createRenderer()
	{
		super.createRenderer();

		checkBoxes = new EnumMap<DataType, JCheckBox>(DataType.class);

		for (DataType type : DataType.values())
		{
			JCheckBox checkBox = new JCheckBox(type.toString());
			styleComponent(checkBox);

			checkBox.addActionListener(this);

			checkBoxes.put(type, checkBox);
		}
	}

	protected JComponent getCenterComponent()
	{
		JPanel panel2 = new JPanel(new MigLayout("insets 0, wrap, gapy 0", "[][]", ""));

		styleComponent(panel2);

		for (Map.Entry<DataType, JCheckBox> entry : checkBoxes.entrySet())
		{
			// "newline" starts each box on a new row and leaves the second column for anything
			// addOptionComponent adds.
			panel2.add(entry.getValue(), "newline");

			addOptionComponent(panel2, entry.getKey());
		}

		return panel2;
	}

	protected void addOptionComponent(JPanel panel2, DataType type)
	{
	}

	protected void updateEnabledStates()
	{
	}

	protected boolean isOptionEnabled(DataType type)
	{
		return checkBoxes.get(type).isSelected();
	}
}
