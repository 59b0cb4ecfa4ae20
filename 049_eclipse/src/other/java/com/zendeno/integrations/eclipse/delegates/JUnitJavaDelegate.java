/*
 * Adds profiling to JUnit launches. launch creates a ProfilingSession, sends its request and stops
 * on failure. Otherwise it runs the inherited JUnit launch in "run" mode on the session's modified
 * configuration.
 */
package com.zendeno.integrations.eclipse.delegates;

import com.zendeno.integrations.eclipse.internal.ProfilingSession;

import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jdt.junit.launcher.JUnitLaunchConfigurationDelegate;

public class JUnitJavaDelegate extends JUnitLaunchConfigurationDelegate {
	/**
	 * Stored by launch and then used by getVMSpecificAttributesMap to rewrite the inherited VM
	 * attributes, so launch must run on this instance first.
	 */
	private ProfilingSession session;

	public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch,
			IProgressMonitor monitor) throws CoreException
	{
		session = ProfilingSession.createProfilingSession(this, configuration);
		if (!session.sendProfilingRequest()) {
			return;
		}
		super.launch(session.getModifiedLaunchConfiguration(configuration), "run", launch, monitor);
	}

	public Map getVMSpecificAttributesMap(ILaunchConfiguration configuration) throws CoreException {
		return session.getModifiedAttributesMap(super.getVMSpecificAttributesMap(configuration));
	}
}
