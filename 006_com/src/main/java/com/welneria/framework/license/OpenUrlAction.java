/*
 * Action for the error dialog's link button: it opens the dialog's url through Util.showUrl. A
 * malformed URL only prints its stack trace.
 */
package com.welneria.framework.license;

import com.install4j.api.Util;

import java.awt.event.ActionEvent;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.AbstractAction;

class OpenUrlAction extends AbstractAction {
	final ErrorDialog dialog;

	OpenUrlAction(ErrorDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			Util.showUrl(new URL(dialog.url));
		} catch (MalformedURLException ex) {
			ex.printStackTrace();
		}
	}
}
