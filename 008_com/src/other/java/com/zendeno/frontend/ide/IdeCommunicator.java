/*
 * Connects to an IDE plugin's local socket and turns the plugin's requests into profiling
 * sessions, snapshot loads or error dialogs in the frontend. run opens the socket and object
 * streams, performs a version handshake, and then blocks reading request objects until the stream
 * fails. Each request is handed to the Swing event thread, where a handler picks or creates a
 * MainWindow and opens a session built from a FilterSettings. The window field links the handlers
 * to the outgoing navigation and cancel messages, which the frontend sends back to the plugin over
 * the same output stream.
 */
package com.zendeno.frontend.ide;

import com.welneria.framework.util.StringUtils;
import com.zendeno.frontend.settings.jvm.detection.JvmProbe;
import com.zendeno.frontend.settings.JvmLookupException;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.MainWindow;
import com.zendeno.launch.SessionKind;
import com.zendeno.config.ConfigManager;
import com.zendeno.model.FilterSettings;
import com.zendeno.settings.JvmConfiguration;
import com.welneria.framework.gui.BaseFrame;
import com.zendeno.integrations.protocol.AbstractProfilingRequest;
import com.zendeno.integrations.protocol.AbstractRequest;
import com.zendeno.integrations.protocol.AttachProfilingRequest;
import com.zendeno.integrations.protocol.CancelRequest;
import com.zendeno.integrations.protocol.Connector;
import com.zendeno.integrations.protocol.LoadSnapshotRequest;
import com.zendeno.integrations.protocol.NavigationRequest;
import com.zendeno.integrations.protocol.ProfilingRequest;
import com.zendeno.integrations.protocol.RemoteProfilingRequest;
import com.zendeno.integrations.protocol.ShowErrorRequest;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Communicates with an IDE plugin over a local socket and starts sessions on its requests.
 */
public class IdeCommunicator extends Thread
{
  /**
   * Local port the plugin listens on; the socket connects to the loopback address because
   * getByName(null) resolves to it.
   */
  private int port;

  private static final String LIBRARY_PATH_PREFIX = "-Djava.library.path=";

  /**
   * Both flags are filled from the two Boolean objects that follow a successful handshake and stay
   * false if the handshake fails.
   */
  private boolean firstServerFlag = false;
  private boolean secondServerFlag = false;
  private Socket socket;
  private ObjectInputStream inputStream;
  private ObjectOutputStream outputStream;
  /**
   * Only affects the first request handled, because prepareWindow clears it after choosing a
   * window.
   */
  private boolean preferCurrentSession;
  /**
   * Window chosen for the latest request; written on the Swing thread and used as the dialog
   * parent for later messages.
   */
  private MainWindow window;


  public IdeCommunicator (int port, boolean preferCurrentSession)
  {
    super ("IDE communicator [port " + port + "]");
    this.port = port;
    this.preferCurrentSession = preferCurrentSession;
    setPriority (NORM_PRIORITY);
    // Daemon, so a blocked read on the socket does not keep the JVM alive after the frontend
    // exits.
    setDaemon (true);
  }


  public void run ()
  {
    try
    {
      // Streams are created in a fixed order, input before output, and each must match the
      // plugin's stream setup.
      socket = new Socket (InetAddress.getByName (null), port);
      inputStream = new ObjectInputStream (socket.getInputStream ());
      outputStream = new ObjectOutputStream (socket.getOutputStream ());
      // On a rejected handshake the method falls through to finally, so the socket is closed
      // without reading any requests.
      if (handshake ())
        listenForRequests ();
    }
    catch (IOException e)
    {
      e.printStackTrace (System.err);
    }
    catch (ClassNotFoundException e)
    {
      e.printStackTrace (System.err);
    }
    finally
    {
      try
      {
        // socket stays null if the connect itself failed, so there is nothing to close then.
        if (socket != null)
          socket.close ();
      }
      catch (IOException e)
      {
        e.printStackTrace ();
      }
    }
  }


