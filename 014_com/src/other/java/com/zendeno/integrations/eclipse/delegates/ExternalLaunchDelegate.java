package com.zendeno.integrations.eclipse.delegates;

import com.zendeno.integrations.eclipse.EclipsePlugin;
import com.zendeno.integrations.eclipse.a.c;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.jst.server.generic.core.internal.ExternalLaunchConfigurationDelegate;

/**
 * Starts an external server after confirming the start script and asking for the
 * profiling port.
 */
public class ExternalLaunchDelegate extends ExternalLaunchConfigurationDelegate {

	/**
	 * @see org.eclipse.debug.core.model.ILaunchConfigurationDelegate#launch(org.eclipse.debug.core.ILaunchConfiguration,
	 *      java.lang.String, org.eclipse.debug.core.ILaunch,
	 *      org.eclipse.core.runtime.IProgressMonitor)
	 */
	public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch,
			IProgressMonitor monitor) throws CoreException {
		// The user may decline here when the start script does not look like a profiling script.
		if (!confirmStart(configuration)) {
			return;
		}

		// A port of 0 means the dialog was cancelled or its value could not be parsed.
		int port = choosePort(configuration);
		if (port == 0) {
			return; // cancelled
		}

		// Only the port is passed on here, so the configuration itself is launched unchanged.
		if (!c.a(this, configuration, port).e()) {
			return;
		}

		super.launch(configuration, "run", launch, monitor);
	}

	/**
	 * Choose the port for this launch configuration. This method remembers the selection
	 * against the eclipse preferences, so the selected port becomes the default value the server
	 * is started a second time. The server is identified by the workspace local file path of the
	 * configuration.
	 * 
	 * @param configuration
	 *            the launch configuration
	 * @return 0 if the dialog is cancelled or the selected port
	 */
	private int choosePort(ILaunchConfiguration configuration) {
		// A one-element array lets the anonymous Runnable write the result back to this method.
		final int port[] = new int[1];
		IPreferenceStore preferenceStore = EclipsePlugin.getDefault().getPreferenceStore();
		// The remembered port is keyed by the configuration's file location; an unset key reads as
		// 0.
		port[0] = preferenceStore.getInt(configuration.getLocation().toString());
		if (port[0] == 0) {
			port[0] = 8849;
		}

		// syncExec runs the dialog on the UI thread and blocks until it closes, so port[0] is
		// final once this returns.
		EclipsePlugin.getDefault().getDisplay().syncExec(new Runnable() {
			public void run() {
				InputDialog dialog = new InputDialog(EclipsePlugin.getDefault().getParentShell(),
						"ZendeNo integration",
						"Which profiling port did you use for this server? The default value is 8849.",
						String.valueOf(port[0]), new IInputValidator() {
							public String isValid(String newText) {
								try {
									// Any integer passes, including zero and negative values,
									// which are rejected later.
									Integer.parseInt(newText.trim());
									return null;
								} catch (NumberFormatException e) {
									return "Please enter a number";
								}
							}
						});
				dialog.setBlockOnOpen(true);
				if (dialog.open() == Window.CANCEL) {
					port[0] = 0;
				} else {
					try {
						port[0] = Integer.parseInt(dialog.getValue().trim());
					} catch (NumberFormatException e) {
						// This should not happen after validation but still maps to cancel.
						port[0] = 0;
					}
				}
			}
		});

		// Only positive ports are remembered, so a cancel or a non-positive entry keeps the
		// earlier preference.
		if (port[0] > 0) {
			preferenceStore.setValue(configuration.getLocation().toString(), port[0]);
		}

		return port[0];
	}

	/**
	 * @return true if the user selected yes or if the start script looks like a profiling start
	 *         script
	 * @throws CoreException
	 */
	private boolean confirmStart(ILaunchConfiguration configuration) throws CoreException {
		String commandLine = configuration.getAttribute(
				"org.eclipse.jst.server.generic.core.COMMANDLINE", (String) null);

		// With no command line, or one that mentions "zendeno" in any case, the start goes ahead
		// without asking.
		if (commandLine != null && !commandLine.toLowerCase().contains("zendeno")) {
			final boolean cancelled[] = new boolean[1];
			cancelled[0] = false;

			// The question must be asked on the UI thread; the array carries the answer back.
			EclipsePlugin.getDefault().getDisplay().syncExec(new Runnable() {
				public void run() {
					if (!MessageDialog
							.openQuestion(
									EclipsePlugin.getDefault().getParentShell(),
									"ZendeNo integration",
									"The start script does not seem to be a profiling start script."
											+ " To profile this kind of server you have to run the server integration"
											+ " from the standalone UI of ZendeNo (with Session -> Integration Wizards"
											+ " -> New Server Integration) and create a new server in eclipse with the"
											+ " generated start script.\n\nDo you still want to continue starting this server?")) {
						cancelled[0] = true;
					}
				}
			});

			if (cancelled[0]) {
				return false;
			}
		}

		return true;
	}

}
