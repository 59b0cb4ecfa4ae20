/*
 * Runs a Callable while a progress dialog is shown for an owner window, keeping each open dialog
 * in a static map so setMessage and setProgress can reach it. runInternal builds and shows the
 * dialog on the event thread, then removes it from the map. It rethrows the callable's exception,
 * or throws CancelledException after a cancelled cancellable run. When headless, the callable runs
 * directly on the calling thread.
 */
package com.welneria.framework.gui;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Provides utility methods for a progress dialog.
 */
public class ProgressDialogs {
	/**
	 * HashMap accepts a null key, so runInternal can register a dialog under a null owner even
	 * though getDialog returns null for one.
	 */
	private static Map<Window, ProgressDialog> dialogs = new HashMap<Window, ProgressDialog>();

	public static <T> T run(Callable<T> runnable, String message, Window owner)
			throws Exception {
		return runInternal(runnable, message, owner, false);
	}

	public static <T> T runQuietly(Callable<T> runnable, String message, Window owner) {
		try {
			return runInternal(runnable, message, owner, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static <T> T runCancellable(Callable<T> runnable, String message, Window owner)
			throws Exception {
		return runInternal(runnable, message, owner, true);
	}

	public static <T> T runCancellableQuietly(Callable<T> runnable, String message, Window owner)
			throws CancelledException {
		try {
			return runInternal(runnable, message, owner, true);
		} catch (CancelledException ce) {
			// Cancellation is rethrown so callers can tell it apart from other failures, which are
			// printed and turned into null.
			throw ce;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static void setMessage(String message, Window owner) {
		if (GraphicsEnvironment.isHeadless()) {
			return;
		}
		ProgressDialog dialog = dialogs.get(owner);
		if (dialog != null) {
			dialog.setMessage(message);
		}
	}

	public static ProgressDialog getDialog(Window owner) {
		if (owner == null || GraphicsEnvironment.isHeadless()) {
			return null;
		}
		return dialogs.get(owner);
	}

	/**
	 * Sets the progress bar value to {@code progress} percent.
	 * <p>
	 * If {@code progress} is less than 0, the progress bar will enter an indeterminate state.
	 * 
	 * @param progress The new progress value.
	 */
	public static void setProgress(int progress, Window owner) {
		if (GraphicsEnvironment.isHeadless()) {
			return;
		}
		ProgressDialog dialog = dialogs.get(owner);
		if (dialog != null) {
			if (progress < 0) {
				dialog.setIndeterminate(true);
			} else {
				dialog.setIndeterminate(false);
				dialog.setProgress(progress);
			}
		}
	}

	public static class CancelledException extends Exception {
	}

	private static <T> T runInternal(final Callable<T> runnable, String message,
			final Window owner, boolean cancellable) throws Exception {
		if (GraphicsEnvironment.isHeadless()) {
			return runnable.call();
		}

		// A dialog already open for this owner is reused. Only its message changes, and the
		// callable runs on the calling thread, so nested runs never stack dialogs.
		ProgressDialog dialog = dialogs.get(owner);

		// allow nesting
		if (dialog != null) {
			dialog.setMessage(message);
			return runnable.call();
		}

		// One-element arrays carry the result, exception and cancel flag out of the anonymous
		// Runnable, because captured locals must be effectively final.
		final Object[] results = new Object[1];
		final Exception[] exception = new Exception[1];
		final boolean[] cancelled = new boolean[1];
		SwingLafUtils.runOnEdt(new Runnable() {
			public void run() {
				final ProgressDialog dialog =
						new ProgressDialog(owner, "Please Wait", false, message,
								null, cancellable, null, new Runnable() {
									public void run() {
										try {
											results[0] = runnable.call();
										} catch (Exception e) {
											exception[0] = e;
										}
									}
								});
				dialog.setDisposeOnClose(true);

				dialogs.put(owner, dialog);
				try {
					dialog.setVisible(true);
				} finally {
					// Removal sits in finally so a failed show leaves no entry that would make the
					// next run look nested.
					dialogs.remove(owner);
				}
				cancelled[0] = dialog.isCancelled();
			}
		});

		if (exception[0] != null) {
			throw exception[0];
		}

		// A callable failure is thrown first, even if the run was also cancelled.
		if (cancellable && cancelled[0]) {
			throw new CancelledException();
		}

		// The cast should always work, as the result comes from a Callable<T>.
		@SuppressWarnings("unchecked")
		T res = (T) results[0];
		return res;
	}
}
