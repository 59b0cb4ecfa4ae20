package com.welneria.framework.gui;

import com.install4j.runtime.installer.frontend.GUIProgressInterface;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Provides a static API for showing wait dialogs and progress pop-ups.
 */
public class WaitDialogs
{
	/**
	 * Keyed by owner window so nested runs reuse one open dialog; this map is not synchronized.
	 */
	private static Map<Window, WaitDialog> dialogsByWindow = new HashMap<>();

	/**
	 * Convenience function for running a piece of code while the "please wait" dialog is shown.
	 *
	 * @param <T>         the return type
	 * @param runnable    the operation to run
	 * @param message     the message displayed to the user
	 * @param owner       the owning {@code Window}
	 *
	 * @return the return value of the operation
	 *
	 * @throws Exception if the operation throws
	 */
	public static <T> T runWaiting(Callable<T> runnable, String message, Window owner) throws Exception
	{
		return runWithDialog(runnable, message, owner, false);
	}

	/**
	 * Convenience function for running a piece of code while the "please wait" dialog is shown.  The message comes first to
	 * simplify use of the method.  Any exception is printed instead of thrown.
	 *
	 * @param <T>         the return type
	 * @param message     the message displayed to the user
	 * @param owner       the owner component
	 * @param runnable    the operation to perform
	 *
	 * @return the return value of the operation, or {@code null} if the operation failed
	 */
	public static <T> T runWaitingWithMessage(String message, Window owner, Callable<T> runnable)
	{
		return runWaitingQuietly(runnable, message, owner);
	}

