/*
 * Adds one argument to the VM arguments of a local server launch. Servers with no VM install
 * location are skipped, and the rest go ahead only when e() on c.a() is true. The argument is
 * built from the plug-in's parameter template with the port from g() and is appended after any
 * existing arguments.
 */
package com.zendeno.integrations.eclipse.delegates;

import com.zendeno.integrations.eclipse.EclipsePlugin;
import com.zendeno.integrations.eclipse.a.c;
import com.zendeno.integrations.eclipse.a.g;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.VMRunnerConfiguration;
import org.eclipse.jst.server.core.ServerProfilerDelegate;

/**
 * This class is responsible for editing the VM arguments before a local server is run.
 */
public class ServerZendeNoDelegate extends ServerProfilerDelegate {

	public void process(ILaunch launch, IVMInstall install, VMRunnerConfiguration config,
			IProgressMonitor monitor) throws CoreException {

		if (install == null || install.getInstallLocation() == null) {
			return;
		}

		g profilingSettings = c.a();
		if (!profilingSettings.e()) {
			return;
		}

		String startParams = EclipsePlugin.getDefault().queryProfilingParameters(
				install.getInstallLocation().getAbsolutePath());

		if (startParams == null) {
			startParams = "-agentlib:jprofilerti=${PARAM}";
		}

		// Only the first ${PARAM} is replaced, and a template without one is appended unchanged.
		// For example, if g() gives 8849, ${PARAM} becomes port=8849.
		startParams = startParams.replaceFirst("\\$\\{PARAM\\}", "port="
				+ profilingSettings.g());

		String[] vmArgs = config.getVMArguments();
		if (vmArgs == null) {
			vmArgs = new String[0];
		}
		// The array grows by one: ["-Xmx512m"] becomes ["-Xmx512m", startParams], and a null array
		// from getVMArguments counts as empty.
		String[] newVMArgs = new String[vmArgs.length + 1];
		System.arraycopy(vmArgs, 0, newVMArgs, 0, vmArgs.length);
		newVMArgs[vmArgs.length] = startParams;
		config.setVMArguments(newVMArgs);

		System.out.println(config);
		System.out.println(launch);

	}

}
