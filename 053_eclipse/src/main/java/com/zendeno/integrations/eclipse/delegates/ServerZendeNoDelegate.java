/*
 * Adds a profiling agent argument to the VM arguments of a server started through the JST server
 * profiler hook. process opens a default session, builds the agent option from a template and the
 * session's id, and appends it as the last VM argument of the runner configuration.
 */
package com.zendeno.integrations.eclipse.delegates;

import com.zendeno.integrations.eclipse.EclipsePlugin;
import com.zendeno.integrations.eclipse.launch.EclipseWtpSession;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.VMRunnerConfiguration;
import org.eclipse.jst.server.core.ServerProfilerDelegate;

public class ServerZendeNoDelegate extends ServerProfilerDelegate {
    public void process(ILaunch launch, IVMInstall install, VMRunnerConfiguration configuration, IProgressMonitor monitor) throws CoreException {
        // Without a VM install or its install location there is no path to look up VM parameters
        // for, so the configuration is left untouched.
        if (install == null || install.getInstallLocation() == null) return;

        EclipseWtpSession wtpSession = EclipsePlugin.getSessionManager().createDefaultSession();
        // A false launch() leaves the VM arguments unchanged.
        if (!wtpSession.launch()) return;

        String agentCommand =
                EclipsePlugin.getSessionManager().getVmParameters(install.getInstallLocation().getAbsolutePath());
        // A null result from the session manager falls back to this template.
        if (agentCommand == null) agentCommand = "-agentlib:jprofilerti=${PARAM}";
        // Only the first literal ${PARAM} is replaced. For example, with the fallback template and
        // getSessionId2() giving 8849, the result ends in "=port=8849".
        agentCommand = agentCommand.replaceFirst("\\$\\{PARAM}", "port=" + wtpSession.getSessionId2());

        // append the agent argument to the existing VM arguments
        String[] vmArguments = configuration.getVMArguments();
        // Treating null as empty lets the copy below work when no VM arguments were set.
        if (vmArguments == null) vmArguments = new String[0];

        // One extra slot, so the agent option always lands last. For example, ["-Xmx1g"] becomes
        // ["-Xmx1g", agentCommand].
        String[] newArgs = new String[vmArguments.length + 1];
        System.arraycopy(vmArguments, 0, newArgs, 0, vmArguments.length);
        newArgs[newArgs.length - 1] = agentCommand;
        
        configuration.setVMArguments(newArgs);
        
        System.out.println(configuration);
        System.out.println(launch);
    }
}
