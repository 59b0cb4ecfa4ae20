package com.welneria.ssh.ui;

import com.welneria.framework.gui.NumberTextField;
import com.welneria.framework.gui.TagTokenizer;

import javax.swing.JButton;
import javax.swing.JTextField;

/** Utilities for editor panel validation. */
public class FormValidation {

	/** Creates a reset button for a port field to restore its default value.
	 * @param portField the port field
	 * @param defaultPort default port number
	 * @return button to reset the port to the default value */
	public static JButton createResetButton(final NumberTextField portField, final int defaultPort) {
		var reset = new JButton(Messages.getString("reset.default.action"));
		reset.addActionListener(_ -> portField.setText(String.valueOf(defaultPort)));
		return reset;
	}

	/** Validates a host name and port. */
	public static boolean validateHostAndPort(final JTextField hostField, final NumberTextField portField,
			final HostKind kind, final TagTokenizer tokenizer) {
		// Host is checked before port, and the && stops after the first failure, so only one
		// invalid field is reported at a time.
		return validateHost(hostField, kind, tokenizer) && validatePort(portField, kind, tokenizer);
	}

	/** Validates a host name.
	 * @param hostField the host name field
	 * @param kind which type of form is being validated
	 * @param tokenizer the tokenizer for the dialog
	 * @return {@code true} if the field is non-empty and valid */
	public static boolean validateHost(final JTextField hostField, final HostKind kind,
			final TagTokenizer tokenizer) {
		// Text that is only whitespace counts as empty, so a host of "   " is rejected.
		if (hostField.getText().trim().length() == 0) {
			tokenizer.invalidData(Messages.getString("enter.host.0", kind.getCode()), hostField);
			return false;
		}
		return true;
	}

	/** Validates a port number.
	 * @param portField the port number field
	 * @param kind which type of form is being validated
	 * @param tokenizer the tokenizer for the dialog
	 * @return {@code true} if the field is non-empty and valid */
	public static boolean validatePort(final NumberTextField portField, final HostKind kind,
			final TagTokenizer tokenizer) {
		try {
			// Surrounding spaces are trimmed first, so " 22 " parses as 22, while "" or "abc"
			// throws NumberFormatException and falls through to the catch below.
			var port = Integer.parseInt(portField.getText().trim());
			// Both ends of the range 1 to 65535 are accepted; 0 and 65536 are rejected.
			if (port<1 || port>65535) {
				// The default text's choice pattern picks "remote host" for code 0 and "socks
				// proxy" for code 1, which is why the host kind codes must stay 0 and 1.
				tokenizer.invalidData(Messages.buildText("enter.valid.port.value.for.0",
							"Please enter a value between 1 and 65535 for the\n"
							+"port of the {0,choice,0#remote host|1#socks proxy}")
						.format(kind.getCode()), portField);
				return false;
			}
			return true;
		} catch (NumberFormatException e) {
			tokenizer.invalidData(Messages.buildText("enter.numeric.port.value.for.0",
						"Please enter a numerical value for the\n"
						+"port of the {0,choice,0#remote host|1#socks proxy}")
					.format(kind.getCode()), portField);
			return false;
		}
	}

	/** Hidden constructor */
	private FormValidation() {}
}
