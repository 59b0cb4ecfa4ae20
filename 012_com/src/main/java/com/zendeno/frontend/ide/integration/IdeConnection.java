/*
 * Accepts profiling requests from an IDE plugin over an object-stream socket on the loopback
 * interface and turns them into profiling sessions in a main window. connect() opens the socket,
 * runs a version handshake that also records which features the plugin supports, and then reads
 * requests until the stream fails. Local requests are turned into a session config whose Java home
 * is matched against, or added to, the JVM registry. Remote requests get a remote session config.
 * Both kinds are started in a new or reused main window. Navigation and cancel messages travel
 * back to the plugin through the same output stream.
 */
package com.zendeno.frontend.ide.integration;

import com.zendeno.frontend.FrontendUtil;

import com.welneria.framework.platform.StringUtils;
import com.app.ui.CascadeFrame;
import com.zendeno.core.comm.AgentListener;
import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.Event;
import com.zendeno.core.comm.LiveConnection;
import com.zendeno.frontend.config.AppServices;
import com.zendeno.frontend.config.JvmConfigException;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.classpath.SessionConfig2;
import com.zendeno.frontend.sessiontypes.SessionType;
import com.zendeno.frontend.settings2.JvmConfig;
import com.zendeno.frontend.jvmsettings.JvmProbe;
import com.zendeno.integrations.protocol.AbstractProfilingRequest;
import com.zendeno.integrations.protocol.AbstractRequest;
import com.zendeno.integrations.protocol.CancelRequest;
import com.zendeno.integrations.protocol.Connector;
import com.zendeno.integrations.protocol.NavigationRequest;
import com.zendeno.integrations.protocol.ProfilingRequest;
import com.zendeno.integrations.protocol.RemoteProfilingRequest;
import com.zendeno.integrations.protocol.ShowErrorRequest;

import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.SwingUtilities;

public class IdeConnection
{
   /**
    * Port on the loopback interface where the IDE plugin waits for this connection.
    */
   private int port;

   private static final String LIBRARY_PATH_PREFIX = "-Djava.library.path=";

   /**
    * Both flags stay false until a successful handshake reads them from the plugin.
    */
   private boolean profilingEnabled = false;
   private boolean remoteEnabled = false;
   private Socket socket;
   private ObjectInputStream in;
   private ObjectOutputStream out;
   /**
    * Set by the constructor; lets the first started session use the current main window, and is
    * cleared after that session.
    */
   private boolean reuseWindow;

   public IdeConnection(int port, boolean reuseWindow)
   {
      this.port = port;
      this.reuseWindow = reuseWindow;
   }

   /**
    * Blocks the calling thread for the whole session: handshake, then the request loop. It returns
    * only after a stream or class error, and the socket is closed on every exit path.
    */
   public void connect()
   {
      try
      {
         // A null host name resolves to the loopback address, so only a plugin on the same machine
         // can be reached.
         socket = new Socket(InetAddress.getByName(null), port);
         in = new ObjectInputStream(socket.getInputStream())
         {
            // Called for every class descriptor in the stream, superclass descriptors included, so
            // each one must pass the allow-list or deserialization fails with
            // InvalidClassException.
            protected Class<?> resolveClass(ObjectStreamClass desc)
               throws IOException, ClassNotFoundException
            {
               if (!isProtocolClass(desc.getName()))
                  throw new InvalidClassException(desc.getName(), "Unexpected class in IDE protocol");
               return super.resolveClass(desc);
            }
         };
         // The input stream is built first and its constructor blocks until it reads the plugin's
         // stream header, so the plugin must create its output stream before waiting for ours.
         out = new ObjectOutputStream(socket.getOutputStream());
         // A failed handshake has already told the user about the mismatch, so the method just
         // falls through to closing the socket.
         if (handshake())
            processRequests();
      }
      catch (IOException exc)
      {
         exc.printStackTrace(System.err);
      }
      catch (ClassNotFoundException exc)
      {
         exc.printStackTrace(System.err);
      }
      finally
      {
         try
         {
            if (socket != null)
               socket.close();
         }
         catch (IOException exc)
         {
            exc.printStackTrace();
         }
      }
   }

