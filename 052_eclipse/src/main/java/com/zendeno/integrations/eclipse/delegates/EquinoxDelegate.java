/*
 * Launches an OSGi framework under the profiler by wrapping the PDE OSGi launch: a profiling
 * session is built from the configuration and its problem-search projects, its request is sent,
 * and the normal launch then uses the session's modified configuration.
 */
package com.zendeno.integrations.eclipse.delegates;

import com.zendeno.integrations.eclipse.internal.ProfilingSession;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.pde.launching.OSGiLaunchConfigurationDelegate;

public class EquinoxDelegate extends OSGiLaunchConfigurationDelegate {

	private ProfilingSession profilingSession;

	/**
	 * Returns without launching when sendProfilingRequest reports false; otherwise it always
	 * launches in "run" mode, whatever mode was requested.
	 */
	public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
		profilingSession = ProfilingSession.createProfilingSession(this, configuration, getProjectsForProblemSearch(configuration, ""));
		if (!profilingSession.sendProfilingRequest()) {
			return;
		}
		super.launch(profilingSession.getModifiedWorkbenchLaunchConfiguration(configuration), "run", launch, monitor);
	}

}
