/*
 * Builds a profiling session for a Java or PDE launch. The constructor picks the port, gathers
 * Java projects, source folders, classpath and Java home, and hands the projects to a
 * SourceNavigator. createCommand fills agentOptions from the session manager. createWorkingCopy
 * and createBootpathCopy read agentOptions through getAgentOptions, so createCommand must run
 * first, because agentOptions starts out null. The copies get the agent's library directory in the
 * environment and the agent options at the front of the VM arguments. stop terminates the
 * processes that belong to the stored launch.
 */
package com.zendeno.integrations.eclipse.launch;

import com.zendeno.integrations.protocol.Connector;
import com.zendeno.integrations.util.ZendeNoLocator;
import com.zendeno.integrations.commands.AbstractProfilingCommand;
import com.zendeno.integrations.commands.RemoteProfilingCommand;
import com.zendeno.integrations.eclipse.EclipsePlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;
import org.eclipse.debug.core.sourcelookup.ISourceLookupDirector;
import org.eclipse.debug.core.sourcelookup.ISourcePathComputer;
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

/**
 * A profiling session for a launched Java application.
 */
public class RemoteLauncher extends ProfilingSession
{
  //----------------------------------------
  // Variables
  private String agentOptions;
  /**
   * Source of the configuration name used twice in the command, and the input for source lookup
   * and classpath resolution.
   */
  private ILaunchConfiguration configuration;
  /**
   * Compared by identity in stop to pick out this session's processes.
   */
  private ILaunch launch;
  /**
   * Never 0 once the constructor ends; it is written into the agent options as "port=N" and passed
   * to the command.
   */
  private int port;
  /**
   * Set from the VM install in the PDE branch or in getClasspathFiles; while null, getJavaHome
   * falls back to the running JVM.
   */
  private String javaHome;
  /**
   * Filled only for a Java delegate whose configuration has a project; otherwise it stays null and
   * is passed to the command as null.
   */
  private File[] sourceFolders;
  private File[] classpathFiles;
  /**
   * The flag given to the constructor, passed to the command alongside the newWindow argument of
   * createCommand.
   */
  private boolean newWindow;
  
  
  //-------------------------------------
  // Constructor
  /**
   * Creates a session for the specified launch configuration and collects
   * the associated Java projects, source folders and classpath.
   */
  RemoteLauncher(ILaunchConfigurationDelegate delegate, ILaunchConfiguration configuration, ILaunch launch, IProject[] projects, int port, boolean newWindow) throws CoreException
  {
    // Stays null until createCommand runs.
    this.agentOptions = null;
    this.configuration = configuration;
    this.launch = launch;
    this.port = port;
    this.newWindow = newWindow;
    
    // Port 0 means "not specified" and is replaced by a free local port.
    if (this.port == 0)
    {
      this.port = Connector.findUnusedPort();
    }
    
    // collect the Java projects of the given projects
    List<IJavaProject> javaProjects = new ArrayList<IJavaProject>();
    // A null projects array leaves the list empty unless the Java delegate branch supplies a
    // project.
    if (projects != null)
    {
      IJavaModel javaModel = JavaCore.create(ResourcesPlugin.getWorkspace().getRoot());
      for (IProject project : projects) 
      {
        String name = project.getName();
        IJavaProject javaProject = javaModel.getJavaProject(name);
        if (javaProject != null)
        {
          javaProjects.add(javaProject);
        }
      }
    }
    // For a Java delegate, the configuration's own project replaces the whole list; with projects
    // A and B passed in and delegate project C, the navigator sees only C.
    if (delegate instanceof AbstractJavaLaunchConfigurationDelegate) 
    {
      AbstractJavaLaunchConfigurationDelegate javaDelegate = (AbstractJavaLaunchConfigurationDelegate)delegate;
      IJavaProject javaProject = javaDelegate.getJavaProject(configuration);
      if (javaProject != null) 
      {
        javaProjects.clear();
        javaProjects.add(javaProject);
        
        // Both helpers read the configuration field assigned above; getClasspathFiles also records
        // javaHome from the VM install.
        sourceFolders = getSourceFolders();
        classpathFiles = getClasspathFiles(javaDelegate);
      }
    }
    else if (delegate instanceof AbstractPDELaunchConfiguration) 
    {
      // For PDE launches only the Java home is recorded; source folders and classpath stay null.
      IVMInstall vmInstall = VMHelper.createLauncher(configuration);
      if (vmInstall != null) 
      {
        File installLocation = vmInstall.getInstallLocation();
        if (installLocation != null) 
        {
          javaHome = installLocation.getAbsolutePath();
        }
      }
    }
    
    IJavaProject[] javaProjectArray = (IJavaProject[]) javaProjects.toArray(new IJavaProject[0]);
    SourceNavigator projectSet = new SourceNavigator(javaProjectArray);
    setProjectSet(projectSet);
  }

  
  // Implemented abstract methods
  @Override
  protected AbstractProfilingCommand createCommand(boolean newWindow)
  {
    // The session manager chooses the VM parameters for the resolved Java home; a null result
    // falls back to a template whose ${PARAM} placeholder getAgentOptions fills in later.
    agentOptions = EclipsePlugin.getSessionManager().getVmParameters(getJavaHome());
    if (agentOptions == null)
    {
      agentOptions = "-agentlib:jprofilerti=${PARAM}";
    }
    
    return new RemoteProfilingCommand(newWindow, configuration.getName(), sourceFolders, 
        classpathFiles, configuration.getName(), null, port, false, this.newWindow);
  }