  /**
   * Sends navigation data tagged with the id of the request that started the session, so the
   * plugin can match the reply to its own request.
   */
  public void sendNavigation (String profilerName,
                              String sourcePath, String classPath,
                              String[] profilePrimitive,
                              String jvmVersion,
                              AbstractProfilingRequest request,
                              boolean navigateInSameWindow)
  {
    send (new NavigationRequest (profilerName,
                                 sourcePath, classPath,
                                 profilePrimitive,
                                 jvmVersion,
                                 request.getId (),
                                 navigateInSameWindow));
  }


  public void sendCancel (AbstractProfilingRequest request)
  {
    send (new CancelRequest (request.getId ()));
  }


  public boolean getFirstServerFlag ()
  {
    return firstServerFlag;
  }


  public boolean getSecondServerFlag ()
  {
    return secondServerFlag;
  }


  /**
   * Reads an Integer protocol version and answers with a Boolean accept flag; only after accepting
   * does it read the two server flags, in that order.
   */
  private boolean handshake ()
  {
    try
    {
      // Any read or cast failure here is reported the same way as a version mismatch, in the catch
      // blocks below.
      int receivedVersion = (Integer) inputStream.readObject ();
      if (receivedVersion != Connector.PROTOCOL_VERSION)
      {
        outputStream.writeObject (Boolean.FALSE);
        showVersionMismatch ();
        return false;
      }
      outputStream.writeObject (Boolean.TRUE);
      firstServerFlag = (Boolean) inputStream.readObject ();
      secondServerFlag = (Boolean) inputStream.readObject ();
      return true;
    }
    catch (IOException e)
    {
      showVersionMismatch ();
      return false;
    }
    catch (ClassNotFoundException e)
    {
      showVersionMismatch ();
      return false;
    }
  }


  private void showVersionMismatch ()
  {
    // Shown later rather than immediately because this runs on the communicator thread, not the
    // Swing thread; the parent is null until a window exists.
    GuiHelper.showMessageLater (getDialogParent (),
      "The plugin version of the IDE integration does not match with\n" +
      "the version of ZendeNo. Please update the IDE-Integration\n" +
      "by choosing Session->IDE integrations from the main menu.",
      JOptionPane.ERROR_MESSAGE);
  }


  /**
   * Writes directly from the caller's thread; if run never connected, socket is null and the
   * request is dropped.
   */
  private void send (final AbstractRequest request)
  {
    if (socket == null)
      return;

    try
    {
      outputStream.writeObject (request);
    }
    catch (IOException e)
    {
    }
  }


  /**
   * Loops until readObject throws, for example when the plugin closes the socket; run catches that
   * and closes the socket.
   */
  private void listenForRequests () throws IOException, ClassNotFoundException
  {
    while (true)
    {
      final AbstractRequest request = (AbstractRequest) inputStream.readObject ();

      // request is final so the anonymous Runnable can capture it; all handling, including window
      // access, runs on the Swing thread.
      SwingUtilities.invokeLater (new Runnable ()
      {
        public void run ()
        {
          // Request types not listed here are read and then ignored.
          if (request instanceof ProfilingRequest)
            handleProfiling ((ProfilingRequest) request);
          else if (request instanceof RemoteProfilingRequest)
            handleRemoteProfiling ((RemoteProfilingRequest) request);
          else if (request instanceof LoadSnapshotRequest)
            handleLoadSnapshot ((LoadSnapshotRequest) request);
          else if (request instanceof AttachProfilingRequest)
            handleAttach ((AttachProfilingRequest) request);
          else if (request instanceof ShowErrorRequest)
            handleShowError ((ShowErrorRequest) request);
        }
      });
    }
  }


  private void handleProfiling (ProfilingRequest request)
  {
    startProfiling (request, buildProfilingSettings (request));
  }


  private void handleRemoteProfiling (RemoteProfilingRequest request)
  {
    startProfiling (request, buildRemoteSettings (request));
  }


