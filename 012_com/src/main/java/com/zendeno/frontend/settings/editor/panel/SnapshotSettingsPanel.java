/*
 * Edits a HeapDumpCommand through a referenced-objects check box, a snapshot file field and a
 * unique-number check box. When the wizard's trigger is an OutOfMemoryTrigger, the controls are
 * disabled and show fixed values, and commit leaves the command unchanged.
 */
package com.zendeno.frontend.settings.editor.panel;

import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.frontend.settings.action.HeapDumpCommand;
import com.zendeno.frontend.triggers2.OutOfMemoryTrigger;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Configuration panel for the heap dump action.
 */
public class SnapshotSettingsPanel extends BaseActionPanel
{
	private JCheckBox referencedOnlyBox;
	private JTextField snapshotFileField;
	private JCheckBox uniqueNumberBox;

	public SnapshotSettingsPanel(ActionsMenu controller)
	{
		super(controller);
	}

	public void commit()
	{
		if (getTriggerContext() instanceof OutOfMemoryTrigger)
		{
			// Returning here also skips the inherited commit, so nothing from the disabled
			// controls, including the placeholder text, reaches the command.
			return;
		}
		else
		{
			HeapDumpCommand config = getConfig();

			config.setFullGc(referencedOnlyBox.isSelected());
			// Trimmed, so surrounding whitespace is not stored as part of the path.
			config.setDumpFile(snapshotFileField.getText().trim());
			config.setIncludeNumber(uniqueNumberBox.isSelected());
		}

		super.commit();
	}

	protected void updateRenderer()
	{
		super.updateRenderer();

		HeapDumpCommand config = getConfig();

		// Decided on every load from the current trigger.
		boolean enabled = !(getTriggerContext() instanceof OutOfMemoryTrigger);

		referencedOnlyBox.setEnabled(enabled);
		snapshotFileField.setEnabled(enabled);
		uniqueNumberBox.setEnabled(enabled);

		if (enabled)
		{
			referencedOnlyBox.setSelected(config.isFullGc());
			snapshotFileField.setText(config.getDumpFile());
			uniqueNumberBox.setSelected(config.isIncludeNumber());
		}
		else
		{
			// These placeholder values are for display only; for this trigger type commit never
			// reads them back.
			referencedOnlyBox.setSelected(false);
			snapshotFileField.setText("[automatic, cannot be configured for this trigger type]");
			uniqueNumberBox.setSelected(true);
		}
	}

	private HeapDumpCommand getConfig()
	{
		return (HeapDumpCommand)getValue();
	}

	protected void createRenderer()
	{
		super.createRenderer();

		referencedOnlyBox = new JCheckBox("Only record referenced objects");
		styleComponent(referencedOnlyBox);

		snapshotFileField = new JTextField();
		styleTextField(snapshotFileField);

		uniqueNumberBox = new JCheckBox("Add a unique number to the snapshot name");
		styleComponent(uniqueNumberBox);
	}

	protected JComponent getCenterComponent()
	{
		// The "unrel" gap separates the note in the last row from the three editing rows above it.
		JPanel result = new JPanel(new MigLayout("insets 0", "[][fill, grow]", "[][][]unrel[]"));

		styleComponent(result);

		// "span" lets the check box stretch across both columns.
		result.add(referencedOnlyBox, "span, wrap");

		result.add(styleComponent(new JLabel("Snapshot file:")));
		result.add(snapshotFileField, "wrap");

		result.add(uniqueNumberBox, "skip, wrap");

		result.add(styleComponent(StyledLabelBuilder.createStyledLabel("{Note\\::bold} This action requires Java 6+")), "span, wrap");

		return result;
	}
}
