/*
 * Runs a PDE JUnit plug-in test launch and keeps the f returned by c.a(this, configuration, true)
 * for later use. When e() on it is false, the launch ends without starting anything. Otherwise
 * b(configuration) goes to the superclass, where the JDT delegates use a(configuration).
 */
package com.zendeno.integrations.eclipse.delegates;

import com.zendeno.integrations.eclipse.a.c;
import com.zendeno.integrations.eclipse.a.f;

import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.pde.launching.JUnitLaunchConfigurationDelegate;

/**
 * JUnit plug-in test run configuration
 */
public class JUnitWorkbenchDelegate extends JUnitLaunchConfigurationDelegate {

	// a reference, such that getVMSpecificAttributesMap() can retrieve the information
	private f profiler;


	/**
     * @see org.eclipse.debug.core.model.ILaunchConfigurationDelegate#launch(org.eclipse.debug.core.ILaunchConfiguration,
     *      java.lang.String, org.eclipse.debug.core.ILaunch,
     *      org.eclipse.core.runtime.IProgressMonitor)
     */
	public void launch(ILaunchConfiguration configuration, String mode,
			ILaunch launch, IProgressMonitor monitor) throws CoreException {

		profiler = c
				.a(this, configuration, true);
		if (!profiler.e()) {
			return;
		}

		// The requested mode is ignored, and "run" is always used.
		super.launch(profiler.b(configuration), "run", launch, monitor);
    }

	
    /**
     * @see org.eclipse.jdt.launching.AbstractVMRunnerConfigurationDelegate#getVMSpecificAttributesMap(org.eclipse.debug.core.ILaunchConfiguration)
     */
    public Map getVMSpecificAttributesMap(ILaunchConfiguration configuration)
            throws CoreException {
        // Reads the field that launch writes, so the superclass map can only be passed through
        // a(...) after launch has assigned profiler.
        return profiler.a(super.getVMSpecificAttributesMap(configuration));
    }

}
