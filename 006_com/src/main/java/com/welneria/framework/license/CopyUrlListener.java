/*
 * Copies the URL held by its ErrorDialog to the system clipboard when the dialog's copy button
 * fires, then confirms this with a message placed next to that button.
 */
package com.welneria.framework.license;

import com.welneria.framework.AppFramework;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CopyUrlListener implements ActionListener {
	final ErrorDialog dialog;

	CopyUrlListener(ErrorDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The same StringSelection is passed as both the clipboard contents and the clipboard
		// owner.
		StringSelection selection = new StringSelection(dialog.url);
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
		AppFramework.getInstance().showMessage(dialog.copyButton, "The URL was copied to the clipboard.", 1);
	}
}
