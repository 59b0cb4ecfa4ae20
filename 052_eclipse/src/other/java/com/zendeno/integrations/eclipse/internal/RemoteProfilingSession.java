/*
 * Prepares an Eclipse launch so that the started JVM is profiled and reachable on a socket port.
 * The constructor picks the port, resolves the Java projects for source navigation and, depending
 * on the delegate type, gathers source folders, classpath files and the JVM install path.
 * getProfilingRequest loads the VM argument template and packages this data into a
 * RemoteProfilingRequest. The configuration and attribute methods then produce a modified copy of
 * the launch. vmArgumentTemplate is assigned only in getProfilingRequest, so that method must run
 * before getModifiedLaunchConfiguration or getModifiedWorkbenchLaunchConfiguration.
 */
package com.zendeno.integrations.eclipse.internal;

import com.zendeno.integrations.util.ProfilerHelper;
import com.zendeno.integrations.eclipse.EclipsePlugin;
import com.zendeno.integrations.protocol.AbstractProfilingRequest;
import com.zendeno.integrations.protocol.Connector;
import com.zendeno.integrations.protocol.RemoteProfilingRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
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
import org.eclipse.pde.internal.launching.launcher.VMHelper;
import org.eclipse.pde.launching.AbstractPDELaunchConfiguration;

public class RemoteProfilingSession extends ProfilingSession {

    /**
     * Its name fills the request fields, and its source lookup is initialized in getSourceFiles.
     */
    private ILaunchConfiguration configuration;
    /**
     * Sent in the request and substituted into the VM arguments as port=N.
     */
    private int port;
    /**
     * Source folders and classpath files are filled only for
     * AbstractJavaLaunchConfigurationDelegate launches; otherwise they stay null.
     */
    private File[] sourceFiles;
    private File[] classpathFiles;
    /**
     * JVM install directory of the launch; when it is null, getJavaHomePath falls back to the
     * running JVM's java.home.
     */
    private String vmInstallPath;
    /**
     * VM argument template with a ${PARAM} placeholder; it stays null until getProfilingRequest
     * runs.
     */
    private String vmArgumentTemplate = null;

    RemoteProfilingSession(ILaunchConfigurationDelegate delegate, ILaunchConfiguration configuration, IProject[] projects, int requestedPort) throws CoreException {
        this.configuration = configuration;
        port = requestedPort;
        // A requested port of 0 means any free port found by the Connector.
        if (port == 0) {
            port = Connector.findUnusedPort();
        }

        List javaProjects = new ArrayList();

        // Projects are matched to Java projects by name; a null array leaves the list empty.
        if (projects != null) {
            IJavaModel model = JavaCore.create(ResourcesPlugin.getWorkspace().getRoot());
            for (int i = 0; i < projects.length; i++) {
                IJavaProject jp = model.getJavaProject(projects[i].getName());
                if (jp != null) {
                    javaProjects.add(jp);
                }
            }
        }

        if (delegate instanceof AbstractJavaLaunchConfigurationDelegate) {
            AbstractJavaLaunchConfigurationDelegate jlcd = (AbstractJavaLaunchConfigurationDelegate) delegate;
            IJavaProject jp = jlcd.getJavaProject(configuration);
            // For Java delegates, the configuration's own project replaces any projects passed in.
            javaProjects.clear();
            javaProjects.add(jp);
            // getClasspathFiles also records vmInstallPath as a side effect.
            sourceFiles = getSourceFiles();
            classpathFiles = getClasspathFiles(jlcd);
        } else if (delegate instanceof AbstractPDELaunchConfiguration) {
            IVMInstall vmInstall = VMHelper.createLauncher(configuration);
            if (vmInstall != null) {
                File installLocation = vmInstall.getInstallLocation();
                if (installLocation != null) {
                    vmInstallPath = installLocation.getAbsolutePath();
                }
            }
        }

        setSourceNavigator(new SourceNavigator((IJavaProject[]) javaProjects.toArray(new IJavaProject[javaProjects.size()])));
    }

    /**
     * Queries the plugin for parameters for the resolved java home on every call. The
     * configuration name fills two request fields, and sourceFiles or classpathFiles may be null.
     */
    protected AbstractProfilingRequest getProfilingRequest(boolean withBootClasspath) {
        vmArgumentTemplate = EclipsePlugin.getDefault().queryProfilingParameters(getJavaHomePath());
        // A null answer selects the built-in template, whose ${PARAM} is later replaced by port=N.
        if (vmArgumentTemplate == null) {
            // Fall back to default parameters
            vmArgumentTemplate = "-Xint -Xrunjprofiler:${PARAM}";
        }

        return new RemoteProfilingRequest(withBootClasspath, configuration.getName(), sourceFiles, classpathFiles, configuration.getName(), null, port);
    }

    private String getJavaHomePath() {
        return vmInstallPath != null ? vmInstallPath : System.getProperty("java.home");
    }