  /**
   * Stops the agent if running and terminates the associated launch.
   */
  @Override
  public void stop()
  {
    // The inherited stop does nothing, so termination rests entirely on the loop below.
    super.stop();
    IProcess[] processes = DebugPlugin.getDefault().getLaunchManager().getProcesses();
    for (IProcess process : processes) 
    {
      // Processes are matched by launch identity; a failure to terminate one is printed and the
      // loop goes on with the rest.
      if (process.getLaunch() == launch && process.canTerminate())
      {
        try
        {
          process.terminate();
        }
        catch (Exception exc)
        {
          exc.printStackTrace();
        }
      }
    }
  }

  
  // File system.
  private String getJavaHome()
  {
    if (javaHome != null)
    {
      return javaHome;
    }
    return System.getProperty("java.home");
  }
  
  
  // Launch configuration and processing
  /**
   * Adds the agent to the bootpath specified and returns the resulting bootpath.
   */
  public Map addBootpath(Map attr)
  {
    // A null map is replaced, so the caller always gets a map back; a map that is passed in is
    // changed in place.
    if (attr == null) 
    {
      attr = new HashMap(1);
    }
    ArrayList paths = new ArrayList();
    // The agent jar always goes first. With bootpath [a.jar] the result is bootpath [agent.jar,
    // a.jar]; with no bootpath but prepend [p.jar] it is prepend [agent.jar, p.jar]; with neither
    // it is prepend [agent.jar].
    paths.add(getAgentJarPath());
    String[] bootpath = (String[]) attr.get(IJavaLaunchConfigurationConstants.ATTR_BOOTPATH);
    if (bootpath != null && bootpath.length > 0) 
    {
      paths.addAll(Arrays.asList(bootpath));
      attr.put(IJavaLaunchConfigurationConstants.ATTR_BOOTPATH, paths.toArray(new String[0]));
    } 
    else 
    {
      String[] prepend = (String[])attr.get(IJavaLaunchConfigurationConstants.ATTR_BOOTPATH_PREPEND);
      if (prepend != null) 
      {
        paths.addAll(Arrays.asList(prepend));
      }
      attr.put(IJavaLaunchConfigurationConstants.ATTR_BOOTPATH_PREPEND, paths.toArray(new String[0]));
    }
    return attr;
  }
  

