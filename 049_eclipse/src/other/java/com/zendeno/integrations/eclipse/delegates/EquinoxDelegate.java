/*
 * Adds profiling to OSGi framework launches. The session is built from the configuration and the
 * projects from getProjectsForProblemSearch. Only when its request succeeds does the inherited
 * launch run in "run" mode, with the workbench-style configuration the session returns.
 */
package com.zendeno.integrations.eclipse.delegates;

import com.zendeno.integrations.eclipse.internal.ProfilingSession;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.pde.ui.launcher.OSGiLaunchConfigurationDelegate;

public class EquinoxDelegate extends OSGiLaunchConfigurationDelegate {
	private ProfilingSession session;

	public void launch(ILaunchConfiguration configuration, String mode,
			ILaunch launch, IProgressMonitor monitor) throws CoreException
	{
		session = ProfilingSession.createProfilingSession(this, configuration, getProjectsForProblemSearch(configuration, ""));
		if (!session.sendProfilingRequest()) {
			return;
		}
		super.launch(session.getModifiedWorkbenchLaunchConfiguration(configuration), "run", launch, monitor);
	}
}
