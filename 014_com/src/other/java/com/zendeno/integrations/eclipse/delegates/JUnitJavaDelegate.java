/*
 * Runs a JDT JUnit launch behind the same check as the plain Java delegates, but with true as the
 * third argument to c.a. The returned f is kept in a field. launch aborts when its e() is false
 * and otherwise passes a(configuration) to the superclass. getVMSpecificAttributesMap then runs
 * the superclass map through a(...) on that same object.
 */
package com.zendeno.integrations.eclipse.delegates;

import com.zendeno.integrations.eclipse.a.c;
import com.zendeno.integrations.eclipse.a.f;

import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jdt.junit.launcher.JUnitLaunchConfigurationDelegate;

/**
 * Java JUnit run configuration
 */
public class JUnitJavaDelegate extends JUnitLaunchConfigurationDelegate {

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

        super.launch(profiler.a(configuration), "run", launch, monitor);
    }

    /**
     * @see org.eclipse.jdt.launching.AbstractVMRunnerConfigurationDelegate#getVMSpecificAttributesMap(org.eclipse.debug.core.ILaunchConfiguration)
     */
    public Map getVMSpecificAttributesMap(ILaunchConfiguration configuration)
            throws CoreException {
        // Depends on launch having already stored profiler, because the field is null until launch
        // assigns it.
        return profiler.a(super.getVMSpecificAttributesMap(configuration));
    }

}
