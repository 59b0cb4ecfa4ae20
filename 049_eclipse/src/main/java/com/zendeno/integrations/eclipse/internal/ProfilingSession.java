/*
 * Links one Eclipse launch configuration to a profiling session in ZendeNo. The factory methods
 * build a session and register it with the plugin. The constructor collects Java projects, source
 * folders, classpath entries and a Java home, based on the kind of launch delegate.
 * sendProfilingRequest asks which window to use, then sends a RemoteProfilingRequest from the UI
 * thread and sets the agent options template and the port. The getModified* methods and
 * getModifiedAttributesMap then rewrite a copy of the launch attributes so the agent is loaded.
 * The two rewriting methods that build VM arguments and library paths read the template, so
 * sendProfilingRequest must run before them.
 */
package com.zendeno.integrations.eclipse.internal;

import com.zendeno.integrations.commands.NavigationCommand;
import com.zendeno.integrations.eclipse.launch.SourceNavigator;
import com.zendeno.integrations.util.ZendeNoLocator;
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
import org.eclipse.pde.internal.launching.launcher.VMHelper;
import org.eclipse.pde.launching.AbstractPDELaunchConfiguration;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;

/**
 * This class models a single profiling session.
 */
public class ProfilingSession
{
    /**
     * Built in the constructor for every session, possibly over an empty project array; navigateTo
     * hands all navigation requests to it.
     */
    private SourceNavigator sourceNavigator;
    /**
     * Zero means no port chosen yet; sendProfilingRequest then picks an unused one, and the same
     * value is later written into the agent argument as "port=N".
     */
    private int port;
    private ILaunchConfiguration launchConfiguration;
    /**
     * Set only for AbstractJavaLaunchConfigurationDelegate launches. They stay null for other
     * delegates, and each is null when its lookup fails with the exception it catches.
     */
    private File[] sourceFiles, classpathFiles;
    /**
     * Creation time in milliseconds as a decimal string; it is attached to the request through
     * setId.
     */
    private String sessionId;
    /**
     * Null until sendProfilingRequest fills it. It holds a "${PARAM}" placeholder that
     * buildAgentArgument replaces.
     */
    private String agentOptionsTemplate = null;
    /**
     * Taken from the launch's VM install when one is found; getJavaHome falls back to the running
     * JVM's java.home.
     */
    private String javaHome;

    /**
     * Port 0 defers the port choice to sendProfilingRequest.
     */
    public static ProfilingSession createProfilingSession(
            ILaunchConfigurationDelegate launchDelegate,
            ILaunchConfiguration launchConfiguration) throws CoreException {
        return createSession(launchDelegate, launchConfiguration, null, 0);
    }

    public static ProfilingSession createProfilingSession(
            ILaunchConfigurationDelegate launchDelegate,
            ILaunchConfiguration launchConfiguration, int port) throws CoreException {
        return createSession(launchDelegate, launchConfiguration, null, port);
    }

    /**
     * The given projects are used for navigation only when the delegate is not a Java delegate; a
     * Java delegate replaces them with its own project.
     */
    public static ProfilingSession createProfilingSession(
            ILaunchConfigurationDelegate launchDelegate,
            ILaunchConfiguration launchConfiguration,
            IProject[] projects) throws CoreException {
        return createSession(launchDelegate, launchConfiguration, projects, 0);
    }

    private static ProfilingSession createSession(
            ILaunchConfigurationDelegate launchDelegate,
            ILaunchConfiguration launchConfiguration, IProject[] projects, int port)
        throws CoreException
    {
        // The session is registered only after the constructor returns, so the plugin receives a
        // fully built object.
        ProfilingSession session = new ProfilingSession(launchDelegate, launchConfiguration, projects, port);
        EclipsePlugin.getDefault().registerProfilingSession(session);
        return session;
    }

