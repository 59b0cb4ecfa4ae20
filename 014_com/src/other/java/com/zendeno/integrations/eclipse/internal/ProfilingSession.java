/*
 * Prepares and tracks one profiling run started from an Eclipse launch. A factory builds the
 * session, gathers the launch's source folders, class path and Java home, and registers the
 * session with the plugin. sendProfilingRequest then picks a free port, asks whether to open a new
 * window, loads the agent argument template and sends a remote profiling request tagged with the
 * session id. The getModified methods rewrite copies of the launch configuration, or its attribute
 * map, so the launched VM loads the agent with the same port, agent.jar and native library
 * directory. The agent and library rewrites read the template and port that sendProfilingRequest
 * sets, so that call must succeed first.
 */
package com.zendeno.integrations.eclipse.internal;

import com.zendeno.integrations.util.ZendeNoPaths;
import com.zendeno.integrations.eclipse.EclipsePlugin;
import com.zendeno.integrations.protocol.Connector;
import com.zendeno.integrations.protocol.NavigationRequest;
import com.zendeno.integrations.protocol.RemoteProfilingRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;
import org.eclipse.debug.core.sourcelookup.ISourceLookupDirector;
import org.eclipse.debug.core.sourcelookup.containers.DefaultSourceContainer;
import org.eclipse.debug.core.sourcelookup.containers.FolderSourceContainer;
import org.eclipse.jdt.core.IJavaModel;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.internal.launching.JavaSourceLookupDirector;
import org.eclipse.jdt.launching.AbstractJavaLaunchConfigurationDelegate;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.LibraryLocation;
import org.eclipse.jdt.launching.sourcelookup.containers.JavaProjectSourceContainer;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.pde.internal.ui.launcher.LauncherUtils;
import org.eclipse.pde.internal.ui.launcher.WorkbenchLaunchConfigurationDelegate;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;

/**
 * A profiling session.
 */
public class ProfilingSession {
	private ILaunchConfiguration configuration;
	/**
	 * Chosen in sendProfilingRequest and reused in the agent argument, so the request and the
	 * launched VM agree on the port.
	 */
	private int port;
	private SourceNavigator navigator;
	private String sessionId;
	/**
	 * Null when source collection throws a CoreException, empty when the lookup director cannot be
	 * set up, and left null for non-Java delegates.
	 */
	private File[] sourceFiles;
	/**
	 * Class path entries followed by the VM's default libraries; null when lookup throws or the
	 * delegate is not a Java launch delegate.
	 */
	private File[] classpathFiles;
	/**
	 * Set from the launch's VM install; while it is null, getJavaHome falls back to the running
	 * VM's java.home.
	 */
	private String javaHome;
    /**
     * Null until sendProfilingRequest runs. Its ${PARAM} placeholder is later replaced by the port
     * option.
     */
    private String agentArgsTemplate = null;
		

	public static ProfilingSession createProfilingSession(final ILaunchConfigurationDelegate launchConfigurationDelegate, final ILaunchConfiguration configuration)  throws CoreException {
		return newSession(launchConfigurationDelegate, configuration, null, 0);
	}

    public static ProfilingSession createProfilingSession(final ILaunchConfigurationDelegate launchConfigurationDelegate, final ILaunchConfiguration configuration, final int jpSessionId)  throws CoreException {
        return newSession(launchConfigurationDelegate, configuration, null, jpSessionId);
    }
	
	public static ProfilingSession createProfilingSession(final ILaunchConfigurationDelegate launchConfigurationDelegate, final ILaunchConfiguration configuration, final IProject[] projects)  throws CoreException {
		return newSession(launchConfigurationDelegate, configuration, projects, 0);
	}
		
	/**
	 * Every factory funnels through here, so each session is registered with the plugin before the
	 * caller receives it.
	 */
	private static ProfilingSession newSession(final ILaunchConfigurationDelegate launchConfigurationDelegate, final ILaunchConfiguration configuration, final IProject[] projects, final int jpSessionId)  throws CoreException {
        ProfilingSession ps = new ProfilingSession(launchConfigurationDelegate, configuration, projects, jpSessionId);
        EclipsePlugin.getDefault().registerProfilingSession(ps);
        return ps;
    }
	
