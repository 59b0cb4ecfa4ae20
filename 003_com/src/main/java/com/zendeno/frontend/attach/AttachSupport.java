/*
 * Runs a caller-supplied attach operation and turns each checked failure it declares into a dialog
 * or error report instead of propagating it. runAttachTask wraps a void task as a callable, so
 * both entry points share the single catch chain in callAttach. Callers get null whenever a
 * failure was reported.
 */
package com.zendeno.frontend.attach;

import com.welneria.framework.gui.WindowUtil;
import com.zendeno.attach.AttachNotSupportedException;
import com.zendeno.attach.CommercialLockedException;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.docker.AttachFailure;
import com.zendeno.frontend.docker.ErrorReporter;
import com.zendeno.frontend.docker.RecordingFailure;

import java.io.IOException;

import javax.swing.JOptionPane;

/**
 * Runs attach operations and reports their errors in dialogs.
 */
public class AttachSupport {

	private AttachSupport() {
	}

	/**
	 * Runs an attach task with error handling.
	 */
	public static void runAttachTask(AttachTask r) {
		// The null returned here is discarded; wrapping the task only lets it reuse callAttach's
		// error handling.
		callAttach(() -> {
			r.run();
			return null;
		});
	}

	/**
	 * Returns the callable's result, or null after one of the caught exceptions has been reported,
	 * so a callable that legitimately returns null can't be told apart from a failure.
	 */
	public static <T> T callAttach(AttachCallable<T> c) {
		try {
			return c.call();
		} catch (IOException ex) {
			ErrorReporter.report(ex);
		} catch (AttachNotSupportedException ex) {
			// The exception's own message is embedded in the localized text as its single
			// argument.
			DialogUtil.showMessage(WindowUtil.getDialogParent(), FrontendMessages.getMessage("ssh.error.attach.not.supported"),
				FrontendMessages.getMessage("attach.not.supported.with.error.message", new Object[] {ex.getMessage()}),
				JOptionPane.ERROR_MESSAGE);
		} catch (CommercialLockedException ex) {
			showCommercialLocked();
		} catch (AttachFailure ex) {
			ErrorReporter.report(ex);
		} catch (RecordingFailure ex) {
			// Recording failures use the four-argument report overload rather than the plain one
			// used for IOException and AttachFailure.
			ErrorReporter.report(ex, false, true, null);
		} catch (InterruptedException ex) {
			DialogUtil.showMessage(WindowUtil.getDialogParent(), null, FrontendMessages.getMessage("attaching.interrupted.message"),
				JOptionPane.ERROR_MESSAGE);
		}
		return null;
	}

	/**
	 * Public so other callers can show the same dialog; the JVM option name is passed as the
	 * message argument.
	 */
	public static void showCommercialLocked() {
		DialogUtil.showMessage(WindowUtil.getDialogParent(), FrontendMessages.getMessage("commercial.features.not.unlocked.alert"),
				FrontendMessages.getMessage("commercial.features.not.unlocked.message", new Object[] {"-XX:+UnlockCommercialFeatures"}),
				JOptionPane.ERROR_MESSAGE);
	}

	@FunctionalInterface
	public interface AttachTask {

		/**
		 * Executes an attach operation.
		 */
		void run() throws IOException, AttachNotSupportedException, CommercialLockedException, AttachFailure, RecordingFailure, InterruptedException;

	}

	@FunctionalInterface
	public interface AttachCallable<T> {

		/**
		 * Executes an attach operation.
		 */
		T call() throws IOException, AttachNotSupportedException, CommercialLockedException, AttachFailure, RecordingFailure, InterruptedException;

	}

}