    private ProfilingSession(ILaunchConfigurationDelegate launchDelegate,
            ILaunchConfiguration launchConfiguration, IProject[] projects, int port)
        throws CoreException
    {
        this.launchConfiguration = launchConfiguration;
        this.port = port;
        this.sessionId = String.valueOf(System.currentTimeMillis());

        List projectList = new ArrayList();
        // Projects whose Java model lookup returns null are skipped; a null array leaves the list
        // empty.
        if (projects != null) {
            IJavaModel javaModel = JavaCore.create(ResourcesPlugin.getWorkspace().getRoot());
            for (int i=0; i<projects.length; i++) {
                IJavaProject javaProject = javaModel.getJavaProject(projects[i].getName());
                if (javaProject != null) {
                    projectList.add(javaProject);
                }
            }
        }

        // For Java delegates the launch's project replaces any projects passed in.
        // findClasspathFiles also sets javaHome from the launch's VM.
        if (launchDelegate instanceof AbstractJavaLaunchConfigurationDelegate) {
            AbstractJavaLaunchConfigurationDelegate delegate = (AbstractJavaLaunchConfigurationDelegate)launchDelegate;
            IJavaProject project = delegate.getJavaProject(launchConfiguration);
            projectList.clear();
            projectList.add(project);
            sourceFiles = findSourceFiles();
            classpathFiles = findClasspathFiles(delegate);
        } else if (launchDelegate instanceof AbstractPDELaunchConfiguration) {
            IVMInstall vmInstall = VMHelper.createLauncher(launchConfiguration);
            if (vmInstall != null) {
                File installLocation = vmInstall.getInstallLocation();
                if (installLocation != null) {
                    this.javaHome = installLocation.getAbsolutePath();
                }
            }
        }
        // An empty list gives the navigator an empty array, not null.
        sourceNavigator = new SourceNavigator((IJavaProject[])projectList.toArray(new IJavaProject[projectList.size()]));
    }

    public String getId() {
        return sessionId;
    }

    public void cancel() {
    }

    public boolean navigateTo(NavigationRequest request) {
        if (sourceNavigator != null) {
            // The request is converted to a command and cast to NavigationCommand; the navigator's
            // answer is returned unchanged.
            return sourceNavigator.navigate((NavigationCommand) request.toCommand());
        }
        return false;
    }

    public boolean sendProfilingRequest() {
        // The connector must be ready before the user is prompted; if it is not, nothing else
        // happens and false is returned.
        if (!EclipsePlugin.getDefault().initConnector()) {
            return false;
        }
        // The port is chosen once and kept, so the tool and the later agent argument use the same
        // number.
        if (port == 0) {
            this.port = Connector.findUnusedPort();
        }
        final int mode = promptWindowMode();
        // Zero means the dialog was cancelled or closed. 2 is IDialogConstants.YES_ID, so "Yes"
        // opens a new window and NO_ID does not.
        if (mode == 0) {
            return false;
        }
        final boolean newWindow = mode == 2;

        // A one-element array lets the anonymous runnable report failure back, since captured
        // locals must be final.
        final boolean[] success = { true };
        // syncExec blocks until the UI thread has run this, and busyCursorWhile shows a busy
        // cursor while the request is built and sent, so the method returns only after sending
        // finishes or fails.
        EclipsePlugin.getDefault().getDisplay().syncExec(new Runnable() {
            public void run() {
                IProgressService progressService = PlatformUI.getWorkbench().getProgressService();
                try {
                    progressService.busyCursorWhile(new IRunnableWithProgress() {
                        public void run(IProgressMonitor progressMonitor) {
                            progressMonitor.beginTask("Launching ZendeNo", -1);
                            // Parameters are queried for the resolved Java home. If none come
                            // back, a default template with the "${PARAM}" placeholder is used.
                            agentOptionsTemplate = EclipsePlugin.getDefault().queryProfilingParameters(
                                    getJavaHome());
                            if (agentOptionsTemplate == null) {
                                agentOptionsTemplate = "-Xint -Xrunjprofiler:${PARAM}";
                            }
                            // sourceFiles and classpathFiles are passed as they are and may be
                            // null for non-Java delegates.
                            RemoteProfilingRequest request = new RemoteProfilingRequest(
                                    newWindow,
                                    launchConfiguration.getName(),
                                    sourceFiles,
                                    classpathFiles,
                                    launchConfiguration.getName(),
                                    null,
                                    port
                                    );
                            request.setId(sessionId);
                            EclipsePlugin.getDefault().sendProfilingRequest(request);
                            progressMonitor.done();
                        }
                    });
                }
               catch (Exception e) {
                   e.printStackTrace();
                   success[0] = false;
               }
            }
        });
        return success[0];
    }

