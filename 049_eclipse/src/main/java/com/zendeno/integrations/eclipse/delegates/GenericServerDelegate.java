/*
 * Adds profiling to generic server launches. launch builds a ProfilingSession from the
 * configuration and sends its request, stopping if that fails. Otherwise it runs the inherited
 * launch in "run" mode with the configuration the session hands back.
 */
package com.zendeno.integrations.eclipse.delegates;

import com.zendeno.integrations.eclipse.internal.ProfilingSession;

import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jst.server.generic.core.internal.GenericServerLaunchConfigurationDelegate;

public class GenericServerDelegate extends GenericServerLaunchConfigurationDelegate {
	/**
	 * Replaced on every launch and read by getVMSpecificAttributesMap, so that method relies on
	 * launch having run first on this instance.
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