	private ProfilingSession(final ILaunchConfigurationDelegate launchConfigurationDelegate, final ILaunchConfiguration configuration, final IProject[] projects, final int jpSessionId) throws CoreException {
		this.configuration = configuration;
		// Milliseconds since the epoch at creation; it is sent as the request id in
		// sendProfilingRequest.
		this.sessionId = String.valueOf(System.currentTimeMillis());
        
		List projectList = new ArrayList();
		// Without projects, the navigator is built over an empty array. Only entries for which the
		// Java model yields a non-null project are kept.
		if (projects != null) {
			IJavaModel jm = JavaCore.create(ResourcesPlugin.getWorkspace().getRoot());
			for (int i = 0; i < projects.length; i++) {
				IJavaProject jp = jm.getJavaProject(projects[i].getName());
				if (jp != null)
					projectList.add(jp);
			}
		}
		
		// Java launches collect sources first, then the class path. findClasspathFiles also
		// records javaHome from the launch's VM install.
		if (launchConfigurationDelegate instanceof AbstractJavaLaunchConfigurationDelegate) {
			AbstractJavaLaunchConfigurationDelegate delegate = (AbstractJavaLaunchConfigurationDelegate)launchConfigurationDelegate;
			delegate.getJavaProject(configuration);
			sourceFiles = findSourceFiles();
			classpathFiles = findClasspathFiles(delegate);
		}
		else if (launchConfigurationDelegate instanceof WorkbenchLaunchConfigurationDelegate) {
			IVMInstall vmInstall = LauncherUtils.createLauncher(configuration);
			if (vmInstall != null) {
				File installLocation = vmInstall.getInstallLocation();
				if (installLocation != null)
					javaHome = installLocation.getAbsolutePath();
			}
		}
			
		this.navigator = new SourceNavigator((IJavaProject[])projectList.toArray(new IJavaProject[projectList.size()]));
	}
	
	public String getId() {
		return sessionId;
	}
	
	public void cancel() {
	}

	/**
	 * With no navigator the request is reported as not handled.
	 */
	public boolean navigateTo(final NavigationRequest navigationRequest) {
		if (navigator != null)
			return navigator.navigateTo(navigationRequest);
		else
			return false;
	}

	public boolean sendProfilingRequest() {
		// Nothing is sent unless the connector initialises. A cancelled dialog also returns false,
		// but only after a port has been reserved.
		if (!EclipsePlugin.getDefault().initConnector())
			return false;
		port = Connector.findUnusedPort();
		final int choice = askOpenNewWindow();
		if (choice == 0)
			return false;
		// The JFace constant YES_ID is 2, so a "Yes" answer, whether given now or stored, asks for
		// a new window. NO_ID (3) reuses the current one.
		final boolean newWindow = choice == 2;
		// A one-element array lets the inner runnable report failure back to this method, since it
		// cannot assign a local variable.
		final boolean[] success = { true };
		// syncExec blocks until the UI thread has finished the whole request, so success[0] is
		// final when it is returned.
		EclipsePlugin.getDefault().getDisplay().syncExec(new Runnable() {
			public void run() {
				IProgressService progressService = PlatformUI.getWorkbench().getProgressService();
				try {
					progressService.busyCursorWhile(new IRunnableWithProgress() {
						public void run(IProgressMonitor monitor) {
							monitor.beginTask("Launching ZendeNo", IProgressMonitor.UNKNOWN);
							// The template depends on the Java home of the launch, falling back to
							// the running VM. The default template puts the VM in interpreted mode
							// and loads the profiling agent library.
							agentArgsTemplate = EclipsePlugin.getDefault().queryProfilingParameters(getJavaHome());
							if (agentArgsTemplate == null) {
                                agentArgsTemplate = "-Xint -Xrunjprofiler:${PARAM}";
							}
							RemoteProfilingRequest request = new RemoteProfilingRequest(newWindow, configuration.getName(), 
									sourceFiles, classpathFiles, configuration.getName(), null, port);
							request.setId(sessionId);
							EclipsePlugin.getDefault().sendProfilingRequest(request);
							monitor.done();
						}
					});
				} catch (Exception ex) {
					// Any failure, including an error thrown inside busyCursorWhile, is printed
					// and turns the result into false.
					ex.printStackTrace();
					success[0] = false;
				}
			}
		});
		return success[0];
	}

