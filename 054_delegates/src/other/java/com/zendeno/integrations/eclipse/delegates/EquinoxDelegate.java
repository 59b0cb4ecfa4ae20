/*
 * Launches an Equinox framework configuration under profiling: a profiling session is built from
 * the configuration, a profiling request is sent, and only if it succeeds is the parent launcher
 * run with the session's modified configuration.
 */
package com.zendeno.integrations.eclipse.delegates;

import com.zendeno.integrations.eclipse.internal.ProfilingSession;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.pde.ui.launcher.EquinoxLaunchConfiguration;

public class EquinoxDelegate extends EquinoxLaunchConfiguration {
    /**
     * Replaced on every launch, so it refers only to the most recent session.
     */
    private ProfilingSession profilingSession;

    public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
        profilingSession = ProfilingSession.createProfilingSession(this, configuration, getProjectsForProblemSearch(configuration, ""));
        // A false result ends the launch quietly, without starting a process or throwing.
        if (!profilingSession.sendProfilingRequest()) {
            return;
        }

        // The profiled process is always started in run mode, whatever mode was requested
        super.launch(profilingSession.getModifiedWorkbenchLaunchConfiguration(configuration), ILaunchManager.RUN_MODE, launch, monitor);
    }
}
