/*
 * Builds the command line and environment for starting a program under the profiler, then launches
 * it through ProcessRunner. A JvmLaunchContext first resolves the configured JVM's vendor,
 * version, mode and profiling interface from the JvmRegistry. The command line is assembled from
 * the executable path, agent options, user VM arguments, boot class path, class path and main
 * arguments. The environment copies the current one and puts the profiler directory and library
 * paths in front of the library path variable. Web Start sessions get only the JNLP URL on the
 * command line; their JVM options and JNLP settings travel in JAVAWS_VM_ARGS.
 */
package com.zendeno.frontend;

import com.sylanex.base.util.Flags;
import com.sylanex.base.util.LibraryLocator;
import com.sylanex.base.util.PathUtils;
import com.sylanex.base.util.TextUtil;
import com.sylanex.base.io.ProxyHandler;
import com.sylanex.base.io.StreamUtils;
import com.install4j.runtime.installer.platform.win32.FolderInfo;
import com.zendeno.frontend.process.ProcessRunner;
import com.zendeno.frontend.settings.LaunchException;
import com.zendeno.model.AnalysisCache;
import com.zendeno.launch.SessionKind;
import com.zendeno.model.FilterSettings;
import com.zendeno.model.jvm.JvmMode;
import com.zendeno.model.jvm.JvmRegistry;
import com.zendeno.model.jvm.JvmVendor;
import com.zendeno.model.jvm.ProfilingInterface;
import com.zendeno.model.jvm.VersionInfo;
import com.zendeno.settings.JvmConfiguration;
import com.sylanex.widgets.BaseFrame;
import com.sylanex.widgets.BusyDialogRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class ProcessLauncher2
{
  public static final String BIN_DIR = "bin";

  private static final String JAVA_OPTIONS_VAR = "_JAVA_OPTIONS";
  private static final String JAVAWS_VM_ARGS_VAR = "JAVAWS_VM_ARGS";

  /**
   * Captures the value of a -Djava.library.path option up to the next space or quote. In "-Xmx1g
   * -Djava.library.path=/opt/lib -ea" the group is "/opt/lib". The option is removed from the VM
   * arguments and its value is moved into the library path variable instead.
   */
  private static final Pattern LIBRARY_PATH_PATTERN = Pattern.compile("-Djava.library.path=([^ \"]*)");

  private MainWindow frontend;

  public ProcessLauncher2(MainWindow frontend)
  {
    this.frontend = frontend;
  }

  public Process startProcess(int port, FilterSettings settings)
  {
    try
    {
      // Waits 200 ms before launching; an interrupt only cuts the wait short.
      Thread.sleep(200);
    }
    catch (InterruptedException e)
    {
    }

    try
    {
      // A LaunchException from the JVM lookup or the context resolution is shown as an error
      // dialog, and null is returned, the same result as a failed start.
      JvmConfiguration jvm = getJvmConfig(settings);

      JvmLaunchContext context = new JvmLaunchContext(jvm, false, false);
      String[] commandLine = buildLaunchArgs(port, settings, context);
      String[] environment = buildEnvironmentVars(port, settings, context);
      File workingDir = null;
      if (settings.getSessionKind() == SessionKind.APPLICATION && !settings.hasWorkingDir())
      {
        workingDir = new File(PathUtils.expand(settings.getWorkingDir()));
      }

      Process process = ProcessRunner.start(commandLine, environment, workingDir, frontend);
      if (process != null)
      {
        return process;
      }
      else
      {
        return null;
      }
    }
    catch (LaunchException lex)
    {
      GuiHelper.showMessage(frontend.getFrame(), "The program could not be started because its associated JVM \n" +
                                                 "is not configured correctly.\n" +
                                                 "Reason: " + lex.getMessage(), JOptionPane.ERROR_MESSAGE);
    }
    return null;
  }

  /**
   * Fails if the session's JVM id no longer matches a configuration, or if an applet session
   * points at a JRE rather than a JDK.
   */
  public static JvmConfiguration getJvmConfig(FilterSettings settings) throws LaunchException
  {
    JvmConfiguration jvm = AnalysisCache.getInstance().getJvmSettings().findJvm(settings.getJvmId());
    if (jvm == null)
    {
      throw new LaunchException("JVM configuration has been deleted.");
    }

    if (settings.getSessionKind() == SessionKind.APPLET && jvm.isJre())
    {
      throw new LaunchException("Applet profiling is not possible with a JRE but only with a JDK.");
    }
    return jvm;
  }

  public static String[] buildLaunchArgsForJvm(int port, FilterSettings settings, JvmConfiguration jvm)
    throws LaunchException
  {
    return buildLaunchArgs(port, settings, new JvmLaunchContext(jvm, false, false));
  }

  /**
   * Assembles the command line in a fixed order: the quoted executable, agent and VM options, the
   * boot class path when the interface needs it, -classpath for anything but applets, then the
   * main class or jar and its arguments. For Web Start it is only the executable followed by the
   * JNLP URL. An empty class path leaves out -classpath entirely.
   */
  public static String[] buildLaunchArgs(int port, FilterSettings settings, JvmLaunchContext context)
    throws LaunchException
  {
    List<String> args = new ArrayList<String>();

    args.add(executablePath(context.getJvm(), settings));

    if (settings.getSessionKind() != SessionKind.WEBSTART)
    {
      args.addAll(buildJvmOptions(port, settings, context, new JvmMode.Arguments(settings.getJvmArgString())));

      if (context.getProfilingInterface().requiresBootClasspath())
      {
        args.add(bootClasspathOption(false));
      }

      if (settings.getSessionKind() != SessionKind.APPLET)
      {
        String classpath = classpathOf(settings);
        if (classpath.length() > 0)
        {
          args.add("-classpath");
          args.add(classpath);
        }
      }

      args.addAll(buildMainArgs(settings));
    }
    else
    {
      args.add(settings.getJnlpUrl());
    }

    return args.toArray(new String[args.size()]);
  }

  /**
   * Builds the text to put in front of the native library path, not a class path. The profiler
   * directory comes first when the interface asks for it, then any -Djava.library.path value from
   * the VM arguments, then each configured library path. Every part ends with a separator, so the
   * existing value can be appended. On Unix "-Djava.library.path=/a;/b" adds "/a:/b:".
   */
  public static String buildClasspathPrefix(FilterSettings settings, JvmLaunchContext context) throws LaunchException
  {
    JvmConfiguration jvm = context.getJvm();
    File binDir = FrontendApplication.getInstance().getProfilerDir(jvm);
    if (binDir == null)
    {
      throw new LaunchException("This platform is not supported.");
    }

    StringBuffer classpathPrefix = new StringBuffer();

    if (context.getProfilingInterface().isBootClasspathPrefix())
    {
      classpathPrefix.append(binDir.toString());
      classpathPrefix.append(File.pathSeparatorChar);
    }
    Matcher matcher = LIBRARY_PATH_PATTERN.matcher(settings.getVmArgs());
    if (matcher.find())
    {
      // normalize path separators in case they were specified
      // incorrectly
      String path = matcher.group(1).replace(':', File.pathSeparatorChar).replace(';', File.pathSeparatorChar);
      classpathPrefix.append(path);
      if (!path.endsWith(File.pathSeparator))
      {
        classpathPrefix.append(File.pathSeparatorChar);
      }
    }
    for (String libraryPath : settings.getLibraryPaths())
    {
      classpathPrefix.append(libraryPath);
      classpathPrefix.append(File.pathSeparatorChar);
    }
    return classpathPrefix.toString();
  }

  public String[] buildEnvironmentVars(int port, FilterSettings settings, JvmLaunchContext context)
    throws LaunchException
  {
    // Every variable is copied except _JAVA_OPTIONS and JAVAWS_VM_ARGS, which are left out of the
    // child's environment. The library path variable is matched ignoring case, and the prefix is
    // put in front of its value.
    Properties environment = Flags.getEnvironment();

    List<String> environmentList = new ArrayList<String>(environment.size());

    String libraryPathVariable = null;
    for (Enumeration _enum = environment.propertyNames(); _enum.hasMoreElements();)
    {
      String key = (String)_enum.nextElement();
      String value = environment.getProperty(key);

      if (Flags.getLibraryPathVariable().equalsIgnoreCase(key))
      {
        libraryPathVariable = key;
        value = buildClasspathPrefix(settings, context) + value;
      }
      else if (JAVA_OPTIONS_VAR.equals(key))
      {
        continue;
      }
      else if (JAVAWS_VM_ARGS_VAR.equals(key))
      {
        continue;
      }

      environmentList.add(key + "=" + value);
    }

    // When the environment has no library path variable, one is added with the prefix followed by
    // this JVM's own java.library.path.
    if (libraryPathVariable == null)
    {
      environmentList.add(Flags.getLibraryPathVariable() + "="
                          + buildClasspathPrefix(settings, context) + System.getProperty("java.library.path"));
    }

    // Web Start gets its JVM options only through this variable, because buildLaunchArgs puts
    // nothing but the JNLP URL on its command line.
    if (settings.getSessionKind() == SessionKind.WEBSTART)
    {
      List<String> jvmOptions = buildJvmOptions(port, settings, context, new JvmMode.Arguments(settings.getJvmArgString()));
      addJnlpArgs(jvmOptions, settings);
      String joinedOptions = TextUtil.join(jvmOptions);
      environmentList.add("JAVAWS_VM_ARGS=" + joinedOptions);
    }

    return environmentList.toArray(new String[environmentList.size()]);
  }

  /**
   * Takes heap sizes and java-vm-args from the java element, or from j2se if there is none, under
   * the JNLP resources. Each property becomes a -D option unless its name already starts with "-".
   * -Djnlpx.heapsize is always added; it keeps "NULL" for both sizes when the JNLP could not be
   * read or has no java or j2se element.
   */
  private void addJnlpArgs(List<String> jvmOptions, FilterSettings settings)
  {
    String initialHeap = "NULL";
    String maxHeap = "NULL";

    Element jnlpElement = fetchJnlp(settings);
    if (jnlpElement != null)
    {
      Element j2seElement = jnlpElement.getChild("java");
      if (j2seElement == null)
      {
        j2seElement = jnlpElement.getChild("j2se");
      }
      if (j2seElement != null)
      {
        initialHeap = j2seElement.getAttributeValue("initial-heap-size");
        if (initialHeap != null)
        {
          jvmOptions.add("-Xms" + initialHeap);
        }
        maxHeap = j2seElement.getAttributeValue("max-heap-size");
        if (maxHeap != null)
        {
          jvmOptions.add("-Xmx" + maxHeap);
        }
        String javaVmArgs = j2seElement.getAttributeValue("java-vm-args");
        if (javaVmArgs != null)
        {
          TextUtil.parseArgs(jvmOptions, javaVmArgs);
        }
      }
      List propertyElements = jnlpElement.getChildren("property");
      for (Iterator propertyElementIter = propertyElements.iterator(); propertyElementIter.hasNext();)
      {
        Element propertyElement = (Element)propertyElementIter.next();
        String name = propertyElement.getAttributeValue("name");
        String value = propertyElement.getAttributeValue("value");
        if (name != null && value != null)
        {
          jvmOptions.add((name.startsWith("-") ? "" : "-D") + name + "=" + value);
        }
      }
    }
    jvmOptions.add("-Djnlpx.heapsize=" + initialHeap + "," + maxHeap);
  }

  private Element fetchJnlp(final FilterSettings settings)
  {
    // readJnlp runs under a busy dialog whose parent is the currently active window.
    return BusyDialogRunner.runWithWaitQuietly(new Callable<Element>()
    {
      @Override
      public Element call()
      {
        return readJnlp(settings);
      }
    }, "Fetching JNLP file ...", BaseFrame.getActiveWindow());
  }

  private Element readJnlp(FilterSettings settings)
  {
    try
    {
      URL url = new URL(settings.getJnlpUrl());
      ProxyHandler.applyFor(url);
      ByteArrayOutputStream jnlpData = new ByteArrayOutputStream();
      HttpURLConnection conn = (HttpURLConnection)url.openConnection();
      // On a 4xx response the proxy handling is reset and one new connection is opened; the second
      // response is used whatever its status.
      if (conn.getResponseCode() / 100 == 4)
      {
        ProxyHandler.reset();
        conn = (HttpURLConnection)url.openConnection();
      }
      StreamUtils.copy(conn.getInputStream(), jnlpData);
      // the JNLP file comes from a remote server, so external entities are not resolved
      SAXBuilder builder = new SAXBuilder();
      builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
      builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      // Returns the resources child of the root element, which is null if it is absent. Any
      // exception, including network and parse errors, also gives null, and addJnlpArgs then skips
      // all JNLP settings.
      return builder.build(new StringReader(jnlpData.toString())).getRootElement().getChild("resources");
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * Resolves a fresh context with the requested JVMPI and interpreted preferences, then returns
   * the same list as buildJvmOptions, including the user's VM arguments.
   */
  public static List<String> buildAgentArgs(int port, FilterSettings settings, JvmConfiguration jvm,
                                            boolean jvmpi, boolean interpreted, JvmMode.Context modeContext) throws LaunchException
  {
    JvmLaunchContext context = new JvmLaunchContext(jvm, jvmpi, interpreted);
    return buildJvmOptions(port, settings, context, modeContext);
  }

  /**
   * Agent options come first, followed by the user's VM arguments with every -Djava.library.path
   * option removed. For example, "-ea -Djava.library.path=/x" adds only "-ea".
   */
  public static List<String> buildJvmOptions(int port, FilterSettings settings, JvmLaunchContext context,
                                            JvmMode.Context modeContext) throws LaunchException
  {
    List<String> args = new ArrayList<String>();
    addAgentOptions(args, port, context, modeContext);

    String argString = settings.getVmArgs();
    argString = LIBRARY_PATH_PATTERN.matcher(argString).replaceAll("");
    List<String> vmArgs = splitArgs(argString);
    args.addAll(vmArgs);

    return args;
  }

  /**
   * Mode, version and interface argument strings are added in that order. Each is trimmed and
   * skipped when empty. Otherwise it is expanded by the mode with the port, the mode context and
   * the absolute path of the profiling library, then split into separate arguments.
   */
  private static void addAgentOptions(List<String> args, int port, JvmLaunchContext context, JvmMode.Context modeContext)
    throws LaunchException
  {
    ProfilingInterface pi = context.getProfilingInterface();
    JvmMode mode = context.getMode();
    VersionInfo vi = context.getVersionInfo();

    String libName = LibraryLocator.getInstance().locate(pi.getLibraryName());

    File dir = FrontendApplication.getInstance().getProfilerDir(context.getJvm());
    if (dir == null)
    {
      throw new LaunchException("This platform is not supported.");
    }

    String libPath = new File(dir, libName).getPath();

    String modeArgs = mode.getModeArguments().trim();
    String versionArgs = vi.getVersionArguments().trim();
    String agentArgs = pi.getInterfaceArguments().trim();

    if (modeArgs.length() > 0)
    {
      modeArgs = mode.expandArguments(port, modeArgs, modeContext, libPath);
      List<String> splitArgs = splitArgs(modeArgs);
      args.addAll(splitArgs);
    }

    if (versionArgs.length() > 0)
    {
      versionArgs = mode.expandArguments(port, versionArgs, modeContext, libPath);
      List<String> splitArgs = splitArgs(versionArgs);
      args.addAll(splitArgs);
    }

    if (agentArgs.length() > 0)
    {
      agentArgs = mode.expandArguments(port, agentArgs, modeContext, libPath);
      List<String> splitArgs = splitArgs(agentArgs);
      args.addAll(splitArgs);
    }
  }

  /**
   * Resolves the registry data for one JVM configuration once, in its constructor. It throws
   * LaunchException if any part is missing, so an instance that exists always has a version, a
   * mode and a profiling interface.
   */
  public static class JvmLaunchContext
  {
    private JvmConfiguration jvm;
    private boolean jvmpi;
    private boolean interpreted;
    private VersionInfo versionInfo;
    private JvmMode mode;
    private ProfilingInterface profilingInterface;

    public JvmLaunchContext(JvmConfiguration jvm, boolean jvmpi, boolean interpreted) throws LaunchException
    {
      this.jvm = jvm;
      this.jvmpi = jvmpi;
      this.interpreted = interpreted;
      resolve();
    }

    public JvmConfiguration getJvm()
    {
      return jvm;
    }

    public VersionInfo getVersionInfo()
    {
      return versionInfo;
    }

    public JvmMode getMode()
    {
      return mode;
    }

    public ProfilingInterface getProfilingInterface()
    {
      return profilingInterface;
    }

    /**
     * Mode selection falls back in steps. If interpreted or JVMPI is requested, the first mode
     * that meets both is tried. If interpreted was requested and nothing matched, the JVMPI
     * requirement is dropped and the search repeated. After that the version's own mode for this
     * JVM is tried, then its default mode. A JVMPI-only request with no match therefore falls
     * through to the normal modes.
     */
    private void resolve() throws LaunchException
    {
      boolean isJre = jvm.isJre();

      JvmRegistry registry = JvmRegistry.getInstance();

      JvmVendor vendor = registry.findVendor(jvm.getVendorName());
      if (vendor == null)
      {
        throw new LaunchException("Vendor could not be found in registry.");
      }

      versionInfo = vendor.findVersion(jvm.getVersionName());
      if (versionInfo == null)
      {
        throw new LaunchException("No version information for this vendor in registry.");
      }

      mode = null;

      // if interpreted mode is requested, we need to search for an
      // appropriate mode first
      if (interpreted || jvmpi)
      {
        mode = findJvmMode(jvmpi, interpreted, versionInfo, isJre);
        if (interpreted && mode == null)
        {
          mode = findJvmMode(false, interpreted, versionInfo, isJre);
        }
      }
      if (mode == null)
      {
        mode = versionInfo.findMode(jvm, isJre);
      }
      if (mode == null)
      {
        mode = versionInfo.findDefaultMode(jvm, isJre);
      }
      if (mode == null)
      {
        throw new LaunchException("No JVM mode for this version found.");
      }

      profilingInterface = registry.findProfilingInterface(versionInfo, mode);
      if (profilingInterface == null)
      {
        throw new LaunchException("Profiling interface could not be found in registry.");
      }
    }
  }

  /**
   * Returns the first mode, in the version's order, whose name contains "interpreted" when
   * interpreted is set and "JVMPI" when jvmpi is set. With both flags false the first mode is
   * returned, and null if the version has no modes.
   */
  private static JvmMode findJvmMode(boolean jvmpi, boolean interpreted, VersionInfo versionInfo, boolean isJre)
  {
    for (JvmMode jvmMode : versionInfo.getModes(isJre))
    {
      String modeName = jvmMode.getName();
      if (interpreted && modeName.indexOf("interpreted") <= -1)
      {
        continue;
      }
      if (jvmpi && modeName.indexOf("JVMPI") <= -1)
      {
        continue;
      }
      return jvmMode;
    }
    return null;
  }

  /**
   * Shortening only applies on Windows, where the agent jar path becomes its short form;
   * buildLaunchArgs passes false.
   */
  private static String bootClasspathOption(boolean shorten)
  {
    String libPath = FrontendApplication.getInstance().getAgentJar().getPath();
    if (shorten && Flags.isWindowsPlatform())
    {
      libPath = FolderInfo.getShortPathName(libPath);
    }
    return "-Xbootclasspath/a:" + libPath;
  }

  /**
   * A non-blank JVM home becomes home, separator, "bin" and separator, followed by the Web Start,
   * console or default executable name; "/opt/jdk" with a console session gives "/opt/jdk/bin/"
   * plus the console executable. A blank home leaves just the executable name. The result is
   * quoted with Flags.quote.
   */
  private static String executablePath(JvmConfiguration jvm, FilterSettings settings)
  {
    StringBuffer javaPath = new StringBuffer();
    String jvmHome = PathUtils.expand(jvm.getHomeDir());
    if (jvmHome.trim().length() > 0)
    {
      javaPath.append(jvmHome);
      if (!jvmHome.endsWith(File.separator))
      {
        javaPath.append(File.separator);
      }

      javaPath.append(BIN_DIR);
      javaPath.append(File.separator);
    }

    if (settings.getSessionKind() == SessionKind.WEBSTART)
    {
      javaPath.append(Flags.getWebstartExecutable());
    }
    else
    {
      if (settings.isConsole())
      {
        javaPath.append(Flags.getConsoleExecutable());
      }
      else
      {
        javaPath.append(Flags.getDefaultExecutable());
      }
    }
    return Flags.quote(javaPath.toString());
  }

  /**
   * Entries are joined with Flags.PATH_SEPARATOR. A relative entry is made canonical against this
   * process's working directory, and it is kept as written if that fails. An empty class path list
   * gives an empty string.
   */
  private static String classpathOf(FilterSettings settings)
  {
    StringBuffer classpathString = new StringBuffer();
    for (String s : settings.getClasspath())
    {
      if (classpathString.length() > 0)
      {
        classpathString.append(Flags.PATH_SEPARATOR);
      }

      File file = new File(s);
      String path;
      if (file.isAbsolute())
      {
        path = s;
      }
      else
      {
        try
        {
          path = file.getCanonicalFile().getPath();
        }
        catch (IOException ex)
        {
          // fall back to the path as configured
          path = s;
        }
      }
      classpathString.append(path);
    }
    return classpathString.toString();
  }

  /**
   * Applets run through sun.applet.AppletViewer with the applet URL. An application path ending in
   * ".jar", in any case, is preceded by -jar, and its arguments follow it. Other session kinds add
   * nothing.
   */
  private static List<String> buildMainArgs(FilterSettings settings)
  {
    List<String> args = new ArrayList<String>();

    SessionKind sessionKind = settings.getSessionKind();
    if (sessionKind == SessionKind.APPLET)
    {
      args.add("sun.applet.AppletViewer");
      args.add(settings.getAppletUrl());
    }
    else if (sessionKind == SessionKind.APPLICATION)
    {
      String appPath = settings.getApplicationPath();
      if (appPath.toLowerCase().endsWith(".jar"))
      {
        args.add("-jar");
      }
      args.add(appPath);
      args.addAll(splitArgs(settings.getApplicationArgs()));
    }

    return args;
  }

  private static List<String> splitArgs(String argString)
  {
    List<String> args = new ArrayList<String>();
    TextUtil.parseArgs(args, argString);
    return args;
  }
}