    private String getJavaHome() {
        if (javaHome != null) {
            return javaHome;
        }
        return System.getProperty("java.home");
    }

    /**
     * Returns YES_ID, NO_ID, or 0 when the user cancels. A stored YES_ID or NO_ID preference skips
     * the dialog.
     */
    private int promptWindowMode() {
        final IPreferenceStore store = EclipsePlugin.getDefault().getPreferenceStore();
        // IPreferenceStore.getInt yields 0 for an unset key, which matches neither constant, so
        // the dialog is shown.
        int dialogPref = store.getInt("openNewWindow");
        if (dialogPref == IDialogConstants.YES_ID || dialogPref == IDialogConstants.NO_ID) {
            return dialogPref;
        }

        final int[] returnCode = { 0 };
        EclipsePlugin.getDefault().getDisplay().syncExec(new Runnable() {
            public void run() {
                MessageDialogWithToggle dialog = MessageDialogWithToggle.openYesNoCancelQuestion(
                        EclipsePlugin.getDefault().getParentShell(), "ZendeNo integration",
                        "Do you want to open a new window in ZendeNo?",
                        "Don't ask me again",
                        false, null, null);
                int code = dialog.getReturnCode();
                if (code == IDialogConstants.YES_ID) {
                    returnCode[0] = IDialogConstants.YES_ID;
                }
                else if (code == IDialogConstants.NO_ID) {
                    returnCode[0] = IDialogConstants.NO_ID;
                }
                else {
                    returnCode[0] = 0;
                }

                // The answer is stored only for Yes or No with the toggle checked; a cancel is
                // never remembered.
                if (returnCode[0] > 0 && dialog.getToggleState()) {
                    store.setValue("openNewWindow", returnCode[0]);
                    EclipsePlugin.getDefault().savePluginPreferences();
                }
            }
        });
        return returnCode[0];
    }

    /**
     * Always puts the agent jar first in the boot path. If an explicit boot path exists, the jar
     * goes in front of it: ["a.jar"] becomes [agent.jar, a.jar]. Otherwise the jar goes in front
     * of the prepend list, and a null map becomes a new map whose only entry is a prepend list of
     * [agent.jar]. A map that is passed in is changed in place and returned.
     */
    public Map getModifiedAttributesMap(Map map) {
        if (map == null) {
            map = new HashMap(1);
        }
        List bootclasspath = new ArrayList();
        bootclasspath.add(getAgentJarPath());

        // The attribute is cast to String[]; an explicit boot path takes priority over the prepend
        // attribute.
        String[] paths = (String[])map.get(IJavaLaunchConfigurationConstants.ATTR_BOOTPATH);
        if (paths != null && paths.length > 0) {
            bootclasspath.addAll(Arrays.asList(paths));
            map.put(IJavaLaunchConfigurationConstants.ATTR_BOOTPATH,
                    bootclasspath.toArray(new String[bootclasspath.size()]));
        } else {
            String[] prependPaths = (String[])map.get(IJavaLaunchConfigurationConstants.ATTR_BOOTPATH_PREPEND);
            if (prependPaths != null) {
                bootclasspath.addAll(Arrays.asList(prependPaths));
            }
            map.put(IJavaLaunchConfigurationConstants.ATTR_BOOTPATH_PREPEND,
                    bootclasspath.toArray(new String[bootclasspath.size()]));
        }
        return map;
    }

    /**
     * Changes a copy so the stored configuration is left alone; the working copy is returned
     * without being saved here.
     */
    public ILaunchConfiguration getModifiedLaunchConfiguration(
            ILaunchConfiguration launchConfiguration)
        throws CoreException
    {
        ILaunchConfigurationWorkingCopy workingCopy =
            launchConfiguration.copy("working copy");
        applyEnvironment(launchConfiguration, workingCopy);
        applyVmArguments(launchConfiguration, workingCopy, false);
        return workingCopy;
    }

