// Stand-in for the WTP server profiler delegate, which only the Eclipse host (Web Tools Platform) supplies.
package org.eclipse.jst.server.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.VMRunnerConfiguration;

/**
 * A profiler taking part in a server launch: before the server's VM is started, the host hands the
 * VM runner configuration to {@link #process} so that the profiler can change its arguments.
 */
public abstract class ServerProfilerDelegate {
    public abstract void process(ILaunch launch, IVMInstall install, VMRunnerConfiguration configuration,
            IProgressMonitor monitor) throws CoreException;
}
