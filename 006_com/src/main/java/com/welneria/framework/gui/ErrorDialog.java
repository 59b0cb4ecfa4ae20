/*
 * Builds an error dialog with an icon and message, a read-only monospaced stack trace in a scroll
 * pane, and an optional extra text below it. The OkCancelDialog hooks create the components
 * (createButtons), place them (createContent), hide the cancel button (layoutContent) and register
 * DialogScrollListener (addListeners). Setting a stack trace marks a scroll as pending, and the
 * listener then calls getDialogTitle to scroll once. showError puts these together for a Throwable
 * on the active frame.
 */
package com.welneria.framework.gui;

import com.welneria.framework.platform.StringUtils;

import java.awt.Container;
import java.awt.Font;
import java.awt.Window;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Dialog that presents an error and optionally a stack trace.
 *
 */
public class ErrorDialog extends OkCancelDialog {

	private static Icon errorIcon = IconLoader.loadIcon("error_32.png");

	private static final int DEFAULT_WIDTH = 450;
	private static final int DEFAULT_HEIGHT = 600;
	
	private boolean scrollPending;

	private WrappingTextLabel messageLabel;
	private WrappingTextLabel extraLabel;
	private JTextArea stackTraceArea;
	private JScrollPane scrollPane;

	public static ErrorDialog createFor(Window owner) {
		// A non-AppDialog owner, null included, goes to the AppFrame constructor, so any other
		// Window type fails the cast.
		if (owner instanceof AppDialog) {
			return new ErrorDialog((AppDialog) owner);
		} else {
			return new ErrorDialog((AppFrame) owner);
		}
	}

	public static void showError(Throwable e) {
		ErrorDialog dialog = createFor(AppFrame.getActiveFrame());
		dialog.setMessage("An internal error has occurred:");
		dialog.setStackTrace(StringUtils.stackTraceToString(e));
		dialog.setExtraText("Please send the stack trace below to help@vendor.example to get help. You should restart the application before continuing with your work.");
		dialog.setVisible(true);
		dialog.dispose();
	}

	public ErrorDialog(AppFrame frame) {
		super(frame);
		buildDialog();
	}

	public ErrorDialog(AppDialog dialog) {
		super(dialog);
		buildDialog();
	}

	public void setMessage(String message) {
		messageLabel.setText(message);
	}

	public void setExtraText(String message) {
		extraLabel.setText(message);
		// Hides the label for blank text; message must not be null.
		extraLabel.setVisible(message.trim().length() > 0);
	}

	public void setStackTrace(String stackTrace) {
		stackTraceArea.setText(stackTrace);
		// The scroll waits for the next window open or activation, which is handled by
		// getDialogTitle.
		scrollPending = true;
	}

	public void setButtonText(String buttonText) {
		JButton button = getCancelButton();
		// layoutContent hides this button, so it shows only once a caption is given here.
		button.setVisible(true);
		button.setText(buttonText);
	}

	public void setFooterText(String footerText) {
		getPrimaryButton().setText(footerText);
	}

	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			// invalidate/re-layout in case the content changed
			Container contentPane = getContentPane();
			contentPane.invalidate();
			contentPane.validate();
		}
		super.setVisible(visible);
	}

	@Override
	protected int getContentHeight() {
		return DEFAULT_HEIGHT;
	}

	@Override
	protected int getContentWidth() {
		return DEFAULT_WIDTH;
	}

	@Override
	protected void createButtons() {
		super.createButtons();

		// createContent adds these components, so they must exist before it runs.
		messageLabel = new WrappingTextLabel();
		messageLabel.setText("Error message:");

		extraLabel = new WrappingTextLabel();
		extraLabel.setVisible(false);

		stackTraceArea = new JTextArea();
		stackTraceArea.setEditable(false);
		// Monospaced, at the size of a default text field's font.
		Font font = new Font("Monospaced", Font.PLAIN, new JTextField().getFont().getSize());
		stackTraceArea.setFont(font);
		scrollPane = new JScrollPane(stackTraceArea);
	}

	@Override
	protected void layoutContent() {
		super.layoutContent();
		JButton cancel = getCancelButton();
		cancel.setVisible(false);
	}

	@Override
	protected void addListeners() {
		super.addListeners();
		addWindowListener(new DialogScrollListener(this));
	}

	final void getDialogTitle() {
		if (scrollPending) {
			// Runs at most once per setStackTrace; clearing the flag keeps later activations from
			// resetting the user's scroll position.
			stackTraceArea.scrollRectToVisible(SwingUtils.EMPTY_RECTANGLE);
			scrollPending = false;
		}
	}

	@Override
	protected String getHelpKey() {
		return null;
	}

	@Override
	protected String getDialogTitle2() {
		return "Error";
	}

	@Override
	protected JComponent createContent() {
		// One growing column: icon and message share the first row, the stack trace row takes the
		// extra height, and the extra label sits below.
		JPanel panel = new JPanel(new MigLayout("wrap", "[grow]", "[]para[grow][]"));
		panel.add(new JLabel(errorIcon), "split, gapright 15");
		panel.add(messageLabel, "growx, wrap");
		panel.add(scrollPane, "grow");

		panel.add(extraLabel, "growx");

		return panel;
	}
}
