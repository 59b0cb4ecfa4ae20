/*
 * Wraps the standard JDT Java application launch. launch asks c.a for an f with false as the third
 * argument, quits if its e() is false, and otherwise starts the superclass with the configuration
 * returned by a(configuration). The same f, held in a field, later rewrites the superclass
 * VM-specific attribute map through a(...), so launch has to run first.
 */
package com.zendeno.integrations.eclipse.delegates;

import com.zendeno.integrations.eclipse.a.c;
import com.zendeno.integrations.eclipse.a.f;

import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jdt.launching.JavaLaunchDelegate;

/**
 * Java run configuration
 */
public class LocalJavaDelegate extends JavaLaunchDelegate {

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
				.a(this, configuration, false);
		if (!profiler.e()) {
			return;
		}

        // The mode is always "run", whatever the mode argument says.
        super.launch(profiler.a(configuration), "run", launch, monitor);
    }


    /**
     * @see org.eclipse.jdt.launching.AbstractVMRunnerConfigurationDelegate#getVMSpecificAttributesMap(org.eclipse.debug.core.ILaunchConfiguration)
     */
    public Map getVMSpecificAttributesMap(ILaunchConfiguration configuration)
            throws CoreException {
        return profiler.a(super.getVMSpecificAttributesMap(configuration));
    }

}
