/*
 * Routes a JDT JUnit launch through a RemoteLauncher session from the plugin's session manager,
 * passing true as the session's last argument. launch stores the session and hands its working
 * copy of the configuration to the JUnit delegate. getVMSpecificAttributesMap depends on that
 * stored session, so launch must run first.
 */
package com.zendeno.integrations.eclipse.delegates;

import com.zendeno.integrations.eclipse.EclipsePlugin;
import com.zendeno.integrations.eclipse.launch.RemoteLauncher;

import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jdt.junit.launcher.JUnitLaunchConfigurationDelegate;

public class JUnitJavaDelegate extends JUnitLaunchConfigurationDelegate {
    private RemoteLauncher session;

    @Override
    public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
        session = EclipsePlugin.getSessionManager().createLaunchSession(this, configuration, launch, true);
        // A false result from the session's launch() ends the launch here without starting the
        // test run.
        if (!session.launch()) return;
        // Whatever mode was requested, the parent is invoked in "run" mode with the session's
        // working copy.
        super.launch(session.createWorkingCopy(configuration), "run", launch, monitor);

    }

    @Override
    public Map getVMSpecificAttributesMap(ILaunchConfiguration configuration) throws CoreException {
        // Uses the session stored by launch; calling this before launch on the same instance
        // throws NullPointerException.
        return session.addBootpath(super.getVMSpecificAttributesMap(configuration));
    }
}