  /**
   * Returns a working copy with the agent in the environment and the VM arguments but no
   * bootclasspath entry; it is not saved here.
   */
  public ILaunchConfiguration createWorkingCopy(ILaunchConfiguration configuration) throws CoreException
  {
    ILaunchConfigurationWorkingCopy wc = configuration.copy("working copy");
    setEnvironment(configuration, wc);
    setVmArguments(configuration, wc, false);
    return wc;
  }

  
  /**
   * Same as createWorkingCopy, but the agent jar is also appended to the boot class path through
   * -Xbootclasspath/a.
   */
  public ILaunchConfiguration createBootpathCopy(ILaunchConfiguration configuration) throws CoreException
  {
    ILaunchConfigurationWorkingCopy wc = configuration.copy("working copy");
    setEnvironment(configuration, wc);
    setVmArguments(configuration, wc, true);
    return wc;
  }
  
  
  /**
   * Builds the library path variable as configured value, then agent directory, then native value,
   * and stores it in the copy's environment map.
   */
  private void setEnvironment(ILaunchConfiguration configuration, ILaunchConfigurationWorkingCopy wc) throws CoreException
  {
    // get current environment
    Map oldEnvironment = (Map)configuration.getAttribute(ILaunchManager.ATTR_ENVIRONMENT_VARIABLES, (Map)null);
    Map environment;
    if (oldEnvironment == null)
    {
      environment = new HashMap();
    }
    else
    {
      // The attribute map is copied, so the original configuration's map is not modified.
      environment = new HashMap(oldEnvironment);
    }
    
    // on macOS, fall back to the platform environment if the native one is empty 
    Map oldNativeEnv = new HashMap(DebugPlugin.getDefault().getLaunchManager().getNativeEnvironment());
    if (oldNativeEnv.isEmpty() && ZendeNoLocator.isMac())
    {
      oldNativeEnv.putAll(ZendeNoLocator.getEnvironment());
    }
    
    // The native library path is appended to the agent library path.
    String platformSpecificName = ZendeNoLocator.getLibraryPathVariable();
    String oldLibPath = null;
    for (Iterator keys = oldNativeEnv.keySet().iterator(); keys.hasNext(); ) 
    {
      // take care because the name may not be of the correct case
      String key = (String) keys.next();
      // On Windows the variable name is matched regardless of case; elsewhere only an exact match
      // counts, and the first match wins.
      if ((ZendeNoLocator.isWindows() && key.equalsIgnoreCase(platformSpecificName)) || (key.equals(platformSpecificName)))
      {
        oldLibPath = (String) oldNativeEnv.get(key);
        break;
      }
    }
    // With agent directory D and native value N, the path becomes "D" + separator + "N"; with no
    // native value it is just "D".
    String oldLibPathEntry = (oldLibPath == null) ? "" : File.pathSeparator + oldLibPath;
    String newLibPath = getEnvironmentPath() + oldLibPathEntry;

    // replace 'old' value with new
    String oldloadlibrary = (String) environment.get(platformSpecificName);
    if (oldloadlibrary != null)
    {
      // A value already set in the configuration goes in front, giving C, then D, then N, joined
      // by the path separator.
      newLibPath = oldloadlibrary + File.pathSeparator + newLibPath;
    }
    environment.put(platformSpecificName, newLibPath);
    wc.setAttribute(ILaunchManager.ATTR_ENVIRONMENT_VARIABLES, environment);
  }
  
  
  private void setVmArguments(ILaunchConfiguration configuration, ILaunchConfigurationWorkingCopy wc, boolean bootpath) throws CoreException
  {
    // build VM arguments - the agent options go first
    String vmArguments = configuration.getAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, "");
    // The leading space is added only for non-empty arguments, so "-Xmx1g" becomes "<agent
    // options> -Xmx1g", and an empty value leaves only the agent options.
    if (vmArguments.length() > 0)
    {
      vmArguments = " " + vmArguments;
    }
    vmArguments = getAgentOptions() + vmArguments;
    if (bootpath)
    {
      // The quoted jar path goes after all user arguments.
      vmArguments = vmArguments + " " + "\"-Xbootclasspath/a:" + getAgentJarPath() + "\"";
    }
    wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, vmArguments);
  }
  
  
  // Helpers
  private String getEnvironmentPath()
  {
    String agentExecutablePath = EclipsePlugin.getSessionManager().getExecutablePath();
    // The platform subdirectory depends on whether agentOptions carries a 64-bit flag, so it
    // relies on createCommand having set agentOptions.
    return  agentExecutablePath + File.separator + ZendeNoLocator.getPlatformDirectory(ZendeNoLocator.has64BitFlag(agentOptions));
  }
  
  
  private String getAgentOptions()
  {
    // Only the first ${PARAM} is replaced; for example, "-agentlib:jprofilerti=${PARAM}" with port
    // 8849 becomes "-agentlib:jprofilerti=port=8849".
    return agentOptions.replaceFirst("\\$\\{PARAM\\}", "port=" + port);
  }
  
  
  private String getAgentJarPath()
  {
    return EclipsePlugin.getSessionManager().getExecutablePath() +
        File.separator + "agent.jar";
  }
  
  
  private File[] getSourceFolders()
  {
    try
    {
      ArrayList resources = new ArrayList();
      ISourceLookupDirector director;
      try
      {
        // Any exception while setting up the director yields an empty array, while a CoreException
        // from reading the containers yields null.
        director = new JavaSourceLookupDirector();
        ISourcePathComputer sourcePathComputer = 
            DebugPlugin.getDefault().getLaunchManager().getSourcePathComputer("org.eclipse.jdt.launching.sourceLookup.javaSourcePathComputer");
        director.setSourcePathComputer(sourcePathComputer);
        director.initializeDefaults(configuration);
      }
      catch (Exception exc)
      {
        return new File[0];
      }
      collectFolders(director.getSourceContainers(), resources);
      return (File[]) resources.toArray(new File[0]);
    }
    catch (CoreException exc)
    {
      return null;
    }
  }
  
  
  private void collectFolders(ISourceContainer[] containers, ArrayList resources) throws CoreException 
  {
    for (int i = 0; i < containers.length; i++) 
    {
      // Project and default containers are searched recursively; folder containers add their local
      // location, and all other container types are skipped.
      if (containers[i] instanceof JavaProjectSourceContainer || containers[i] instanceof DefaultSourceContainer)
      {
        collectFolders(containers[i].getSourceContainers(), resources);
      }
      if (containers[i] instanceof FolderSourceContainer) 
      {
        IContainer container = ((FolderSourceContainer) containers[i]).getContainer();
        // Workspace folders without a local file-system location are left out.
        if (container != null && container.getLocation() != null) 
        {
          String location = container.getLocation().toOSString();
          if (location != null) 
          {
            resources.add(new File(location));
          }
        }
      }
    }
  }
  
  
  private File[] getClasspathFiles(AbstractJavaLaunchConfigurationDelegate javaDelegate)
  {
    try
    {
      String[] pathNames = javaDelegate.getClasspath(configuration);
      IVMInstall vmInstall = javaDelegate.getVMInstall(configuration);
      
      // Any exception in this block, such as a null VM install, makes the method return null.
      File installLocation = vmInstall.getInstallLocation();
      if (installLocation != null)
      {
        javaHome = installLocation.getAbsolutePath();
      }
      
      // A null list of library locations is treated as empty, so only the classpath entries are
      // returned.
      LibraryLocation[] libLocations = vmInstall.getVMInstallType().getDefaultLibraryLocations(installLocation);
      if (libLocations == null)
      {
        libLocations = new LibraryLocation[0];
      }
      
      // Classpath entries come first and the JRE libraries after them; with 2 classpath entries
      // and 3 libraries, the libraries fill indices 2 to 4.
      File[] files = new File[pathNames.length + libLocations.length];
      for (int i = 0; i < pathNames.length; i++)
      {
        files[i] = new File(pathNames[i]);
      }
      for (int i = 0; i < libLocations.length; i++)
      {
        files[pathNames.length + i] = new File(libLocations[i].getSystemLibraryPath().toOSString());
      }
      return files;
    }
    catch (Exception exc)
    {
      // the classpath is optional, so a failure is ignored
    }
    return null;
  }
}
