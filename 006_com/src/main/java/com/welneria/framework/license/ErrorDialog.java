/*
 * Tells the user that an evaluation key could not be obtained. It shows the error message if there
 * is one, a link button to a web page, and a button that copies that page's URL. showDialog picks
 * a constructor by the owner's type, and each constructor stores the error and URL before building
 * the dialog. OpenUrlAction and CopyUrlListener read the package-level url and copyButton fields.
 * The Cancel button is hidden, so only OK and the copy button remain.
 */
package com.welneria.framework.license;

import com.welneria.framework.gui.AppDialog;
import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.gui.LinkButton;
import com.welneria.framework.gui.DetailLabel;
import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.OkCancelDialog;

import java.awt.Frame;
import java.awt.Window;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ErrorDialog extends OkCancelDialog {
	private static final Icon infoIcon = IconLoader.getIcon("info_48.png");

	private Exception error;
	String url;
	JButton copyButton;
	
	/**
	 * The dialog is disposed as soon as setVisible returns.
	 */
	public static void showDialog(Window owner, String url, Exception ex) {
		ErrorDialog dialog = createDialog(owner, url, ex);
		dialog.setVisible(true);
		dialog.dispose();
	}

	/**
	 * An owner that is neither an AppDialog nor an AppFrame is cast to Frame, so any other kind of
	 * Window throws ClassCastException.
	 */
	private static ErrorDialog createDialog(Window owner, String url, Exception ex) {
		if (owner instanceof AppDialog) {
			return new ErrorDialog((AppDialog)owner, url, ex);
		}
		if (owner instanceof AppFrame) {
			return new ErrorDialog((AppFrame)owner, url, ex);
		}
		return new ErrorDialog((Frame)owner, url, ex);
	}

	private ErrorDialog(AppDialog dialog, String url, Exception ex) {
		super(dialog);
		setDetails(ex, url);
	}

	private ErrorDialog(AppFrame frame, String url, Exception ex) {
		super(frame);
		setDetails(ex, url);
	}

	private ErrorDialog(Frame frame, String url, Exception ex) {
		super(frame);
		setDetails(ex, url);
	}

	/**
	 * Both fields are assigned before buildDialog runs; the content and both URL listeners read
	 * them.
	 */
	private void setDetails(Exception ex, String url) {
		this.error = ex;
		this.url = url;
		buildDialog();
	}

	@Override
	protected String getHelpKey() {
		return null;
	}
	
	@Override
	protected String getDialogTitle2() {
		return "Evaluation Key";
	}

	@Override
	protected JComponent createContent() {
		JPanel contentPanel = new JPanel(new MigLayout("insets 0, wrap", "[]para[grow]"));
		StringBuilder builder = new StringBuilder();
		// With a null error, the heading and message are left out and only the generic text is
		// shown.
		if (error != null) {
			builder.append("<b>An error has occurred:&nbsp;&nbsp;</b>");
			builder.append(error.getMessage());
			builder.append("<br><br>");
		}
		builder.append("The automatic evaluation key could not be acquired. Please visit the web page");
		contentPanel.add(new JLabel(infoIcon), "aligny top, spany");
		contentPanel.add(new DetailLabel(builder.toString()), "gaptop unrel, growx, wrap para");
		contentPanel.add(new LinkButton(url, new OpenUrlAction(this)), "skip, alignx 50%, wrap para");
		contentPanel.add(new DetailLabel("An evaluation key will then be sent by email and you can paste it to the license dialog."), "skip, growx");
		return contentPanel;
	}

	@Override
	protected int getContentWidth() {
		return 450;
	}

	@Override
	protected int getContentHeight() {
		return -1;
	}

	@Override
	protected void createButtons() {
		super.createButtons();
		getCancelButton().setVisible(false);
		// copyButton only exists from here on, so addListeners and addCustomButtons, which both
		// dereference it, rely on createButtons having run first.
		copyButton = new JButton("Copy URL To Clipboard");
	}

	@Override
	protected void addListeners() {
		super.addListeners();
		copyButton.addActionListener(new CopyUrlListener(this));
	}

	@Override
	protected void addCustomButtons(JPanel buttonPanel) {
		super.addCustomButtons(buttonPanel);
		buttonPanel.add(copyButton, "tag ok, sgy buttons");
	}

}