	private String getJavaHome() {
		if (javaHome != null)
			return javaHome;
		return System.getProperty("java.home");
	}

	private int askOpenNewWindow() {
		IPreferenceStore store = EclipsePlugin.getDefault().getPreferenceStore();
		// An unset preference reads as 0, which matches neither constant, so the dialog is shown
		// until a remembered answer exists.
		int choice = store.getInt("openNewWindow");
		if (choice != IDialogConstants.YES_ID && choice != IDialogConstants.NO_ID) {
			final int[] result = { 0 };
			EclipsePlugin.getDefault().getDisplay().syncExec(new Runnable() {
				public void run() {
					MessageDialogWithToggle messageDialogWithToggle = MessageDialogWithToggle.openYesNoCancelQuestion(
							EclipsePlugin.getDefault().getParentShell(),
							"ZendeNo integration", "Do you want to open a new window in ZendeNo?",
							"Don't ask me again", false, null, null);
					int returnCode = messageDialogWithToggle.getReturnCode();
					if (returnCode == IDialogConstants.YES_ID)
						result[0] = IDialogConstants.YES_ID;
					else if (returnCode == IDialogConstants.NO_ID)
						result[0] = IDialogConstants.NO_ID;
					else
						result[0] = 0;
					// Only Yes or No answers with the toggle ticked are stored. A cancel yields 0
					// and is never persisted.
					if (result[0] > 0 && messageDialogWithToggle.getToggleState()) {
						store.setValue("openNewWindow", result[0]);
						EclipsePlugin.getDefault().savePluginPreferences();
					}
				}
			});
			choice = result[0];
		}
		return choice;
	}

	/**
	 * Works in place on the given map when it is non-null. agent.jar always comes first. If a boot
	 * path is already set, for example ["x.jar"], it becomes [agent.jar, "x.jar"]. Otherwise the
	 * prepend list becomes agent.jar followed by any existing prepend entries.
	 */
	public Map getModifiedAttributesMap(final Map originalAttributes) {
		Map attributesMap = originalAttributes;
		if (attributesMap == null)
			attributesMap = new HashMap(1);
		List bootPath = new ArrayList();
		bootPath.add(getAgentJarPath());
		String[] oldBootPath =  (String[])attributesMap.get(IJavaLaunchConfigurationConstants.ATTR_BOOTPATH);
		if (oldBootPath != null && oldBootPath.length > 0) {
			bootPath.addAll(Arrays.asList(oldBootPath));
			attributesMap.put(IJavaLaunchConfigurationConstants.ATTR_BOOTPATH, (String[])bootPath.toArray(new String[bootPath.size()]));
		}
		else {
			String[] oldBootPathPrepend =  (String[])attributesMap.get(IJavaLaunchConfigurationConstants.ATTR_BOOTPATH_PREPEND);
			if (oldBootPathPrepend != null)
				bootPath.addAll(Arrays.asList(oldBootPathPrepend));
			attributesMap.put(IJavaLaunchConfigurationConstants.ATTR_BOOTPATH_PREPEND, (String[])bootPath.toArray(new String[bootPath.size()]));
		}
		return attributesMap;
	}

	/**
	 * The original configuration stays untouched. The copy gets the library path and the agent
	 * argument placed before the user's VM arguments.
	 */
	public ILaunchConfiguration getModifiedJavaLaunchConfiguration(final ILaunchConfiguration configuration) throws CoreException {
		ILaunchConfigurationWorkingCopy workingCopy = configuration.copy("working copy");
		updateEnvironmentVariables(configuration, workingCopy);
		updateVmArguments(configuration, workingCopy);
		return workingCopy;
	}
	