    /**
     * Puts agent.jar from the base directory ahead of the boot path entries. A full boot path such
     * as [a.jar] becomes [base/agent.jar, a.jar]. Otherwise, including when the boot path array is
     * empty, the jar goes first in the prepend list, merged with any existing prepend entries. A
     * null map is replaced by a new one; a given map is changed in place.
     */
    public Map getModifiedAttributesMap(Map map) {
        if (map == null) {
            map = new HashMap(1);
        }
        List bootPathList = new ArrayList();
        bootPathList.add(getAgentJarPath());
        String[] bootPath = (String[]) map.get(IJavaLaunchConfigurationConstants.ATTR_BOOTPATH);
        if (bootPath != null && bootPath.length > 0) {
            bootPathList.addAll(Arrays.asList(bootPath));
            map.put(IJavaLaunchConfigurationConstants.ATTR_BOOTPATH,
                    bootPathList.toArray(new String[bootPathList.size()]));
        } else {
            String[] bootPathPrepend = (String[]) map.get(IJavaLaunchConfigurationConstants.ATTR_BOOTPATH_PREPEND);
            if (bootPathPrepend != null) {
                bootPathList.addAll(Arrays.asList(bootPathPrepend));
            }
            map.put(IJavaLaunchConfigurationConstants.ATTR_BOOTPATH_PREPEND,
                    bootPathList.toArray(new String[bootPathList.size()]));
        }
        return map;
    }


    /**
     * Works on a working copy, so the original configuration is left unchanged.
     * getModifiedWorkbenchLaunchConfiguration differs only by appending the boot classpath entry
     * to the VM arguments.
     */
    public ILaunchConfiguration getModifiedLaunchConfiguration(ILaunchConfiguration configuration) throws CoreException {
        ILaunchConfigurationWorkingCopy lcwc = configuration.copy("working copy");
        addLaunchEnvironment(configuration, lcwc);
        setVmArguments(configuration, lcwc, false);
        return lcwc;
    }

    public ILaunchConfiguration getModifiedWorkbenchLaunchConfiguration(ILaunchConfiguration configuration) throws CoreException {
        ILaunchConfigurationWorkingCopy lcwc = configuration.copy("working copy");
        addLaunchEnvironment(configuration, lcwc);
        setVmArguments(configuration, lcwc, true);
        return lcwc;
    }

    /**
     * Builds the library path variable from the configured value, then the profiler directory,
     * then the native value, joined by File.pathSeparator. With configured /x, profiler directory
     * /base/lib and native /usr/lib on a colon separator, the result is /x:/base/lib:/usr/lib.
     * When the configured or native value is absent, only that part drops out.
     */
    private void addLaunchEnvironment(ILaunchConfiguration configuration, ILaunchConfigurationWorkingCopy lcwc) throws CoreException {
        Map env = configuration.getAttribute(ILaunchManager.ATTR_ENVIRONMENT_VARIABLES, (Map) null);
        Map newEnv;
        if (env == null) {
            newEnv = new HashMap();
        } else {
            newEnv = new HashMap(env);
        }
        // If the launch manager reports no native environment, ProfilerHelper supplies one when it
        // can.
        Map nativeEnv = new HashMap(DebugPlugin.getDefault().getLaunchManager().getNativeEnvironment());
        if (nativeEnv.isEmpty() && ProfilerHelper.isEnvironmentFallbackAvailable()) {
            nativeEnv.putAll(ProfilerHelper.getEnvironment());
        }
        String libPathName = ProfilerHelper.getLibraryPathVariableName();
        String libPath = null;
        // Variable names are matched case-insensitively where the platform requires it
        for (String key : (Set<String>) nativeEnv.keySet()) {
            // The first matching key wins.
            if ((ProfilerHelper.isCaseInsensitiveEnvironment() && key.equalsIgnoreCase(libPathName)) ||
                (key.equals(libPathName))) {
                libPath = (String) nativeEnv.get(key);
                break;
            }
        }

        if (libPath == null) {
            libPath = "";
        } else {
            libPath = new StringBuffer().append(File.pathSeparator).append(libPath).toString();
        }

        libPath = new StringBuffer().append(getProfilerDirectory()).append(libPath).toString();

        // The configured variables are looked up by the exact name only.
        String currentLibPath = (String) newEnv.get(libPathName);

        if (currentLibPath != null) {
            libPath = new StringBuffer().append(currentLibPath).append(File.pathSeparator).append(libPath).toString();
        }

        newEnv.put(libPathName, libPath);
        lcwc.setAttribute(ILaunchManager.ATTR_ENVIRONMENT_VARIABLES, newEnv);
    }

    /**
     * Places the profiler arguments before the existing ones. With the default template, port 8849
     * and existing -Xmx512m, the result is -Xint -Xrunjprofiler:port=8849 -Xmx512m. Workbench
     * launches also append a quoted -Xbootclasspath/a: pointing at agent.jar.
     */
    private void setVmArguments(ILaunchConfiguration configuration, ILaunchConfigurationWorkingCopy lcwc, boolean withBootClasspath) throws CoreException {
        String oldVmArguments = configuration.getAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, "");

