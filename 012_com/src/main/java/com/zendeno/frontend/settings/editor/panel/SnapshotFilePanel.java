/*
 * Edits a SaveSnapshotSettings action through a text field for the snapshot file and a check box
 * for adding a unique number to the name, loading both from the settings and writing them back on
 * commit.
 */
package com.zendeno.frontend.settings.editor.panel;

import com.zendeno.frontend.settings.action.SaveSnapshotSettings;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class SnapshotFilePanel extends BaseActionPanel
{
	private JTextField fileField;
	private JCheckBox uniqueNumberBox;

	public SnapshotFilePanel(ActionsMenu controller)
	{
		super(controller);
	}

	public void setVersion(String propertyName)
	{
		super.setVersion(propertyName);

		// When the property name is "file", focus moves to the file field.
		if (propertyName.equals("file"))
			fileField.requestFocus();
	}

	public void commit()
	{
		SaveSnapshotSettings commands = getConfig();

		// Whitespace around the path is trimmed before it is stored.
		commands.setSnapshotFile(fileField.getText().trim());
		commands.setNumbered(uniqueNumberBox.isSelected());

		super.commit();
	}

	protected void updateRenderer()
	{
		super.updateRenderer();

		SaveSnapshotSettings commands = getConfig();

		fileField.setText(commands.getSnapshotFile());
		uniqueNumberBox.setSelected(commands.isNumbered());
	}

	private SaveSnapshotSettings getConfig()
	{
		return (SaveSnapshotSettings)getValue();
	}

	protected void createRenderer()
	{
		super.createRenderer();

		fileField = new JTextField();
		styleTextField(fileField);

		uniqueNumberBox = new JCheckBox("Add a unique number to the snapshot name");
		styleComponent(uniqueNumberBox);
	}

	protected JComponent getCenterComponent()
	{
		// The second column grows and fills, so the field takes the width left over after the
		// label.
		JPanel result = new JPanel(new MigLayout("insets 0, wrap", "[][fill, grow]", "[]"));
		styleComponent(result);

		result.add(styleComponent(new JLabel("Snapshot file:")));
		result.add(fileField, "wrap");

		// "skip" leaves the label column empty, so the check box lines up under the file field.
		result.add(uniqueNumberBox, "skip");

		return result;
	}
}