	public ILaunchConfiguration getModifiedWorkbenchLaunchConfiguration(final ILaunchConfiguration configuration) throws CoreException {
		ILaunchConfigurationWorkingCopy workingCopy = configuration.copy("working copy");
		updateEnvironmentVariables(configuration, workingCopy);
		updateWorkbenchVmArguments(configuration, workingCopy);
		return workingCopy;
	}

	/**
	 * The library path variable becomes: configured value, ZendeNo library directory, then
	 * inherited system value. For example, a configured "A" and native "B" give "A:<lib>:B" on
	 * Unix.
	 */
	private void updateEnvironmentVariables(final ILaunchConfiguration configuration, final ILaunchConfigurationWorkingCopy workingCopy) throws CoreException {
		// The configured map is copied so that adding the path variable does not change the
		// original configuration's attribute.
		Map environment = configuration.getAttribute(ILaunchManager.ATTR_ENVIRONMENT_VARIABLES, (Map)null);
		if (environment == null) {
			environment = new HashMap();
		} else {
            environment = new HashMap(environment);
        }
		
        // Fall back to the environment read by ZendeNoPaths if the native environment is empty
        Map nativeEnv = new HashMap(DebugPlugin.getDefault().getLaunchManager().getNativeEnvironment());
        if (nativeEnv.isEmpty() && ZendeNoPaths.canReadEnvironment()) {
            nativeEnv.putAll(ZendeNoPaths.getEnvironment());
        }
        
        String pathVariableName = ZendeNoPaths.getLibraryPathVariableName();
		String pathEnvironment = null;
		// The first key matching the variable name wins, compared without case on case-insensitive
		// platforms. The configured map below is looked up with the exact name only.
		for (Iterator iterator = nativeEnv.keySet().iterator(); iterator.hasNext(); ) {
			String key = (String)iterator.next();
			if ((ZendeNoPaths.isCaseInsensitiveEnvironment() && key.equalsIgnoreCase(pathVariableName)) || key.equals(pathVariableName)) {
				pathEnvironment = (String)nativeEnv.get(key);
				break;
			}
		}
		String pathEnvironmentSuffix = pathEnvironment == null ? "" : File.pathSeparator + pathEnvironment;
		
		String paths = getNativeLibraryPath() + pathEnvironmentSuffix;
		String oldPaths = (String)environment.get(pathVariableName);
		if (oldPaths != null)
			paths = oldPaths + File.pathSeparator + paths;
		environment.put(pathVariableName, paths);
		workingCopy.setAttribute(ILaunchManager.ATTR_ENVIRONMENT_VARIABLES, environment);
	}
	
