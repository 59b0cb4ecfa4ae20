/*
 * Routes an applet launch through a RemoteLauncher session from the plugin's session manager.
 * launch stores the session, and then hands the session's working copy of the configuration to the
 * JDT applet delegate. getVMSpecificAttributesMap reads that stored session, so launch must run
 * first on the same instance.
 */
package com.zendeno.integrations.eclipse.delegates;

import com.zendeno.integrations.eclipse.EclipsePlugin;
import com.zendeno.integrations.eclipse.launch.RemoteLauncher;

import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jdt.internal.launching.JavaAppletLaunchConfigurationDelegate;

public class AppletJavaDelegate extends JavaAppletLaunchConfigurationDelegate {
    private RemoteLauncher session;

    @Override
    public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
        session = EclipsePlugin.getSessionManager().createLaunchSession(this, configuration, launch, false);
        // When the session's launch() returns false, the whole launch is abandoned and the parent
        // delegate is never called.
        if (!session.launch()) return;
        // The requested mode is dropped: the parent always receives "run", with the session's
        // working copy in place of the original configuration.
        super.launch(session.createWorkingCopy(configuration), "run", launch, monitor);
    }

    @Override
    public Map getVMSpecificAttributesMap(ILaunchConfiguration configuration) throws CoreException {
        // The parent's VM attribute map is passed through session.addBootpath; if launch has not
        // assigned session yet, this throws NullPointerException.
        return session.addBootpath(super.getVMSpecificAttributesMap(configuration));
    }
}