  private void handleLoadSnapshot (LoadSnapshotRequest request)
  {
    // Picks or creates the window first, because openSnapshot is called on the window field.
    prepareWindow (request);
    window.openSnapshot (request, this);
  }

  
  private void handleAttach (AttachProfilingRequest request)
  {
    // Attach sessions need only the session kind; initialize runs after setSessionKind.
    FilterSettings filterSettings = new FilterSettings ();
    filterSettings.setSessionKind (SessionKind .LOCAL_ATTACH);
    filterSettings.initialize ();
    startProfiling (request, filterSettings);
  }


  /**
   * @param filterSettings can be null to indicate an error.
   */
  private void startProfiling (AbstractProfilingRequest request, FilterSettings filterSettings)
  {
    // The window is prepared even when filterSettings is null, so an error dialog from building
    // the settings still has a parent on the next request.
    prepareWindow (request);
    if (filterSettings != null)
      window.openSession (filterSettings, request, this);
  }


  /**
   * With preferCurrentSession the first session window is reused, otherwise the most recent one; a
   * new window replaces it if none exists, it is not usable, or the request asks for a new window
   * (ignored while preferCurrentSession is set).
   */
  private void prepareWindow (AbstractProfilingRequest request)
  {
    FrontendApplication application = FrontendApplication.getInstance ();
    if (preferCurrentSession)
      window = application.getFirstSessionWindow ();
    else
      window = application.getMostRecentWindow ();
    if (((!preferCurrentSession) && request.isNewWindow ()) ||
        (window == null) || (!window.isUsable ()))
      window = application.createSessionWindow (false);
    preferCurrentSession = false;
    window.activate ();
  }


  private void handleShowError (ShowErrorRequest request)
  {
    GuiHelper.showMessage (getDialogParent (),
                           request.getMessage (), JOptionPane.WARNING_MESSAGE);
  }


  /**
   * @return null if the session was aborted because of an error.
   */
  private FilterSettings buildProfilingSettings (ProfilingRequest request)
  {
    FilterSettings filterSettings = new FilterSettings ();
    filterSettings.initialize ();
    filterSettings.setName (request.getSessionName ());
    filterSettings.setSourcePaths (toPathList (request.getSourcePath ()));
    filterSettings.setClassPaths (toPathList (request.getClassPath ()));
    filterSettings.setMainClass (request.getMainClassOrJar ());
    filterSettings.setArguments (request.getArguments ());
    // Called after initialize because it adds library paths into the settings' own list as a side
    // effect.
    filterSettings.setVmArguments (buildJvmArguments (request.getJVMArguments (), filterSettings));

    // A null working directory means the session runs from the startup directory.
    if (request.getWorkingDirectory () == null)
      filterSettings.setUseStartupDirectory (true);
    else
    {
      filterSettings.setUseStartupDirectory (false);
      filterSettings.setWorkingDirectory (request.getWorkingDirectory ().toString ());
    }

    // The Java home is checked last; on failure the whole session is abandoned and null is
    // returned to startProfiling.
    String javaHome = resolveJavaHome (request.getJavaHome ());
    if (javaHome == null)
    {
      GuiHelper.showMessage (getDialogParent (),
        "The directory " + request.getJavaHome () + "\n" +
        "is not a usable Java home directory.",
        JOptionPane.ERROR_MESSAGE);
      return null;
    }
    filterSettings.setJavaHome (javaHome);
    return filterSettings;
  }


  private BaseFrame getDialogParent()
  {
    // no window exists before the first session request
    return window != null ? window.getFrame() : null;
  }


  private FilterSettings buildRemoteSettings (RemoteProfilingRequest request)
  {
    FilterSettings filterSettings = new FilterSettings ();
    filterSettings.initialize ();
    filterSettings.setSessionKind (SessionKind.REMOTE_ATTACH);
    filterSettings.setName (request.getSessionName ());
    filterSettings.setSourcePaths (toPathList (request.getSourcePath ()));
    filterSettings.setClassPaths (toPathList (request.getClassPath ()));
    filterSettings.setPort (request.getPort ());
    // Without a host from the request, the host set by initialize is kept.
    if (request.getHost () != null)
      filterSettings.setHost (request.getHost ());
    return filterSettings;
  }


