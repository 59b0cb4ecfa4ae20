/*
 * Edits a PrintMessageCommand through one text field labelled "Message:", loading the stored
 * message into it and writing the trimmed text back on commit.
 */
package com.zendeno.frontend.settings.editor.panel;

import com.zendeno.frontend.settings.action.PrintMessageCommand;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class MessagePanel extends BaseActionPanel
{
	private JTextField messageField;

	public MessagePanel(ActionsMenu controller)
	{
		super(controller);
	}

	public void setVersion(String propertyName)
	{
		super.setVersion(propertyName);

		// When the property name is "message", focus moves to the field.
		if (propertyName.equals("message"))
			messageField.requestFocus();
	}

	public void commit()
	{
		// Trimmed, so leading and trailing spaces are not stored.
		getConfig().setMessage(messageField.getText().trim());

		super.commit();
	}

	protected void updateRenderer()
	{
		super.updateRenderer();

		PrintMessageCommand config = getConfig();

		messageField.setText(config.getMessage());
	}

	private PrintMessageCommand getConfig()
	{
		return (PrintMessageCommand)getValue();
	}

	protected void createRenderer()
	{
		super.createRenderer();

		messageField = new JTextField();
		styleTextField(messageField);
	}

	protected JComponent getCenterComponent()
	{
		// Two columns: the label takes its preferred width and the field grows to fill the rest.
		JPanel result = new JPanel(new MigLayout("insets 0, wrap", "[][fill, grow]", "[]"));

		styleComponent(result);

		result.add(styleComponent(new JLabel("Message:")));
		result.add(messageField);

		return result;
	}
}
