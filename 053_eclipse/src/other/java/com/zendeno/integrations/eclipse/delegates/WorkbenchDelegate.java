/*
 * Routes an Eclipse application launch through a launcher from the plugin's session manager. The
 * launcher is built from the parent's problem-search projects, and the parent then starts the
 * application on the launcher's bootpath copy of the configuration.
 */
package com.zendeno.integrations.eclipse.delegates;

import com.zendeno.integrations.eclipse.EclipsePlugin;
import com.zendeno.integrations.eclipse.launch.RemoteLauncher;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.pde.launching.EclipseApplicationLaunchConfiguration;

public class WorkbenchDelegate extends EclipseApplicationLaunchConfiguration {
    private RemoteLauncher session;

    @Override
    public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
        // The project list comes from the parent's getProjectsForProblemSearch, called with an
        // empty mode string.
        session = EclipsePlugin.getSessionManager().createLauncher(this, configuration, launch, getProjectsForProblemSearch(configuration, ""));
        // A false shouldLaunch() stops the application from starting.
        if (!session.shouldLaunch()) return;
        // The mode is always passed on as "run".
        super.launch(session.createBootpathCopy(configuration), "run", launch, monitor);
    }
}
