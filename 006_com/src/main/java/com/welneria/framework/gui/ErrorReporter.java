package com.welneria.framework.gui;

import java.awt.Dimension;
import java.awt.Window;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Tells the user about an unexpected exception: an error dialog over the active window with the
 * exception's message and its stack trace.
 */
public class ErrorReporter {

	private ErrorReporter() {
	}

	public static void report(Throwable t) {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(() -> report(t));
			return;
		}
		StringWriter trace = new StringWriter();
		t.printStackTrace(new PrintWriter(trace));
		JTextArea text = new JTextArea(trace.toString());
		text.setEditable(false);
		text.setCaretPosition(0);
		JScrollPane scrollPane = new JScrollPane(text);
		scrollPane.setPreferredSize(new Dimension(600, 300));
		Window owner = javax.swing.FocusManager.getCurrentManager().getActiveWindow();
		String message = t.getMessage() != null ? t.getMessage() : t.getClass().getName();
		JOptionPane.showMessageDialog(owner, new Object[] {"An internal error has occurred: " + message, scrollPane},
				"Error", JOptionPane.ERROR_MESSAGE);
	}
}
