/*
 * Shows the user an error that ended processing. An OutOfMemoryError gets FrontendUtil's own
 * dialog; any other error goes into an HTML message that names it, points to the error log file or
 * else the terminal, and adds a corruption note when a heap dump analysis file is given. On
 * platforms other than Windows and macOS an IOException also adds a hint about open file
 * descriptors.
 */
package com.zendeno.frontend;

import com.welneria.framework.platform.SystemUtil;

import java.io.File;
import java.io.IOException;

class FatalErrorDialogTask implements Runnable {
	final Throwable error;
	final File file;
	final ProfilingSessionController owner;
	FatalErrorDialogTask(ProfilingSessionController owner, Throwable error, File file) {
		this.owner = owner;
		this.error = error;
		this.file = file;
	}

	@Override
	public void run() {
		if (this.error instanceof OutOfMemoryError) {
			FrontendUtil.showOutOfMemoryError();
		} else {
			StringBuilder builder = new StringBuilder();
			builder.append("<html>An unrecoverable error occurred: ");
			// Appends the throwable's toString, which is its class name followed by any message.
			builder.append(this.error);
			builder.append("<br><br>Please see ");
			File logFile = FrontendApplication.getInstance().getErrorLogFile();
			if (logFile != null) {
				builder.append("<b>&nbsp;");
				builder.append(logFile);
				builder.append("&nbsp;</b>");
			} else {
				builder.append("the terminal");
			}

			builder.append(" for more details.");
			// With a null file the note about a possibly corrupted analysis is left out.
			if (this.file != null) {
				builder.append("<br><br>The heap dump analysis at <b>&nbsp;");
				builder.append(this.file.getAbsolutePath());
				builder.append("&nbsp;</b><br>might be corrupted. You can delete it and try again.");
			}

			if (!SystemUtil.isWindows() && !SystemUtil.isMacOs()) {
				if (this.error instanceof IOException) {
					builder.append("<br><br><b>Please try to increase the maximum number of open file descriptors.</b>");
				}
			}

			FrontendUtil.showMessage(this.owner.mainWindow.getWindowHandle(), builder.toString(), 0);
		}

	}
}
