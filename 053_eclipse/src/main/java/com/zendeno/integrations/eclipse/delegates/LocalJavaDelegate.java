/*
 * Routes a plain local Java application launch through a RemoteLauncher session from the plugin's
 * session manager. launch stores the session and hands its working copy of the configuration to
 * JavaLaunchDelegate. getVMSpecificAttributesMap reads that session, so it only works after launch
 * has run on this instance.
 */
package com.zendeno.integrations.eclipse.delegates;

import com.zendeno.integrations.eclipse.EclipsePlugin;
import com.zendeno.integrations.eclipse.launch.RemoteLauncher;

import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jdt.launching.JavaLaunchDelegate;

public class LocalJavaDelegate extends JavaLaunchDelegate {
    private RemoteLauncher session;

    @Override
    public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
        session = EclipsePlugin.getSessionManager().createLaunchSession(this, configuration, launch, false);
        // If the session's launch() returns false, nothing is started.
        if (!session.launch()) return;
        // The requested mode is replaced by "run"; the configuration passed on is the session's
        // working copy.
        super.launch(session.createWorkingCopy(configuration), "run", launch, monitor);
    }

    @Override
    public Map getVMSpecificAttributesMap(ILaunchConfiguration configuration) throws CoreException {
        // session is null until launch assigns it, so this requires launch to have been called
        // first.
        return session.addBootpath(super.getVMSpecificAttributesMap(configuration));
    }
}
