/*
 * Starts an OSGi framework launch only after c.a returns an f whose e() is true; c.a is given this
 * delegate, the configuration and the projects from getProjectsForProblemSearch. The configuration
 * is then passed through b(...) and handed to the PDE superclass.
 */
package com.zendeno.integrations.eclipse.delegates;

import com.zendeno.integrations.eclipse.a.c;
import com.zendeno.integrations.eclipse.a.f;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.pde.launching.OSGiLaunchConfigurationDelegate;

/**
 * Equinox execution configuration
 */
public class EquinoxDelegate extends OSGiLaunchConfigurationDelegate {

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

		// Whatever mode was requested, the superclass launches in "run" mode.
		super
				.launch(profiler.b(configuration), "run", launch,
						monitor);
	}

}
