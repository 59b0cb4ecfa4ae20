/*
 * Starts an Eclipse application launch the same way as the Equinox delegate. c.a receives this
 * delegate, the configuration and the projects from getProjectsForProblemSearch. A false e() on
 * the returned f stops the launch; otherwise b(configuration) goes to the PDE superclass.
 */
package com.zendeno.integrations.eclipse.delegates;

import com.zendeno.integrations.eclipse.a.c;
import com.zendeno.integrations.eclipse.a.f;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.pde.launching.EclipseApplicationLaunchConfiguration;

/**
 * Eclipse execution configuration
 */
public class WorkbenchDelegate extends EclipseApplicationLaunchConfiguration {

	private f profiler;
	
	/**
	 * @see org.eclipse.debug.core.model.ILaunchConfigurationDelegate#launch(org.eclipse.debug.core.ILaunchConfiguration,
	 *      java.lang.String, org.eclipse.debug.core.ILaunch,
	 *      org.eclipse.core.runtime.IProgressMonitor)
	 */
	public void launch(ILaunchConfiguration configuration, String mode,
			ILaunch launch, IProgressMonitor monitor) throws CoreException {

		profiler = c
				.a(this, configuration,
						getProjectsForProblemSearch(configuration, ""));
		if (!profiler.e()) {
			return;
		}

		// The mode passed in is ignored, and "run" is always used.
		super.launch(profiler.b(configuration), "run", launch,
				monitor);
	}

}
