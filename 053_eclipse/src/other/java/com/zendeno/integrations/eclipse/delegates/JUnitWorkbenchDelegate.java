/*
 * Routes a PDE JUnit workbench launch through a RemoteLauncher from the plugin's session manager,
 * created with true as its last argument. launch stores the launcher and hands its bootpath copy
 * of the configuration to the PDE JUnit delegate. getVMSpecificAttributesMap reads that stored
 * launcher, so launch must run first.
 */
package com.zendeno.integrations.eclipse.delegates;

import com.zendeno.integrations.eclipse.EclipsePlugin;
import com.zendeno.integrations.eclipse.launch.RemoteLauncher;

import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.pde.launching.JUnitLaunchConfigurationDelegate;

public class JUnitWorkbenchDelegate extends JUnitLaunchConfigurationDelegate {
    private RemoteLauncher session;

    @Override
    public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
        session = EclipsePlugin.getSessionManager().createLauncher(this, configuration, launch, true);
        // When shouldLaunch() returns false, the test workbench is not started.
        if (!session.shouldLaunch()) return;
        // The parent receives the launcher's bootpath copy and the fixed mode "run", whatever mode
        // was requested.
        super.launch(session.createBootpathCopy(configuration), "run", launch, monitor);
    }

    @Override
    public Map getVMSpecificAttributesMap(ILaunchConfiguration configuration) throws CoreException {
        // session is null until launch sets it; calling this first throws NullPointerException.
        return session.addBootpath(super.getVMSpecificAttributesMap(configuration));
    }
}