    /**
     * Same as getModifiedLaunchConfiguration, except the agent jar is also appended to the boot
     * class path through a VM argument.
     */
    public ILaunchConfiguration getModifiedWorkbenchLaunchConfiguration(
            ILaunchConfiguration launchConfiguration)
    throws CoreException
    {
        ILaunchConfigurationWorkingCopy workingCopy =
            launchConfiguration.copy("working copy");
        applyEnvironment(launchConfiguration, workingCopy);
        applyVmArguments(launchConfiguration, workingCopy, true);
        return workingCopy;
    }

    /**
     * Sets the library path variable to the configured value, the agent directory and the native
     * value, joined by the path separator. On Unix, "/x" with agent dir "/z/lib" and native
     * "/usr/lib" gives "/x:/z/lib:/usr/lib". Missing parts are left out along with their
     * separators.
     */
    private void applyEnvironment(ILaunchConfiguration launchConfiguration,
                                  ILaunchConfigurationWorkingCopy workingCopy)
        throws CoreException
    {
        Map environment =
            launchConfiguration.getAttribute(
                ILaunchManager.ATTR_ENVIRONMENT_VARIABLES,
                  (Map)null);
        if (environment == null) {
            environment = new HashMap();
        } else {
            // The configured map is copied so the original attribute map is not mutated.
            environment = new HashMap(environment);
        }

        Map nativeEnv = new HashMap(
                DebugPlugin.getDefault().getLaunchManager().getNativeEnvironment());
        // On Mac, an empty native environment is filled from ZendeNoLocator's environment instead.
        if (nativeEnv.isEmpty() && ZendeNoLocator.isMac()) {
            nativeEnv.putAll(ZendeNoLocator.getEnvironment());
        }

        String libraryPathVar = ZendeNoLocator.getLibraryPathVariable();
        String nativeLibraryPath = null;
        for (Iterator iterator = nativeEnv.keySet().iterator(); iterator.hasNext();) {
            String name = (String)iterator.next();
            // Windows variable names are matched without case; elsewhere the match must be exact.
            // The first matching key wins.
            if ((ZendeNoLocator.isWindows() && name.equalsIgnoreCase(libraryPathVar))
                    || name.equals(libraryPathVar))
            {
                nativeLibraryPath = (String)nativeEnv.get(name);
                break;
            }
        }
        StringBuffer nativeLibraryPathSuffix = new StringBuffer();
        if (nativeLibraryPath != null) {
            nativeLibraryPathSuffix.append(File.pathSeparatorChar)
                                   .append(nativeLibraryPath);
        }
        StringBuffer sb = new StringBuffer();
        sb.append(getAgentLibraryPath());
        sb.append(nativeLibraryPathSuffix);

        // The configured environment is looked up by exact name only, even on Windows.
        String libraryPath = (String)environment.get(libraryPathVar);
        if (libraryPath != null) {
            // Inserting the separator and then the value at index 0 both times yields value,
            // separator, then the agent path.
            sb.insert(0, File.pathSeparator).insert(0, libraryPath);
        }

        environment.put(libraryPathVar, sb.toString());
        workingCopy.setAttribute(ILaunchManager.ATTR_ENVIRONMENT_VARIABLES, environment);
    }