   /**
    * Strips array brackets and the L...; wrapper before checking the element type. For example
    * "[Ljava.lang.String;" becomes "java.lang.String" and is accepted, while "[I" leaves "I" of
    * length 1 and is accepted as a primitive array.
    */
   private static boolean isProtocolClass(String name)
   {
      String element = name;
      while (element.startsWith("["))
         element = element.substring(1);
      if (element.length() == 1)
         return true;   // primitive array
      if (element.startsWith("L") && element.endsWith(";"))
         element = element.substring(1, element.length() - 1);
      // Number and Enum are allowed because they are the serializable superclasses of Integer,
      // Long and protocol enums, and their descriptors are resolved too.
      return element.startsWith("com.zendeno.integrations.protocol.") ||
             element.equals("java.lang.String") ||
             element.equals("java.lang.Boolean") ||
             element.equals("java.lang.Integer") ||
             element.equals("java.lang.Long") ||
             element.equals("java.lang.Number") ||
             element.equals("java.lang.Enum") ||
             element.equals("java.io.File");
   }

   /**
    * The request id ties the navigation to the profiling request the plugin originally sent.
    */
   public void sendNavigation(String selection, String selectionFile,
                              String selectionClass,
                              String[] property, String propertyFile,
                              AbstractProfilingRequest request, boolean newWindow)
   {
      send(new NavigationRequest(selection, selectionFile, selectionClass,
                                 property, propertyFile, request.getId(), newWindow));
   }

   /**
    * The plugin is told first. For a remote request, a short-lived connection is also opened to
    * the remote agent, which is sent a kill command once it connects.
    */
   public void cancelRequest(SessionConfig2 config, AbstractProfilingRequest request)
   {
      send(new CancelRequest(request.getId()));

      if (request instanceof RemoteProfilingRequest)
      {
         RemoteSessionListener killer = new RemoteSessionListener(config);
         killer.startRemoteSession();
      }
   }

   public boolean isProfilingEnabled()
   {
      return profilingEnabled;
   }

   public boolean isRemoteEnabled()
   {
      return remoteEnabled;
   }

   /**
    * The order of reads and writes must match the plugin: read the Integer protocol version,
    * answer TRUE or FALSE, then on TRUE read the profiling flag and the remote flag.
    */
   private boolean handshake()
   {
      try
      {
         int version = ((Integer)in.readObject()).intValue();
         if (version != Connector.PROTOCOL_VERSION)
         {
            out.writeObject(Boolean.FALSE);
            showVersionMismatch();
            return false;
         }
         else
         {
            out.writeObject(Boolean.TRUE);
         }
         profilingEnabled = ((Boolean)in.readObject()).booleanValue();
         remoteEnabled = ((Boolean)in.readObject()).booleanValue();
         return true;
      }
      catch (IOException exc)
      {
         // Read failures and unexpected classes during the handshake are reported to the user the
         // same way as a version mismatch.
         showVersionMismatch();
         return false;
      }
      catch (ClassNotFoundException exc)
      {
         showVersionMismatch();
         return false;
      }
   }

   private void showVersionMismatch()
   {
      SwingUtilities.invokeLater(new Runnable() {
         public void run()
         {
            FrontendUtil.showMessage(ownerOf(IdeConnection.this),
                                            "The plugin version of the IDE integration does not match with\n" +
                                            "the version of ZendeNo. Please update the IDE-Integration\n" +
                                            "by choosing Session->IDE integrations from the main menu.",
                                            0);
         }
      });
   }

   /**
    * Messages are dropped silently before connect() has created the socket and when writing fails.
    */
   private void send(AbstractRequest o)
   {
      if (socket == null)   // Not connected
         return;

      try
      {
         out.writeObject(o);
      }
      catch (IOException ignore)
      {
      }
   }
   
   /**
    * Loops until readObject throws, for example at end of stream, and that exception ends
    * connect().
    */
   private void processRequests() throws IOException, ClassNotFoundException
   {
      AbstractRequest o;
      for (;;)
      {
         o = (AbstractRequest)in.readObject();
         // Request types other than these three are read and ignored.
         if (o instanceof ProfilingRequest)
            handleProfiling((ProfilingRequest)o);
         else if (o instanceof RemoteProfilingRequest)
            handleRemoteProfiling((RemoteProfilingRequest)o);
         else if (o instanceof ShowErrorRequest)
            showError((ShowErrorRequest)o);
      }
   }

   private void handleProfiling(ProfilingRequest request)
   {
      SessionConfig2 config = buildLocalConfig(request);
      startSession(request, config);
   }

   private void handleRemoteProfiling(RemoteProfilingRequest request)
   {
      SessionConfig2 config = buildRemoteConfig(request);
      startSession(request, config);
   }

