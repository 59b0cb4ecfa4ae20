/*
 * Routes a TestNG launch through a RemoteLauncher session from the plugin's session manager,
 * passing true as the session's last argument. launch stores the session and hands its working
 * copy of the configuration to the TestNG delegate. getVMSpecificAttributesMap reads that session,
 * so launch must run first.
 */
package com.zendeno.integrations.eclipse.delegates;

import com.zendeno.integrations.eclipse.EclipsePlugin;
import com.zendeno.integrations.eclipse.launch.RemoteLauncher;

import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.testng.eclipse.launch.TestNGLaunchConfigurationDelegate;

public class TestngDelegate extends TestNGLaunchConfigurationDelegate {
    private RemoteLauncher session;

    @Override
    public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
        session = EclipsePlugin.getSessionManager().createLaunchSession(this, configuration, launch, true);
        // A false result from the session's launch() stops the TestNG run before it starts.
        if (!session.launch()) return;
        // The parent always runs in "run" mode, on the session's working copy.
        super.launch(session.createWorkingCopy(configuration), "run", launch, monitor);
    }

    @Override
    public Map getVMSpecificAttributesMap(ILaunchConfiguration configuration) throws CoreException {
        // Requires session to be set by an earlier launch call on this instance, or a
        // NullPointerException follows.
        return session.addBootpath(super.getVMSpecificAttributesMap(configuration));
    }
}