    private void applyVmArguments(ILaunchConfiguration launchConfiguration,
                                  ILaunchConfigurationWorkingCopy workingCopy,
                                  boolean workbench)
        throws CoreException
    {
        // The agent argument always comes first. With template "-Xint -Xrunjprofiler:${PARAM}",
        // port 4000 and existing "-Xmx512m", the result is "-Xint -Xrunjprofiler:port=4000
        // -Xmx512m".
        String vmArgs = launchConfiguration.getAttribute(
                IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, "");
        // The space is added only when arguments exist, so an empty configuration gets no trailing
        // space.
        if (vmArgs.length() > 0) {
            vmArgs = " " + vmArgs;  //$NON-NLS-1$
        }
        vmArgs = buildAgentArgument() + vmArgs;
        if (workbench) {
            // The quotes keep an agent jar path that contains spaces as one argument.
            vmArgs += " \"-Xbootclasspath/a:" + getAgentJarPath() + "\"";
        }
        workingCopy.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, vmArgs);
    }

    private String getAgentLibraryPath() {
        String path = EclipsePlugin.getDefault().getZendeNoBaseDirectory();
        return path + File.separatorChar
                + ZendeNoLocator.getPlatformDirectory(ZendeNoLocator.has64BitFlag(agentOptionsTemplate));
    }

    private String buildAgentArgument() {
        String param = "port=" + port;
        // The regex escapes "$", "{" and "}", and only the first "${PARAM}" is replaced; a
        // template without it is returned unchanged.
        return agentOptionsTemplate.replaceFirst("\\$\\{PARAM\\}", param);
    }

    private String getAgentJarPath() {
        String path = EclipsePlugin.getDefault().getZendeNoBaseDirectory();
        return path + File.separatorChar + "agent.jar";
    }

    /**
     * Return all source folders.
     */
    private File[] findSourceFiles() {
        // A failure while setting up the source lookup director returns an empty array. A
        // CoreException while walking the containers returns null instead.
        try {
            ArrayList sourceFolders = new ArrayList();
            ISourceLookupDirector director;
            try {
                director = new JavaSourceLookupDirector();
                // The JDT Java source path computer, initialized from this launch configuration,
                // supplies the default containers.
                director.setSourcePathComputer(DebugPlugin.getDefault().getLaunchManager().getSourcePathComputer(
                    "org.eclipse.jdt.launching.sourceLookup.javaSourcePathComputer"));
                director.initializeDefaults(launchConfiguration);
            } catch (Exception e) {
                return new File[0];
            }
            collectSourceFolders(director.getSourceContainers(), sourceFolders);
            return (File[])sourceFolders.toArray(new File[sourceFolders.size()]);
        } catch (CoreException e) {
            return null;
        }
    }

    /**
     * Walks depth-first and keeps container order. Project and default containers are expanded
     * recursively, and each folder container adds its file-system location.
     */
    private void collectSourceFolders(ISourceContainer[] containers, ArrayList sourceFolders) throws CoreException {
        for (int i = 0; i < containers.length; i++) {
            ISourceContainer container = containers[i];
            if (container instanceof JavaProjectSourceContainer || container instanceof DefaultSourceContainer) {
                collectSourceFolders(container.getSourceContainers(), sourceFolders);
            }
            if (container instanceof FolderSourceContainer) {
                String path = ((FolderSourceContainer)container).getContainer().getLocation().toOSString();
                sourceFolders.add(new File(path));
            }
        }
    }

    /**
     * Builds an array of the classpath entries followed by the VM's default system libraries: 3
     * entries and 2 libraries give length 5, with the libraries at indexes 3 and 4. Any exception
     * returns null.
     */
    private File[] findClasspathFiles(AbstractJavaLaunchConfigurationDelegate launchDelegate) {
        try {
            String[] pathEntries = launchDelegate.getClasspath(launchConfiguration);
            IVMInstall vmInstall = launchDelegate.getVMInstall(launchConfiguration);
            File installLocation = vmInstall.getInstallLocation();
            if (installLocation != null) {
                // Records the VM's Java home as a side effect, which getJavaHome later returns.
                javaHome = installLocation.getAbsolutePath();
            }
            LibraryLocation[] locations = vmInstall.getVMInstallType().getDefaultLibraryLocations(installLocation);
            // A null library list counts as empty, so only the classpath entries fill the array.
            if (locations == null) {
                locations = new LibraryLocation[0];
            }
            File[] files = new File[pathEntries.length + locations.length];
            for (int i = 0; i < pathEntries.length; i++) {
                files[i] = new File(pathEntries[i]);
            }
            for (int i = 0; i < locations.length; i++) {
                files[pathEntries.length + i] = new File(locations[i].getSystemLibraryPath().toOSString());
            }
            return files;
        } catch (Exception e) {
            return null;
        }
    }
}
