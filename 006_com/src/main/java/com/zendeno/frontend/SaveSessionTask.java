/*
 * Asks the connection to save a snapshot of the current session handle to the given file. On
 * failure the user sees an error, the progress dialog is hidden and savingSnapshot is cleared; on
 * success the file is recorded as opened.
 */
package com.zendeno.frontend;

import java.io.File;

class SaveSessionTask implements Runnable {
	final File file;
	final ProfilingSessionController owner;
	SaveSessionTask(ProfilingSessionController owner, File file){
		this.owner = owner;
		this.file = file;
	}

	@Override
	public void run() {
		if (!this.owner.connection.requestSnapshot(this.file, this.owner.sessionHandle)) {
			FrontendUtil.showMessage(this.owner.mainWindow.getWindowHandle(), "Error during saving.", 0);
			this.owner.progressDialog.setVisible(false);
			this.owner.savingSnapshot = false;
		} else {
			FrontendApplication.getInstance().addOpenedFile(this.file);
		}
	}
}