	private void updateVmArguments(final ILaunchConfiguration configuration, final ILaunchConfigurationWorkingCopy workingCopy) throws CoreException {
		// The space is only added when there are user arguments. For example, agent "-Xint
		// -Xrunjprofiler:port=8849" and user "-Xmx512m" give "-Xint -Xrunjprofiler:port=8849
		// -Xmx512m".
		String vmArguments = configuration.getAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, "");
		if (vmArguments.length() > 0)
			vmArguments = " " + vmArguments;
		String argString = getAgentArgument() + vmArguments;
		workingCopy.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, argString);
	}
	
	/**
	 * Workbench launches keep their arguments under "vmargs" and get no boot path attribute map,
	 * so agent.jar is appended to the boot class path here, quoted to survive spaces in the path.
	 */
	private void updateWorkbenchVmArguments(final ILaunchConfiguration configuration, final ILaunchConfigurationWorkingCopy workingCopy) throws CoreException {
		String vmArguments = configuration.getAttribute("vmargs", "");
		if (vmArguments.length() > 0)
			vmArguments = " " + vmArguments;
		String argString = getAgentArgument() + " \"-Xbootclasspath/a:" + getAgentJarPath() + "\"" + vmArguments;
		workingCopy.setAttribute("vmargs", argString);
	}

	private String getNativeLibraryPath() {
	    // The platform-specific library directory is derived from the agent template, so this must
	    // run after sendProfilingRequest has set it.
	    return EclipsePlugin.getDefault().getZendeNoBaseDirectory() + File.separator + ZendeNoPaths.getLibraryDirectory(ZendeNoPaths.resolvePlatform(agentArgsTemplate));
	}

	private String getAgentArgument() {
        // The placeholder is escaped for the regex, and only its first occurrence is replaced. For
        // example, "-Xint -Xrunjprofiler:${PARAM}" with port 8849 becomes "-Xint
        // -Xrunjprofiler:port=8849".
        return agentArgsTemplate.replaceFirst("\\$\\{PARAM\\}", "port=" + port);
	}

	private String getAgentJarPath() {
		return EclipsePlugin.getDefault().getZendeNoBaseDirectory() + File.separator + "agent.jar";
	}
	
	private File[] findSourceFiles() {
		try {
			ArrayList sourceFiles = new ArrayList();
			ISourceLookupDirector javaSourceLocator = null;
			try {
				javaSourceLocator = new JavaSourceLookupDirector();
				// The director uses the standard JDT Java source path computer, so its default
				// containers match what a debug launch of this configuration would search.
				javaSourceLocator.setSourcePathComputer(DebugPlugin.getDefault().getLaunchManager().getSourcePathComputer("org.eclipse.jdt.launching.sourceLookup.javaSourcePathComputer"));
				javaSourceLocator.initializeDefaults(configuration);
			} catch (Exception ex) {
				return new File[0];
			}
			// Only folder containers contribute locations, so source in archives or other
			// container types is not included.
			collectSourceFolders(javaSourceLocator.getSourceContainers(), sourceFiles);
			return (File[])sourceFiles.toArray(new File[sourceFiles.size()]);
		} catch (CoreException ex) {
			return null;
		}
	}
	
	/**
	 * Recurses through Java project and default containers, which only group other containers.
	 * Each folder container adds its filesystem location, and all other container types are
	 * skipped.
	 */
	private void collectSourceFolders(final ISourceContainer[] sourceContainers, final ArrayList sourceFiles) throws CoreException {
		for (int i = 0; i < sourceContainers.length; i++) {
			ISourceContainer sourceContainer = sourceContainers[i];
			if (sourceContainer instanceof JavaProjectSourceContainer || sourceContainer instanceof DefaultSourceContainer)
				collectSourceFolders(sourceContainer.getSourceContainers(), sourceFiles);
			if (sourceContainer instanceof FolderSourceContainer) {
				String location = ((FolderSourceContainer)sourceContainer).getContainer().getLocation().toOSString();
				sourceFiles.add(new File(location));
			}
		}
	}

	private File[] findClasspathFiles(final AbstractJavaLaunchConfigurationDelegate delegate) {
		try {
			String[] classpath = delegate.getClasspath(configuration);
			IVMInstall vmInstall = delegate.getVMInstall(configuration);
			File installLocation = vmInstall.getInstallLocation();
			if (installLocation != null) 
				javaHome = installLocation.getAbsolutePath();
			// The VM's default libraries are appended to the class path
			LibraryLocation[] libraries = vmInstall.getVMInstallType().getDefaultLibraryLocations(installLocation);
			if (libraries == null)
				libraries = new LibraryLocation[0]; 
			// Libraries follow the class path entries. For example, 3 entries and 2 libraries give
			// 5 files, with the libraries at indexes 3 and 4.
			File[] classpathFiles = new File[classpath.length + libraries.length];
			for (int i = 0; i < classpath.length; i++) 
				classpathFiles[i] = new File(classpath[i]);
			for (int i = 0; i < libraries.length; i++) 
				classpathFiles[classpath.length + i] = new File(libraries[i].getSystemLibraryPath().toOSString());
			return classpathFiles;
		} catch (Exception ex) {
			// Any failure, such as a missing VM install, yields null, even after javaHome may
			// already have been set above.
			return null;
		}
	}
}