   private void startSession(AbstractProfilingRequest request,
                             SessionConfig2 config)
   {
      FrontendApplication app = FrontendApplication.getInstance();
      // A new window is opened unless the reuse flag is set, and then only when the request asks
      // for one, there is no last window, or that window is not active.
      if (!reuseWindow &&
         (request.isNewWindow() ||
          app.getLastMainWindow() == null ||
          !app.getLastMainWindow().isActive()))
      {
         app.createMainWindow(false);
      }
      // Clearing the flag means only the first session can reuse the existing window.
      reuseWindow = false;
      MainWindow mainWindow = app.getLastMainWindow();
      mainWindow.reset();
      // A null config means the local config could not be built; the window is still reset, but no
      // session is started.
      if (config != null)
         mainWindow.startRequest(config, request, this);
   }

   private void showError(final ShowErrorRequest request)
   {
      SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
            FrontendUtil.showMessage(ownerOf(IdeConnection.this),
                                            request.getMessage(),
                                            2);
         }
      });
   }

   /**
    * A null working directory in the request means the session uses its startup working directory.
    * Returns null, after showing a message, when the Java home cannot be resolved to a JVM
    * configuration.
    */
   private SessionConfig2 buildLocalConfig(ProfilingRequest request)
   {
      SessionConfig2 config = new SessionConfig2();
      config.initDefaults();
      config.setSessionName(request.getSessionName());
      config.setSourcePath(toPathList(request.getSourcePath()));
      config.setClassPath(toPathList(request.getClassPath()));
      config.setMainClass(request.getMainClassOrJar());
      config.setArguments(request.getArguments());
      config.setVmArguments(buildJvmArgs(request.getJVMArguments(), config));
      if (request.getWorkingDirectory() == null)
         config.setStartupWorkingDirectory(true);
      else
      {
         config.setStartupWorkingDirectory(false);
         config.setWorkingDirectory(request.getWorkingDirectory().toString());
      }

      String id = findOrAddJavaHome(request.getJavaHome());
      if (id == null)
      {
         FrontendUtil.showMessage(getDialogOwner(),
                                         "The directory " + request.getJavaHome() + "\n" +
                                         "is not a usable Java home directory.",
                                         0);
         return null;
      }

      config.setJvmConfigurationId(id);
      return config;
   }

   private CascadeFrame getDialogOwner()
   {
      FrontendApplication app = FrontendApplication.getInstance();
      return app.getLastMainWindow().getCascadeFrame();
   }

   /**
    * No JVM lookup happens here; the session attaches to an agent at the requested port.
    */
   private SessionConfig2 buildRemoteConfig(RemoteProfilingRequest request)
   {
      SessionConfig2 config = new SessionConfig2();
      config.initDefaults();
      config.setType(SessionType.REMOTE);
      config.setSessionName(request.getSessionName());
      config.setSourcePath(toPathList(request.getSourcePath()));
      config.setClassPath(toPathList(request.getClassPath()));
      config.setPort(request.getPort());
      // With no host in the request, the host set by initDefaults stays.
      if (request.getHost() != null)
         config.setHost(request.getHost());
      return config;
   }

   /**
    * Moves the entries of any -Djava.library.path argument into the library
    * path of the config and returns the remaining arguments, each quoted,
    * as the vm arguments.
    */
   private String buildJvmArgs(String jvmArguments, SessionConfig2 config)
   {
      // If the tokenizer yields -Xmx512m and -Djava.library.path=/a:/b on a system whose path
      // separator is ':', then /a and /b go to the library path and the result is "\"-Xmx512m\" "
      // with a trailing space.
      ArrayList vmArgs = new ArrayList();
      StringUtils.tokenizeInto(vmArgs, jvmArguments);
      for (Iterator it = vmArgs.iterator(); it.hasNext();)
      {
         String arg = (String)it.next();
         if (arg.startsWith(LIBRARY_PATH_PREFIX))
         {
            arg = arg.substring(LIBRARY_PATH_PREFIX.length());
            StringTokenizer st = new StringTokenizer(arg, File.pathSeparator);
            while (st.hasMoreTokens())
               config.getLibraryPath().add(st.nextToken());
            // Removing through the iterator keeps the loop valid while the list shrinks.
            it.remove();
         }
      }

      StringBuffer result = new StringBuffer();
      for (Iterator it = vmArgs.iterator(); it.hasNext();)
      {
         String arg = (String)it.next();
         result.append('"');
         result.append(arg);
         result.append('"');
         result.append(' ');
      }
      return result.toString();
   }

   /**
    * Wraps the fixed-size Arrays.asList view in an ArrayList so the config gets a list it can
    * grow. paths must not be null.
    */
   private List<String> toPathList(File[] paths)
   {
      String[] tmp = new String[paths.length];
      for (int i = 0; i < tmp.length; i++)
         tmp[i] = paths[i].toString();
      return new ArrayList<String>(Arrays.asList(tmp));
   }

   /**
    * Returns the id of a registered JVM whose canonical home equals the canonical form of
    * javaHome, so different spellings of one directory match. Otherwise it registers a new JVM and
    * saves the configuration. Returns null if either canonicalization of javaHome or JVM creation
    * fails.
    */
   private String findOrAddJavaHome(File javaHome)
   {
      File canonicalJavaHome;
      try
      {
         canonicalJavaHome = javaHome.getCanonicalFile();
      }
      catch (IOException exc)
      {
         return null;
      }

      AppServices services = AppServices.getInstance();
      List<JvmConfig> jvmList = services.getJvmRegistry().getJvmConfigurations();

      for (Iterator<JvmConfig> it = jvmList.iterator(); it.hasNext();)
      {
         JvmConfig jvm = it.next();

         File file;
         try
         {
            // Registry entries whose home cannot be canonicalized are skipped rather than failing
            // the lookup.
            file = new File(jvm.getJavaHome()).getCanonicalFile();
         }
         catch (IOException e)
         {
            continue;
         }

         if (canonicalJavaHome.equals(file))
            return jvm.getId();
      }

      JvmConfig jvm;
      try
      {
         jvm = createJvm(javaHome);
      }
      catch (JvmConfigException exc)
      {
         return null;
      }

      // The new entry is appended to the list returned by the registry before the configuration is
      // saved.
      String vendor = services.getVendor();
      jvm.setVendor(vendor);
      jvmList.add(jvm);
      services.saveConfiguration();
      return jvm.getId();
   }

   /**
    * For /opt/jdk/jre, /opt/jdk is probed first. If that fails, the same config object is reset to
    * /opt/jdk/jre itself. A path that is not a directory is reported as not found, and a directory
    * the probe rejects as not usable.
    */
   private JvmConfig createJvm(File javaHome) throws JvmConfigException
   {
      JvmConfig jvm = new JvmConfig();

      if (javaHome.getName().equalsIgnoreCase("jre"))
      {
         jvm.setJavaHome(javaHome.getParentFile().toString());
         JvmProbe probe = probeJvm(jvm);
         if (probe.isFound())
            return jvm;
      }

      if (javaHome.isDirectory())
      {
         jvm.setJavaHome(javaHome.toString());
         JvmProbe probe = probeJvm(jvm);
         if (probe.isFound())
         {
            return jvm;
         }
         else
         {
            throw new JvmConfigException(javaHome.toString() + " is not a usable JVM");
         }
      }

      throw new JvmConfigException(javaHome.toString() + " cannot be found");
   }

   /**
    * Allows any home directory and runs the probe before returning, so the caller can check
    * isFound at once.
    */
   private JvmProbe probeJvm(JvmConfig jvm)
   {
      JvmProbe probe = new JvmProbe(jvm);
      probe.setAllowAnyHome(true);
      probe.run();
      return probe;
   }

   /**
    * Static so the anonymous Runnables in this class can get the dialog owner of their enclosing
    * connection.
    */
   static CascadeFrame ownerOf(IdeConnection connection)
   {
      return connection.getDialogOwner();
   }

   /**
    * Used only to stop a remote session. startRemoteSession must run before any event arrives,
    * because onAgentEvent uses the session it creates.
    */
   public static class RemoteSessionListener implements AgentListener
   {
      private SessionConfig2 config;
      private LiveConnection session;

      public RemoteSessionListener(SessionConfig2 config)
      {
         this.config = config;
      }

      public void onAgentEvent(Event event)
      {
         if (event.getType() == Event.AgentEventType.CONNECTION_ESTABLISHED)
         {
            session.sendCommand(CommandType.KILL);
         }
      }

      public void startRemoteSession()
      {
         // The config is saved before the connection is opened with its host, port and timeout.
         config.saveToNode();
         session = new LiveConnection(config.getHost(), config.getPort(),
                                      1, config.getTimeout(), this);
         session.start();
      }
   }
}