        // The leading space is added only when there are existing arguments, so no trailing space
        // appears otherwise.
        if (oldVmArguments.length() > 0) {
            oldVmArguments = new StringBuffer().append(" ").append(oldVmArguments).toString();
        }

        String vmArguments = getVmArgumentsWithPort() + oldVmArguments;
        if (withBootClasspath) {
            vmArguments = new StringBuffer().append(vmArguments).append(" \"-Xbootclasspath/a:").append(getAgentJarPath()).append("\"").toString();
        }
        lcwc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, vmArguments);
    }

    /**
     * Joins the base directory with the native library directory that ProfilerHelper derives from
     * the agent options in vmArgumentTemplate, so it depends on getProfilingRequest having run
     * first.
     */
    private String getProfilerDirectory() {
        return new StringBuffer().append(EclipsePlugin.getDefault().getZendeNoBaseDirectory()).append(File.separator).append(ProfilerHelper.getNativeLibraryDirectory(ProfilerHelper.parseAgentOptions(vmArgumentTemplate))).toString();
    }

    private String getVmArgumentsWithPort() {
        // Only the first ${PARAM} is replaced; the dollar sign and braces are escaped because
        // replaceFirst takes a regular expression.
        return vmArgumentTemplate.replaceFirst("\\$\\{PARAM\\}", new StringBuffer().append("port=").append(port).toString());
    }

    private String getAgentJarPath() {
        return new StringBuffer().append(EclipsePlugin.getDefault().getZendeNoBaseDirectory()).append(File.separator).append("agent.jar").toString();
    }

    /**
     * A failure while setting up the source lookup director gives an empty array, while a
     * CoreException while reading the containers gives null.
     */
    private File[] getSourceFiles() {
        try {
            ArrayList sourceFolders = new ArrayList();
            // initialize a source lookup director to get the source containers
            ISourceLookupDirector directorCopy;
            try {
                directorCopy = new JavaSourceLookupDirector();
                directorCopy.setSourcePathComputer(DebugPlugin.getDefault().getLaunchManager().getSourcePathComputer(
                        "org.eclipse.jdt.launching.sourceLookup.javaSourcePathComputer"));
                directorCopy.initializeDefaults(configuration);
            } catch (Exception e) {
                return new File[0];
            }

            // collect the source folders of the configuration's source containers
            ISourceContainer[] containers = directorCopy.getSourceContainers();
            collectSourceFolders(containers, sourceFolders);

            return (File[]) sourceFolders.toArray(new File[sourceFolders.size()]);
        } catch (CoreException e) {
            return null;
        }
    }

    /**
     * Project and default containers are searched through their children, and each folder
     * container adds its file system location, so folders appear in depth-first order.
     */
    private void collectSourceFolders(ISourceContainer[] containers, ArrayList sourceFolders) throws CoreException {
        for (int i = 0; i < containers.length; i++) {
            ISourceContainer container = containers[i];

            // look recursively in project source containers and default source containers
            if (container instanceof JavaProjectSourceContainer || container instanceof DefaultSourceContainer) {
                collectSourceFolders(container.getSourceContainers(), sourceFolders);
            }

            if (container instanceof FolderSourceContainer) {
                String filePath = ((FolderSourceContainer) container).getContainer().getLocation()
                        .toOSString();
                sourceFolders.add(new File(filePath));
            }
        }
    }

    /**
     * Lists the launch classpath entries followed by the VM's default system libraries. With 2
     * classpath entries and 3 libraries, the array has 5 slots and the libraries sit at indices 2
     * to 4. Any exception yields null.
     */
    private File[] getClasspathFiles(AbstractJavaLaunchConfigurationDelegate jlcd) {
        try {
            // Get regular classpath files
            String[] s = jlcd.getClasspath(configuration);

            // Get default libraries for the VM install associated with this configuration
            IVMInstall vmInstall = jlcd.getVMInstall(configuration);
            File installLocation = vmInstall.getInstallLocation();
            if (installLocation != null) {
                vmInstallPath = installLocation.getAbsolutePath();
            }
            LibraryLocation[] locs = vmInstall.getVMInstallType().getDefaultLibraryLocations(
                    installLocation);
            // A null library list counts as empty.
            if (locs == null) {
                locs = new LibraryLocation[0];
            }

            File[] classpathFiles = new File[s.length + locs.length];

            for (int i = 0; i < s.length; i++) {
                classpathFiles[i] = new File(s[i]);
            }

            for (int i = 0; i < locs.length; i++) {
                classpathFiles[s.length + i] = new File(locs[i].getSystemLibraryPath().toOSString());
            }
            return classpathFiles;
        } catch (Exception e) {
            return null;
        }
    }
}
