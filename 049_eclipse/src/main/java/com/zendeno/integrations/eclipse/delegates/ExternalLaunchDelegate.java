/*
 * Launches an externally started server for profiling by putting up to two dialogs in front of the
 * normal launch. launch first asks whether to go on when the configured start script does not
 * mention ZendeNo. It then asks for the profiling port, creates a ProfilingSession for that port
 * and sends its request. Only when that request reports success does the inherited launch run,
 * always in "run" mode whatever mode was asked for. Both dialogs run on the UI thread through
 * syncExec and hand their answer back through a one-element array.
 */
package com.zendeno.integrations.eclipse.delegates;

import com.zendeno.integrations.eclipse.EclipsePlugin;
import com.zendeno.integrations.eclipse.internal.ProfilingSession;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jst.server.generic.core.internal.ExternalLaunchConfigurationDelegate;

public class ExternalLaunchDelegate extends ExternalLaunchConfigurationDelegate {
	public void launch(ILaunchConfiguration config, String mode,
			ILaunch launch, IProgressMonitor monitor) throws CoreException
	{
		int port;
		ProfilingSession session;

		if (!confirmStartScript(config)) {
			return;
		}

		// A port of 0 means the user cancelled or typed something that would not parse, so nothing
		// is launched.
		port = promptForPort(config);
		if (port == 0) {
			return;
		}

		session = ProfilingSession.createProfilingSession(this, config, port);
		if (!session.sendProfilingRequest()) {
			return;
		}
		super.launch(config, "run", launch, monitor);
	}

	private int promptForPort(ILaunchConfiguration config) {
		// A one-element array lets the anonymous Runnable write into a final local; syncExec
		// blocks until the dialog closes, so the value is read only after it is set.
		final int[] port;
		IPreferenceStore preferenceStore;

		port = new int[1];
		preferenceStore = EclipsePlugin.getDefault().getPreferenceStore();
		// The last port is remembered per configuration location; the store gives 0 when none was
		// saved, which falls back to 8849.
		port[0] = preferenceStore.getInt(config.getLocation().toString());
		if (port[0] == 0) {
			port[0] = 8849;
		}
		EclipsePlugin.getDefault().getDisplay().syncExec(new Runnable() {
			public void run() {
				InputDialog dialog;

				dialog = new InputDialog(EclipsePlugin.getDefault().getParentShell(), "ZendeNo integration",
						"Which profiling port did you use for this server? The default value is 8849.", String.valueOf(port[0]), new IInputValidator() {
					public String isValid(String newText) {
						try {
							// Trimmed here and again below, so input such as " 9000 " is accepted
							// and parses to 9000.
							Integer.parseInt(newText.trim());
						} catch (NumberFormatException ex) {
							return "Please enter a number";
						}
						return null;
					}
				});
				dialog.setBlockOnOpen(true);
				if (dialog.open() == InputDialog.CANCEL) {
					port[0] = 0;
				} else {
					try {
						port[0] = Integer.parseInt(dialog.getValue().trim());
					} catch (NumberFormatException ex) {
						port[0] = 0;
					}
				}
			}
		});
		// Only positive ports are saved, so a cancel never overwrites the remembered value.
		if (port[0] > 0) {
			preferenceStore.setValue(config.getLocation().toString(), port[0]);
		}
		return port[0];
	}

	private boolean confirmStartScript(ILaunchConfiguration config) throws CoreException {
		String startScript;
		final boolean[] abort;

		startScript = config.getAttribute("org.eclipse.jst.server.generic.core.COMMANDLINE", (String)null);
		// The check is a case-insensitive substring match on "zendeno".
		if (startScript == null || startScript.toLowerCase().contains("zendeno")) {
			// No start script set, or it already refers to ZendeNo
			return true;
		}
		// Stays false unless the user answers No, so the launch goes ahead by default.
		abort = new boolean[1];
		abort[0] = false;
		EclipsePlugin.getDefault().getDisplay().syncExec(new Runnable() {
			public void run() {
				String message;

				message = "The start script does not seem to be a profiling start script. To profile this kind of server" +
						" you have to run the server integration from the standalone UI of ZendeNo (with" +
						" Session -> Integration Wizards -> New Server Integration) and create a new server in eclipse with" +
						" the generated start script.\n\nDo you still want to continue starting this server?";
				if (!MessageDialog.openQuestion(EclipsePlugin.getDefault().getParentShell(), "ZendeNo integration", message)) {
					abort[0] = true;
				}
			}
		});
		return !abort[0];
	}
}
