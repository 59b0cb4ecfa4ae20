package com.welneria.framework.gui;

import com.welneria.framework.gui.undo.BasePanel;
import com.install4j.runtime.alert.AlertOptionPane;

import java.awt.Component;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class TextInputPane extends AlertOptionPane
{
	/**
	 * Shows a user prompt with a text field.
	 *
	 * @param owner       the owner component.
	 * @param message     the message contents.
	 * @param title       the dialog title
	 * @param hintText    the text to display in the text field
	 * @param validator   a TextValidator which validates the user input
	 *
	 * @return user entered input if the user clicked OK and the validator validated the input
	 * 			text, or null if the user cancelled
	 */
	public static String showTextInput(Component owner, String message, String title,
									   String hintText, TextValidator validator)
	{
		String text;

		// Asks again until the validator accepts the text; cancelling returns null at any time,
		// and with no validator the first answer is returned.
		while (true)
		{
			text = promptText(owner, message, title, hintText);
			if (text == null)
			{
				return null;
			}

			if (validator != null)
			{
				if (!validator.isValid(text))
				{
					continue;
				}
			}
			break;
		}

		return text;
	}

	private static String promptText(Component owner, String message, String title,
									 String hintText)
	{
		JTextField textField = new BasePanel(hintText);
		textField.addAncestorListener(new AncestorFocusListener());

		JPanel mainPanel = new JPanel(new MigLayout("insets 10 0 5 0",
				"[grow]",
				"[]"));
		mainPanel.add(textField, "growx");

		DialogOption dialogResult = (DialogOption)selectOption(owner,
				new Object[] { message, mainPanel }, title,
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE,
				CommonIcons.editLargeIcon,
				DialogOption.OK, DialogOption.CANCEL,
				false);

		if (dialogResult.isAccepted())
		{
			// Returned trimmed, so the validator never sees leading or trailing spaces.
			return textField.getText().trim();
		}

		return null;
	}

	public interface TextValidator
	{
		boolean isValid(String text);
	}
}
