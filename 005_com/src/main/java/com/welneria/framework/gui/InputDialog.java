/*
 * Builds a one-field input dialog that is configured through chained setters, each returning the
 * concrete subclass through an unchecked self cast. showAndGetInput runs initialize2, shows and
 * disposes the dialog, then reads the field's text. The base dialog's hooks do the rest:
 * createButtons creates the input field, getScaledSavedBounds lays out icon, message, field and
 * details around it, and applySize consults the validator first. Because the layout reads
 * inputField, createButtons must have run before getScaledSavedBounds.
 */
package com.welneria.framework.gui;

import com.welneria.framework.gui.undo.BasePanel;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

abstract public class InputDialog<T extends InputDialog<T>> extends AbstractDialog {

	public static final String INPUT_NAME = "input";

	private static final int NO_ROWS = -1;
	/**
	 * Negative base sizes; their meaning depends on AbstractDialog.
	 */
	private static final int NO_COLUMNS_WIDTH = -400;

	private String message;
	private String details;
	private String title;
	private String initialText = "";
	private InputValidator validator;
	private boolean password;
	private String hint;
	private Icon icon;
	private JTextField inputField;

	public interface InputValidator {

		boolean isValidInputText(String text, InputDialog dialog);
	}

	protected InputDialog(Window owner) {
		super(owner);
		// This runs before any setter can be called, so an override sees only field defaults such
		// as the empty initialText.
		getCredentials();
	}

	/**
	 * Hook for subclasses, called from the constructor
	 */
	protected void getCredentials() {
		// Empty
	}

	public T setMessage(String message) {
		this.message = message;
		return self();
	}

	public T setDetails(String details) {
		this.details = details;
		return self();
	}

	public T setTitle2(String title) {
		this.title = title;
		return self();
	}

	public T setInitialText(String initialText) {
		this.initialText = initialText;
		return self();
	}

	public T setVisibilityListener(InputValidator validator) {
		this.validator = validator;
		return self();
	}

	public T setPassword(boolean password) {
		this.password = password;
		return self();
	}

	public T setHint(String hint) {
		this.hint = hint;
		return self();
	}

	public T setIcon(Icon icon) {
		this.icon = icon;
		return self();
	}

	@SuppressWarnings("unchecked")
	private T self() {
		return (T) this;
	}

	public String showAndGetInput() {
		initialize2();
		setVisible(true);
		dispose();
		// The text is returned only when isReady() is false; otherwise the result is null.
		if (!isReady()) {
			return getInputText();
		}
		return null;
	}

	@Override
	protected String getHelpKey() {
		return hint;
	}

	@Override
	protected String createTitle() {
		return title;
	}

	@Override
	protected int getBaseWidth() {
		return NO_COLUMNS_WIDTH;
	}

	@Override
	protected int getBaseHeight() {
		return NO_ROWS;
	}

	@Override
	protected void createButtons() {
		super.createButtons();
		// Password mode uses a JPasswordField; either way the field starts with initialText and
		// carries INPUT_NAME.
		if (password) {
			inputField = new JPasswordField(initialText);
		} else {
			inputField = new BasePanel(initialText);
		}
		inputField.setName(INPUT_NAME);
	}

	@Override
	protected JComponent getScaledSavedBounds() {
		// Two columns: the icon spans three rows in the first, and skip puts the message, field
		// and optional details into the second.
		JPanel panel = new JPanel(new MigLayout("insets 5", "[][grow]", "[][][]"));
		panel.add(new JLabel(getIcon2()), "spany 3, aligny top, gapright 10");
		panel.add(new JLabel(message), "growx");
		panel.add(createInputComponent(inputField), "newline, skip, growx");
		if (details != null) {
			// With password set, details appear as an error-coloured message label; otherwise they
			// appear as a plain label.
			if (password) {
				MessageLabel label = new MessageLabel(details);
				label.setForeground(ThemeColors.errorColor);
				panel.add(label, "newline, skip, growx");
			} else {
				panel.add(new JLabel(details), "newline, skip");
			}
		}
		return panel;
	}

	/**
	 * An explicit icon wins; otherwise the key icon is used for password mode and the name-edit
	 * icon in all other cases.
	 */
	private Icon getIcon2() {
		if (icon != null) {
			return icon;
		}
		if (password) {
			return CommonIcons.keyIcon;
		} else {
			return CommonIcons.nameEditIcon;
		}
	}

	protected JComponent createInputComponent(JTextField inputField2) {
		return inputField2;
	}

	@Override
	protected void addListeners() {
		super.addListeners();
		// Each time the window is activated, focus goes back to the input field.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowActivated(WindowEvent e) {
				inputField.requestFocus();
			}
		});
	}

	@Override
	protected void applySize() {
		// A rejecting validator keeps focus on the field and skips super.applySize; with no
		// validator, super.applySize always runs.
		if (validator != null && !validator.isValidInputText(getInputText(), this)) {
			inputField.requestFocus();
		} else {
			super.applySize();
		}
	}

	private String getInputText() {
		return inputField.getText();
	}
}
