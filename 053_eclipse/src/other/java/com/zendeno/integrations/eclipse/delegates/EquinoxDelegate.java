/*
 * Routes an OSGi framework launch through a launcher from the plugin's session manager. Unlike the
 * JDT delegates, the launcher is built from the projects the parent reports for problem search,
 * and no VM attribute hook is overridden here.
 */
package com.zendeno.integrations.eclipse.delegates;

import com.zendeno.integrations.eclipse.EclipsePlugin;
import com.zendeno.integrations.eclipse.launch.RemoteLauncher;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.pde.launching.OSGiLaunchConfigurationDelegate;

public class EquinoxDelegate extends OSGiLaunchConfigurationDelegate {
    private RemoteLauncher session;

    @Override
    public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
        // The projects come from the parent's getProjectsForProblemSearch with an empty mode
        // string.
        session = EclipsePlugin.getSessionManager().createLauncher(this, configuration, launch, getProjectsForProblemSearch(configuration, ""));
        // When shouldLaunch() is false, the OSGi launch does not start.
        if (!session.shouldLaunch()) return;
        // The parent gets the launcher's bootpath copy of the configuration and the fixed mode
        // "run".
        super.launch(session.createBootpathCopy(configuration), "run", launch, monitor);
    }
}