	/**
	 * A version of {@link #runWaiting(Callable, String, Window)} that prints any exception to standard error instead of throwing it.
	 *
	 * @param <T>         the return type
	 * @param runnable    the operation to perform
	 * @param message     the message to display to the user
	 * @param owner       the owning {@code Window}
	 *
	 * @return the return value of the operation, or {@code null} if the operation failed
	 */
	public static <T> T runWaitingQuietly(Callable<T> runnable, String message, Window owner)
	{
		try
		{
			return runWithDialog(runnable, message, owner, false);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Convenience function for running a piece of code while the "please wait" dialog is shown.  Allows the user to cancel the
	 * operation.
	 *
	 * @param runnable   the operation to run
	 * @param message    the message displayed to the user
	 * @param owner      the owner {@code Window}
	 *
	 * @return the value returned by {@code runnable}
	 *
	 * @throws Exception if the operation throws, or if the operation was cancelled
	 */
	public static <T> T runCancellable(Callable<T> runnable, String message, Window owner) throws Exception
	{
		return runWithDialog(runnable, message, owner, true);
	}

	/**
	 * Convenience function for running a piece of code while the "please wait" dialog is shown.  The message comes first to
	 * simplify use of the method.  Allows the user to cancel the operation.
	 *
	 * @param <T>         the return type
	 * @param message     the message displayed to the user
	 * @param owner       the owner {@code Window}
	 * @param runnable    the operation to run
	 *
	 * @return the return value of the {@code runnable}
	 *
	 * @throws Exception if the operation is cancelled, or throws
	 */
	public static <T> T runCancellableWithMessage(String message, Window owner, Callable<T> runnable) throws Exception
	{
		return runCancellable(runnable, message, owner);
	}

	/**
	 * Similar to {@link #runCancellableWithMessage(String, Window, Callable)}, except that only {@code CancelledException} is
	 * thrown; other exceptions are printed and {@code null} is returned.
	 *
	 * @param <T>         the return type
	 * @param message     the message displayed to the user
	 * @param owner       the owner {@code Window}
	 * @param runnable    the operation being performed
	 *
	 * @return the return value of {@code runnable}
	 *
	 * @throws CancelledException if the operation was cancelled or {@code runnable} throws {@code CancelledException}
	 */
	public static <T> T runCancellableWithMessageThrowing(String message, Window owner, Callable<T> runnable) throws CancelledException
	{
		return runCancellableThrowing(runnable, message, owner);
	}

	/**
	 * Similar to {@link #runCancellable(Callable, String, Window)}, except that only {@code CancelledException} is thrown; other
	 * exceptions are printed and {@code null} is returned.
	 *
	 * @param <T>         the return type
	 * @param runnable    the operation being performed
	 * @param message     the message displayed to the user
	 * @param owner       the owner {@code Window}
	 *
	 * @return the return value of {@code runnable}
	 *
	 * @throws CancelledException if the operation was cancelled or {@code runnable} throws {@code CancelledException}
	 */
	public static <T> T runCancellableThrowing(Callable<T> runnable, String message, Window owner) throws CancelledException
	{
		try
		{
			return runWithDialog(runnable, message, owner, true);
		}
		catch (CancelledException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Updates the status message on the active wait dialog.
	 *
	 * @param message  the new status message
	 * @param owner    the owner {@code Window}
	 */
	public static void updateStatus(String message, Window owner)
	{
		// Headless environments have no dialog to update.
		if (GraphicsEnvironment.isHeadless())
			return;

		WaitDialog dialog = dialogsByWindow.get(owner);
		if (dialog != null)
			dialog.setStatusMessage(message);
	}

	/**
	 * Updates the detail message on the active wait dialog.
	 *
	 * @param message  the new detail message
	 * @param owner    the owner {@code Window}
	 */
	public static void updateDetail(String message, Window owner)
	{
		if (GraphicsEnvironment.isHeadless())
			return;

		WaitDialog dialog = dialogsByWindow.get(owner);
		if (dialog != null)
			dialog.setDetailMessage(message);
	}

	public static void updateMessages(String status, String detail, String warning, Window owner)
	{
		// Unlike the other update methods, this skips the headless check and relies on the map
		// being empty.
		WaitDialog dialog = dialogsByWindow.get(owner);
		if (dialog != null)
			dialog.setMessages(status, detail, warning);
	}

	public static WaitDialog getDialog(Window owner)
	{
		if (owner == null || GraphicsEnvironment.isHeadless())
			return null;

		return dialogsByWindow.get(owner);
	}

	/**
	 * Updates the progress on the active wait dialog.
	 *
	 * @param progress  percent of completion (0-100), or -1 for indeterminate progress
	 * @param owner     the owner {@code Window}
	 */
	public static void updateProgress(int progress, Window owner)
	{
		if (GraphicsEnvironment.isHeadless())
			return;

		WaitDialog dialog = dialogsByWindow.get(owner);
		if (dialog != null)
		{
			// Any negative value means indeterminate progress.
			if (progress < 0)
			{
				dialog.setIndeterminate(true);
			}
			else
			{
				dialog.setIndeterminate(false);
				dialog.setProgress(progress);
			}
		}
	}

	/**
	 * Common implementation of run with dialog.
	 */
	private static <T> T runWithDialog(Callable<T> runnable, String message, Window owner, boolean cancellable) throws Exception
	{
		if (GraphicsEnvironment.isHeadless())
			return runnable.call();

		// A run started while this owner's dialog is open only replaces the status text and runs
		// inline, without cancellation.
		WaitDialog existingDialog = dialogsByWindow.get(owner);
		if (existingDialog != null)
		{
			existingDialog.setStatusMessage(message);
			return runnable.call();
		}

		// One-element arrays carry the result, exception and cancel flag out of the lambdas.
		@SuppressWarnings("unchecked")
		T[] arrayResult = (T[]) new Object[1];

		Exception[] arrayToThrow = new Exception[1];

		boolean[] arrayResultValue = new boolean[1];

		// Blocks until the dialog closes; the dialog runs the callable and stores any exception
		// for rethrow here.
		SwingUtils.runOnEdt(() -> {
			WaitDialog dialog = new WaitDialog(owner,
											   Messages2.getString("please.wait.title"),
											   false,
											   message,
											   null,
											   cancellable,
											   null,
											   () -> {
												   try
												   {
													   arrayResult[0] = runnable.call();
												   }
												   catch (Exception e)
												   {
													   arrayToThrow[0] = e;
												   }
											   });
			dialog.setDismissible(true);

			dialogsByWindow.put(owner, dialog);
			try
			{
				dialog.setVisible(true);
			}
			finally
			{
				// Removed in finally so a failure while showing does not leave a stale entry that
				// would make later runs skip the dialog.
				dialogsByWindow.remove(owner);
			}

			arrayResultValue[0] = dialog.isCancelled();
		});

		// Cancellation takes precedence over an exception the callable raised.
		if (cancellable && arrayResultValue[0])
			throw new CancelledException();

		if (arrayToThrow[0] != null)
			throw arrayToThrow[0];

		return arrayResult[0];
	}

	/**
	 * Exception class to indicate that the wait dialog was cancelled.
	 */
	public static class CancelledException extends Exception
	{}

	/**
	 * Implementation of GUIProgressInterface that works with the WaitDialog.
	 */
	public static class WindowProgressInterface extends GUIProgressInterface
	{
		private Window owner;

		public WindowProgressInterface(Window owner)
		{
			this.owner = owner;
		}

		protected Window getOwner()
		{
			return owner;
		}

		@Override
		public void setStatusMessage(String s)
		{
			updateStatus(s, owner);
		}

		@Override
		public void setDetailMessage(String s)
		{
			updateDetail(s, owner);
		}

		@Override
		public void setPercentCompleted(int i)
		{
			updateProgress(i, owner);
		}

		@Override
		public void setIndeterminateProgress(boolean b)
		{
			// false is ignored; leaving indeterminate mode happens only through the next percent
			// update.
			if (b)
				updateProgress(-1, owner);
		}
	}
}
