package com.welneria.framework.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Builds and shows a modal dialog that asks for one line of text. Header, label, footer and
 * warning are optional; a validator can keep the dialog open until the input is accepted. Each
 * option can be set as setX, x or withX.
 */
public class InputDialogBuilder {

	/** Checks the entered value; returning false keeps the dialog open. */
	@FunctionalInterface
	public interface Validator {
		boolean isValid(String value, Component parent);
	}

	private final Component parent;
	private String title;
	private String header;
	private String label;
	private String footer;
	private String warning;
	private String initialValue;
	private boolean password;
	private int width = -1;
	private Validator validator;

	public InputDialogBuilder(Component parent) {
		this.parent = parent;
	}

	public InputDialogBuilder setTitle(String title) {
		this.title = title;
		return this;
	}

	public InputDialogBuilder title(String title) {
		return setTitle(title);
	}

	public InputDialogBuilder withTitle(String title) {
		return setTitle(title);
	}

	public InputDialogBuilder setMessage(String message) {
		this.header = message;
		return this;
	}

	public InputDialogBuilder header(String header) {
		return setMessage(header);
	}

	public InputDialogBuilder withHeader(String header) {
		return setMessage(header);
	}

	public InputDialogBuilder setLabel(String label) {
		this.label = label;
		return this;
	}

	public InputDialogBuilder footer(String footer) {
		this.footer = footer;
		return this;
	}

	public InputDialogBuilder withFooter(String footer) {
		return footer(footer);
	}

	public InputDialogBuilder setWarning(String warning) {
		this.warning = warning;
		return this;
	}

	public InputDialogBuilder setInitialValue(String value) {
		this.initialValue = value;
		return this;
	}

	public InputDialogBuilder initialValue(String value) {
		return setInitialValue(value);
	}

	public InputDialogBuilder withValue(String value) {
		return setInitialValue(value);
	}

	public InputDialogBuilder setPassword(boolean password) {
		this.password = password;
		return this;
	}

	public InputDialogBuilder setWidth(int width) {
		this.width = width;
		return this;
	}

	public InputDialogBuilder setValidator(Validator validator) {
		this.validator = validator;
		return this;
	}

	public String showDialog() {
		return show();
	}

	/**
	 * Shows the dialog and waits until it is closed.
	 *
	 * @return the entered text, or null if the dialog was cancelled
	 */
	public String show() {
		Window owner = parent == null ? null
				: parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
		JDialog dialog = new JDialog(owner, title, JDialog.DEFAULT_MODALITY_TYPE);
		JTextField field = password ? new JPasswordField(30) : new JTextField(30);
		if (initialValue != null) {
			field.setText(initialValue);
			field.selectAll();
		}

		JPanel content = new JPanel();
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		addLine(content, header);
		if (warning != null) {
			JLabel warningLabel = new JLabel(warning, UIManager.getIcon("OptionPane.warningIcon"), JLabel.LEADING);
			addLine(content, warningLabel);
		}
		if (label != null) {
			JPanel row = new JPanel(new BorderLayout(5, 0));
			row.add(new JLabel(label), BorderLayout.WEST);
			row.add(field, BorderLayout.CENTER);
			addLine(content, row);
		} else {
			addLine(content, field);
		}
		addLine(content, footer);

		String[] result = new String[1];
		JButton okButton = new JButton(UIManager.getString("OptionPane.okButtonText"));
		JButton cancelButton = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
		okButton.addActionListener(e -> {
			String value = password ? new String(((JPasswordField) field).getPassword()) : field.getText();
			if (validator == null || validator.isValid(value, dialog)) {
				result[0] = value;
				dialog.dispose();
			}
		});
		cancelButton.addActionListener(e -> dialog.dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(okButton);
		buttons.add(cancelButton);

		dialog.getContentPane().add(content, BorderLayout.CENTER);
		dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		dialog.getRootPane().setDefaultButton(okButton);
		dialog.getRootPane().registerKeyboardAction(e -> dialog.dispose(),
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		dialog.pack();
		if (width > 0)
			dialog.setSize(new Dimension(width, dialog.getHeight()));
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);
		return result[0];
	}

	private static void addLine(JPanel content, Object line) {
		if (line == null)
			return;
		JComponent c = line instanceof JComponent ? (JComponent) line : new JLabel(line.toString());
		c.setAlignmentX(Component.LEFT_ALIGNMENT);
		if (content.getComponentCount() > 0)
			content.add(Box.createVerticalStrut(8));
		content.add(c);
	}
}
