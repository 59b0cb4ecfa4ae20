/*
 * Starts a generic external server only after two user checks on the UI thread. launch first asks
 * the user to confirm if the start command lacks "zendeno", then asks for the profiling port. It
 * registers a launcher for that port with the session manager and then starts the server through
 * the parent delegate. The chosen port is remembered per configuration location in the plugin's
 * preference store, so the next prompt offers it.
 */
package com.zendeno.integrations.eclipse.delegates;

import com.zendeno.integrations.eclipse.EclipsePlugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.jst.server.generic.core.internal.ExternalLaunchConfigurationDelegate;

public class ExternalLaunchDelegate extends ExternalLaunchConfigurationDelegate {
    @Override
    public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
        // A declined confirmation ends the launch before any port prompt.
        if (!confirmProfilingScript(configuration)) return;

        int port = promptForPort(configuration);
        // Zero is the cancel signal from promptForPort: the dialog was cancelled or its text did
        // not parse.
        if (port == 0) return;

        // The launcher's shouldLaunch() can still veto the start after a port has been chosen.
        if (!EclipsePlugin.getSessionManager().createLauncher(this, configuration, launch, port).shouldLaunch()) return;

        // Unlike the other delegates, the original configuration is passed on unchanged, with mode
        // forced to "run".
        super.launch(configuration, "run", launch, monitor);
    }

    private int promptForPort(ILaunchConfiguration configuration) {
        // A one-element array gives the UI lambda a slot it can write back into, since captured
        // locals must be effectively final.
        int[] ports = new int[1];
        IPreferenceStore preferenceStore = EclipsePlugin.getDefault().getPreferenceStore();
        // The key is the configuration's location string. IPreferenceStore.getInt yields 0 for a
        // missing key, which triggers the 8849 default below.
        ports[0] = preferenceStore.getInt(configuration.getLocation().toString());
        if (ports[0] == 0) {
            ports[0] = 8849;
        }
        // syncExec blocks until the dialog has closed, so ports[0] holds the final answer when the
        // next statement runs.
        EclipsePlugin.getDefault().getDisplay().syncExec(() -> {
            InputDialog dialog = new InputDialog(EclipsePlugin.getDefault().getParentShell(),
                    "ZendeNo integration", "Which profiling port did you use for this server? The default value is 8849.",
                    String.valueOf(ports[0]), (String newText) -> {
                // The validator returns null for text that parses as an int after trimming, and an
                // error message otherwise, which keeps OK disabled for non-numbers.
                try {
                    Integer.parseInt(newText.trim());
                    return null;
                } catch (NumberFormatException e) {
                    return "Please enter a number";
                }
            });
            dialog.setBlockOnOpen(true);
            // Cancel maps to 0, which launch treats as "stop". For example, a stored 9000 followed
            // by Cancel returns 0 and leaves 9000 stored.
            if (dialog.open() == Window.CANCEL) ports[0] = 0;
            else {
                try {
                    // Surrounding spaces are ignored: " 9000 " becomes 9000.
                    ports[0] = Integer.parseInt(dialog.getValue().trim());
                } catch (NumberFormatException e) {
                    ports[0] = 0;
                }
            }
        });
        // Only positive values are saved. A zero or negative entry is returned without overwriting
        // the stored port.
        if (ports[0] > 0)
            preferenceStore.setValue(configuration.getLocation().toString(), ports[0]);
        return ports[0];
    }

    // Asks the user whether to go on if the server's start command does not look like a ZendeNo start script.
    private boolean confirmProfilingScript(ILaunchConfiguration configuration) throws CoreException {
        // A null command line skips the check entirely and the method returns true.
        String attribute = configuration.getAttribute("org.eclipse.jst.server.generic.core.COMMANDLINE", (String) null);
        // The match ignores case, so any command containing "ZendeNo" in any casing passes without
        // a dialog.
        if (attribute != null && !attribute.toLowerCase().contains("zendeno")) {
            // An array slot lets the UI lambda report the user's answer back to this thread.
            final boolean[] cancelled = new boolean[1];
            EclipsePlugin.getDefault().getDisplay().syncExec(() -> {
                if (!MessageDialog.openQuestion(EclipsePlugin.getDefault().getParentShell(),
                                "ZendeNo integration",
                                "The start script does not seem to be a profiling start script. " +
                                        "To profile this kind of server you have to run the server integration from the " +
                                        "standalone UI of ZendeNo (with Session -> Integration Wizards -> New Server Integration) " +
                                        "and create a new server in eclipse with the generated start script.\n\n" +
                                        "Do you still want to continue starting this server?")) {
                    cancelled[0] = true;
                }
            });
            // Only a "No" answer in the question dialog stops the launch.
            if (cancelled[0]) return false;
        }
        return true;
    }
}
