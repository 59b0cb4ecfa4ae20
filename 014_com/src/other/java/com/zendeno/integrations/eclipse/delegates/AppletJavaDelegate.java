/*
 * Runs an applet launch through the JDT applet delegate, but first hands this delegate and the
 * configuration to c.a and stops if e() on the returned f is false. launch keeps that f in a field
 * and starts the superclass with a(configuration). getVMSpecificAttributesMap passes the
 * superclass map through a(...) on the same object, so launch must set the field before the map is
 * asked for.
 */
package com.zendeno.integrations.eclipse.delegates;

import com.zendeno.integrations.eclipse.a.c;
import com.zendeno.integrations.eclipse.a.f;

import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jdt.internal.launching.JavaAppletLaunchConfigurationDelegate;

/**
 * Java applet run configuration
 */
public class AppletJavaDelegate extends JavaAppletLaunchConfigurationDelegate {

	// a reference, such that getVMSpecificAttributesMap() can retrieve the information
	private f profiler;

	/**
	 * @see org.eclipse.debug.core.model.ILaunchConfigurationDelegate#launch(org.eclipse.debug.core.ILaunchConfiguration,
	 *      java.lang.String, org.eclipse.debug.core.ILaunch,
	 *      org.eclipse.core.runtime.IProgressMonitor)
	 */
	public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch,
			IProgressMonitor monitor) throws CoreException {
		profiler = c.a(this,
				configuration, false);
		if (!profiler.e()) {
			return;
		}

		// The mode argument is dropped, and the superclass always receives "run".
		super.launch(profiler.a(configuration), "run", launch,
				monitor);
	}

	/**
	 * @see org.eclipse.jdt.launching.AbstractVMRunnerConfigurationDelegate#getVMSpecificAttributesMap(org.eclipse.debug.core.ILaunchConfiguration)
	 */
	public Map getVMSpecificAttributesMap(ILaunchConfiguration configuration)
			throws CoreException {
		return profiler.a(super.getVMSpecificAttributesMap(configuration));
	}

}