  /**
   * Splits the plugin's JVM arguments with StringUtils.addTokens, moves every entry of each
   * -Djava.library.path option into the settings' library paths, and quotes the rest; e.g. tokens
   * -Xmx512m and -Djava.library.path=/a:/b on a system using ':' add /a and /b and return
   * "\"-Xmx512m\" ".
   */
  private String buildJvmArguments(String requestArgs, FilterSettings filterSettings)
  {
    ArrayList<String> args = new ArrayList<String>();
    StringUtils.addTokens(args, requestArgs);
    for (Iterator<String> it = args.iterator(); it.hasNext(); )
    {
      String arg = it.next();
      if (arg.startsWith(LIBRARY_PATH_PREFIX))
      {
        String paths = arg.substring(LIBRARY_PATH_PREFIX.length());
        StringTokenizer st = new StringTokenizer(paths, File.pathSeparator);
        while (st.hasMoreTokens())
          filterSettings.getLibraryPaths().add(st.nextToken());
        // Removing through the iterator keeps the loop valid while the list shrinks.
        it.remove();
      }
    }
    StringBuilder sb = new StringBuilder();
    for (String a : args)
    {
      sb.append('"');
      sb.append(a);
      sb.append('"');
      sb.append(' ');
    }
    return sb.toString();
  }


  private List<String> toPathList (File[] paths)
  {
    String[] strings = new String[paths.length];
    for (int i = 0; i < strings.length; i++)
      strings[i] = paths[i].toString ();
    // Copied into an ArrayList because the list from Arrays.asList cannot grow or shrink.
    return new ArrayList<String> (Arrays.asList (strings));
  }


  /**
   * @return null in case the home is not a JDK or JRE home.
   */
  private String resolveJavaHome (File javaHome)
  {
    File canonicalHome;
    try
    {
      canonicalHome = javaHome.getCanonicalFile ();
    }
    catch (IOException e)
    {
      return null;
    }

    ConfigManager cache = ConfigManager.getInstance ();
    List<JvmConfiguration> jvmList = cache.getConfig ().getJvmList ();
    for (JvmConfiguration jvm : jvmList)
    {
      File canonicalJvmHome;
      try
      {
        canonicalJvmHome = new File (jvm.getDirectory ()).getCanonicalFile ();
      }
      catch (IOException e)
      {
        // An entry whose directory cannot be canonicalized is skipped rather than failing the
        // lookup.
        continue;
      }
      if (canonicalHome.equals (canonicalJvmHome))
        return jvm.getJavaHome ();
    }

    JvmConfiguration jvm;
    try
    {
      jvm = createJvmEntry (javaHome);
    }
    catch (JvmLookupException e)
    {
      return null;
    }
    // A newly probed JVM gets the next id, is added to the configured list and saved, so later
    // requests find it in the loop above.
    jvm.setId (cache.nextId (false));
    jvmList.add (jvm);
    cache.saveConfig ();

    return jvm.getJavaHome ();
  }


  /**
   * @throws JvmLookupException if the directory is not a usable JVM.
   */
  private JvmConfiguration createJvmEntry (File javaHome) throws JvmLookupException
  {
    JvmConfiguration jvm = new JvmConfiguration ();

    // A directory named jre is first tried through its parent, so a JRE inside a JDK is registered
    // as the JDK; if that probe fails, the jre directory itself is tried.
    if (javaHome.getName ().equalsIgnoreCase ("jre"))
    {
      jvm.setDirectory (javaHome.getParentFile ().toString ());
      if (probeJvm (jvm).isValid ())
        return jvm;
    }

    if (!javaHome.isDirectory ())
      throw new JvmLookupException (javaHome.toString () + " cannot be found");
    jvm.setDirectory (javaHome.toString ());
    if (probeJvm (jvm).isValid ())
      return jvm;

    throw new JvmLookupException (javaHome.toString () +
                                  " is not a usable JVM");
  }
   

  /**
   * Runs the probe synchronously on the calling thread and returns it so the caller can check
   * isValid.
   */
  private JvmProbe probeJvm (JvmConfiguration jvm)
  {
    JvmProbe probe = new JvmProbe (jvm, false);
    probe.setVerbose (true);
    probe.run ();
    return probe;
  }

}
