/*
 * Runs PDE JUnit plug-in tests under the profiler: launch creates a profiling session, sends its
 * request, then hands a modified configuration to the normal JUnit launch.
 */
package com.zendeno.integrations.eclipse.delegates;

import com.zendeno.integrations.eclipse.internal.ProfilingSession;

import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.pde.launching.JUnitLaunchConfigurationDelegate;

public class JUnitWorkbenchDelegate extends JUnitLaunchConfigurationDelegate {

	private ProfilingSession profilingSession;

	public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
		// Unlike the workbench and OSGi delegates, no project list is passed to the session.
		profilingSession = ProfilingSession.createProfilingSession(this, configuration);
		// A false result cancels the launch; otherwise it always runs in "run" mode, whatever mode
		// was requested.
		if (!profilingSession.sendProfilingRequest()) {
			return;
		}
		super.launch(profilingSession.getModifiedWorkbenchLaunchConfiguration(configuration), "run", launch, monitor);
	}

    /**
     * Routes the inherited VM-specific attributes through the session; this relies on launch
     * having assigned profilingSession before the attributes are requested.
     */
    public Map getVMSpecificAttributesMap(ILaunchConfiguration configuration) throws CoreException {
    	return profilingSession.getModifiedAttributesMap(super.getVMSpecificAttributesMap(configuration));
    }

}
