package com.zendeno.integrations.protocol;

import com.zendeno.integrations.util.ZendeNoLocator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;

/**
 * This class starts and manages ZendeNo child processes. It also communicates
 * with the <code>arguments</code> program to find the parameters for starting
 * a profiled JVM.
 * 
 */
public class Connector {
  public static int PROTOCOL_VERSION = 5;

  /**
   * Command line parameter passed to a started ZendeNo process.
   *
   * The next command line parameter after this parameter is the port.
   */
  public final static String CONNECT_PARAMETER = "-connect";

  private final static int PORT_RANGE_START = 31000;

  private final static int PORT_RANGE_END = 32999;

  private final static int PORT_RANGE_START_EXTERNAL = 33000;

  private final static int PORT_RANGE_END_EXTERNAL = 34999;

  private final static String VMARGS_MARKER = "VMARGS: ";

  private final static String SHELL_EXECUTABLE = "/bin/sh";

  private final static String ARGUMENTS_EXECUTABLE_NAME = "arguments";

  private static final Random portRandom = new Random(System
      .currentTimeMillis());

  private String zendenoExecutable;

  private String argumentsExecutable;

  private ZendeNoErrorHandler errorHandler;

  private Socket socket;

  private ObjectInputStream socketIn;

  private ObjectOutputStream socketOut;

  private Process process;

  private NavigationHandler navigationHandler;

  private BytecodeNavigationHandler bytecodeNavigationHandler;

  private CancelHandler cancelHandler;

  /**
   * Pick a random port in the external port range and check if it is still
   * free. If not, loop a certain number of times. The port is probed by
   * connecting a Socket to it on the local host. A port is considered free iff
   * the connection attempt fails with a ConnectException. In any other case,
   * it is not. Returns -1 if no free port was found.
   */
  public static int findUnusedPort() {
    return findUnusedPort(true);
  }

  private static int findUnusedPort(boolean external) {
    for (int i = 0; i < 100; i++) {
      Socket socket = null;
      int portStart;
      int portEnd;
      if (external) {
        portStart = PORT_RANGE_START_EXTERNAL;
        portEnd = PORT_RANGE_END_EXTERNAL;
      } else {
        portStart = PORT_RANGE_START;
        portEnd = PORT_RANGE_END;
      }
      int port = (int) (portRandom.nextFloat() * (portEnd - portStart))
          + portStart;
      try {
        socket = new Socket("127.0.0.1", port);
      } catch (ConnectException e) {
        return port;
      } catch (IOException e) {
      } finally {
        if (socket != null) {
          try {
            socket.close();
          } catch (IOException e) {
          }
        }
      }
    }
    return -1;
  }

  public Connector(ZendeNoErrorHandler errorHandler,
      NavigationHandler navigationHandler,
      BytecodeNavigationHandler bytecodeNavigationHandler,
      CancelHandler cancelHandler) {
    setErrorHandler(errorHandler);
    setNavigationHandler(navigationHandler);
    setBytecodeNavigationHandler(bytecodeNavigationHandler);
    setCancelHandler(cancelHandler);
  }

  public Connector(ZendeNoErrorHandler errorHandler,
      NavigationHandler navigationHandler) {
    this(errorHandler, navigationHandler, null, null);
  }

  public Connector(ZendeNoErrorHandler errorHandler) {
    this(errorHandler, null, null, null);
  }

  /**
   * Get the ZendeNo executable.
   */
  public String getZendenoExecutable() {
    return zendenoExecutable;
  }

  /**
   * Set the ZendeNo executable. The location of the <code>arguments</code>
   * helper program is derived from it.
   */
  public void setZendenoExecutable(String zendenoExecutable) {
    this.zendenoExecutable = zendenoExecutable;
    if (zendenoExecutable == null) {
      argumentsExecutable = null;
    } else {
      boolean windows = zendenoExecutable.trim().toLowerCase()
          .endsWith(".exe");
      String exeSuffix = windows ? ".exe" : "";
      File parent = new File(zendenoExecutable).getParentFile();
      if (ZendeNoLocator.isMac()) {
        // look for the arguments helper one directory level higher
        parent = parent.getParentFile();
      }
      File argumentsFile = new File(parent, ARGUMENTS_EXECUTABLE_NAME
          + exeSuffix);
      argumentsExecutable = argumentsFile.getPath();
    }
  }

  public ZendeNoErrorHandler getErrorHandler() {
    return errorHandler;
  }

  /**
   * @param errorHandler
   *          must not be null
   */
  public void setErrorHandler(ZendeNoErrorHandler errorHandler) {
    if (errorHandler == null) {
      throw new IllegalArgumentException("errorHandler must not be null");      
    }
    this.errorHandler = errorHandler;
  }

  public NavigationHandler getNavigationHandler() {
    return navigationHandler;
  }

  /**
   * If this handler is set before a socket connection to a ZendeNo started
   * from the IDE is established, then hyperlinks in the ZendeNo GUI can be
   * clicked and open the corresponding source.
   */
  public void setNavigationHandler(NavigationHandler navigationHandler) {
    this.navigationHandler = navigationHandler;
  }

  public BytecodeNavigationHandler getBytecodeNavigationHandler() {
    return bytecodeNavigationHandler;
  }

  /**
   * If this handler is set before a socket connection to a ZendeNo started
   * from the IDE is established, then hyperlinks in the ZendeNo GUI can be
   * clicked and open the corresponding code of a method.
   */
  public void setBytecodeNavigationHandler(
      BytecodeNavigationHandler bytecodeNavigationHandler) {
    this.bytecodeNavigationHandler = bytecodeNavigationHandler;
  }

  public CancelHandler getCancelHandler() {
    return cancelHandler;
  }

  /**
   * This handler is notified when ZendeNo reports that the profiling
   * started by a specific profiling request was canceled.
   */
  public void setCancelHandler(CancelHandler cancelHandler) {
    this.cancelHandler = cancelHandler;
  }

  /**
   * @return Returns the process.
   */
  public Process getProcess() {
    return process;
  }

  /**
   * Start a ZendeNo session according to the profiling request.
   * 
   * @param profilingRequest
   *          the profiling request
   */
  public void sendProfilingRequest(AbstractProfilingRequest profilingRequest) {
    sendProfilingRequest(profilingRequest, true);
  }

  /**
   * Check if the communication protocol can be talked to. Write a ping request
   * to the socket and return the result. If the socket is not yet initialized,
   * return <code>false</code>.
   */
  public boolean isConnected() {
    if (socket != null) {
      try {
        socketOut.writeObject(new PingRequest());
        return true;
      } catch (IOException ex) {
        return false;
      }
    }
    return false;
  }

  /**
   * Call the <code>arguments</code> helper program and query start parameters
   * for the given JVM executable.
   * 
   * @param vmExe
   *          the JVM executable
   */
  public String queryProfilingParameters(String vmExe, boolean useX,
      boolean ignoreNonLoggingOptions) {
    String[] arguments = new String[] { "local", vmExe,
        getBooleanString(useX), getBooleanString(ignoreNonLoggingOptions) };
    return invokeArgumentsHelper(arguments);
  }

  /**
   * Call the <code>arguments</code> helper program and query start parameters
   * for the given host.
   */
  public String queryProfilingParameters(String host, String username,
      String password, boolean useX, boolean ignoreNonLoggingOptions,
      boolean useJDK14, boolean continueOnFailure) {
    String[] arguments = new String[] { "remote", host, username, password,
        useX ? "true" : "false", ignoreNonLoggingOptions ? "true" : "false",
        getBooleanString(useJDK14), getBooleanString(continueOnFailure) };
    return invokeArgumentsHelper(arguments);
  }

  /**
   * Invoke the <code>arguments</code> helper program with the given
   * parameters.
   */
  private String invokeArgumentsHelper(String[] arguments) {
    if (!checkZendeNoExecutable()) {
      return null;
    }

    process = startProcess(argumentsExecutable, arguments,
        "ZendeNo VM parameters helper");
    if (process == null) {
      return null;
    }

    try {
      process.waitFor();
    } catch (InterruptedException ex) {
    }

    int exit = process.exitValue();
    if (exit != 0) {
      StringBuffer sb = new StringBuffer(
          "An error occurred when trying to obtain information about the selected JVM: ");
      try {
        BufferedReader errorReader = new BufferedReader(
            new InputStreamReader(process.getErrorStream()));
        String line;
        while ((line = errorReader.readLine()) != null) {
          sb.append(line);
          sb.append('\n');
        }
      } catch (IOException ex) {
      }
      showError(sb.toString(), null);
      return null;
    }

    BufferedReader reader = new BufferedReader(new InputStreamReader(process
        .getInputStream()));
    String result;
    try {
      do {
        result = reader.readLine();
        if (result == null) {
          throw new IOException();
        } else if (result.startsWith(VMARGS_MARKER)) {
          break;
        }
      } while (true);
    } catch (IOException ex) {
      showError("Error when reading output of ZendeNo VM parameters helper",
          new Exception());
      return null;
    }
    return result.substring(VMARGS_MARKER.length());
  }

  /**
   * Start a profiling request. If the connection to ZendeNo is already
   * up, talk the protocol, otherwise look for an unused port in a certain
   * range, start ZendeNo with that port number as a parameter, and talk
   * the communication protocol with it.
   * 
   * @param profilingRequest
   *          a profiling request
   * @param tryAgain
   *          determines whether another attempt is allowed after a socket
   *          send failure 
   */
  private void sendProfilingRequest(AbstractProfilingRequest profilingRequest,
      boolean tryAgain) {
    if (socket == null) {
      int unusedPort = findUnusedPort(false);
      if (unusedPort == -1) {
        showError("Could not find an unused local port", new Exception());
        return;
      }
      if (!startZendeNo(unusedPort)) {
        return;
      }

      startCommunicationLoop(profilingRequest, tryAgain, unusedPort);
    } else {
      writeRequest(profilingRequest, tryAgain);
    }
  }

  private void startCommunicationLoop(
      final AbstractProfilingRequest profilingRequest, final boolean tryAgain,
      final int port) {
    new Thread() {
      public void run() {
        if (!initCommunication(port)) {
          return;
        }
        if (writeRequest(profilingRequest, tryAgain)) {
          readZendeNoRequests();
        }
      }
    }.start();
  }

  private boolean checkZendeNoExecutable() {
    if (zendenoExecutable == null) {
      showError("ZendeNo executable is null", new NullPointerException());
      return false;
    }
    if (!new File(zendenoExecutable).exists()) {
      showError("ZendeNo executable not found.", new FileNotFoundException(
          zendenoExecutable));
      return false;
    }
    return true;
  }

  private Process startProcess(String executable, String[] arguments,
      String desc) {
    String[] commands;
    if (executable.endsWith(".exe")) {
      commands = new String[arguments.length + 1];
      commands[0] = executable;
      System.arraycopy(arguments, 0, commands, 1, arguments.length);
    } else {
      if (new File(SHELL_EXECUTABLE).exists()) {
        commands = new String[arguments.length + 2];
        commands[0] = SHELL_EXECUTABLE;
        commands[1] = executable;
        System.arraycopy(arguments, 0, commands, 2, arguments.length);
      } else {
        showError("Shell executable not found.", new FileNotFoundException(
            SHELL_EXECUTABLE));
        return null;
      }
    }
    File parent = new File(executable).getParentFile();
    try {
      return Runtime.getRuntime().exec(commands, null, parent);
    } catch (IOException ex) {
      showError("Could not start " + desc, ex);
    }
    return null;
  }

  /**
   * Start ZendeNo.
   * 
   * @param port
   *          the socket port
   * @return true, if ZendeNo could be started
   */
  private boolean startZendeNo(int port) {
    if (!checkZendeNoExecutable()) {
      return false;
    }
    process = startProcess(zendenoExecutable, new String[] { CONNECT_PARAMETER,
        String.valueOf(port) }, "ZendeNo");
    return process != null;
  }

  /**
   * Listen on the given port of the local host. Wait until a connection
   * attempt from ZendeNo started. Then establish the socket.
   */
  private boolean connect(int port) {
    ServerSocket serverSocket;
    try {
      serverSocket = new ServerSocket(port, 50, InetAddress.getByName(null));
    } catch (IOException ex) {
      showError("Could not create server socket on port " + port, ex);
      return false;
    }
    try {
      socket = serverSocket.accept();
      socketOut = new ObjectOutputStream(socket.getOutputStream());
      socketIn = new ObjectInputStream(socket.getInputStream());
    } catch (IOException ex) {
      showError("Error accepting socket", ex);
      return false;
    }
    return true;
  }

  final boolean initCommunication(int port) {
    if (!connect(port)) {
      return false;
    }
    // communication protocol here
    try {
      socketOut.writeObject(new Integer(PROTOCOL_VERSION));
      boolean zendenoVersionOK = ((Boolean) socketIn.readObject())
          .booleanValue();
      if (!zendenoVersionOK) {
        return false;
      }
      socketOut.writeObject(navigationHandler != null ? Boolean.TRUE
          : Boolean.FALSE);
      socketOut
          .writeObject(bytecodeNavigationHandler != null ? Boolean.TRUE
              : Boolean.FALSE);
    } catch (Exception ex) {
      showError("Could not connect to ZendeNo", ex);
      return false;
    }
    return true;
  }

  final boolean writeRequest(AbstractProfilingRequest profilingRequest,
      boolean tryAgain) {
    try {
      socketOut.writeObject(profilingRequest);
    } catch (IOException ex) {
      try {
        socket.close();
      } catch (IOException e) {
      }
      socket = null;
      if (tryAgain) {
        sendProfilingRequest(profilingRequest, false);
      } else {
        showError("Could not connect to ZendeNo", ex);
      }
      return false;
    }
    return true;
  }

  final void readZendeNoRequests() {
    try {
      while (true) {
        Object object = socketIn.readObject();
        if (object instanceof NavigationRequest) {
          NavigationRequest req = (NavigationRequest) object;
          boolean result;
          if (req.isBytecode()) {
            result = navigateToBytecode(req);
          } else {
            result = navigateTo(req);
          }
          if (!result) {
            socketOut.writeObject(new ShowErrorRequest(
                "The IDE could not locate the selected class."));
          }
        } else if (object instanceof CancelRequest) {
          cancel((CancelRequest) object);
        }
      }
    } catch (InvalidClassException ex) {
      showError("ZendeNo version does not match plugin version", ex);
    } catch (ClassNotFoundException ex) {
      showError("Could not deserialize request class", ex);
    } catch (IOException ex) {
      // connection shut down
    }
  }

  private void showError(String errorMessage, Exception ex) {
    try {
      errorHandler.showError(errorMessage, ex);
    } catch (Exception e) {
    }
  }

  private boolean navigateTo(NavigationRequest request) {
    if (navigationHandler != null) {
      try {
        return navigationHandler.navigateTo(request);
      } catch (Exception ex) {
        showError("Internal error", ex);
      }
    }
    return false;
  }

  private boolean navigateToBytecode(NavigationRequest request) {
    if (bytecodeNavigationHandler != null) {
      try {
        return bytecodeNavigationHandler.navigateToBytecode(request);
      } catch (Exception ex) {
        showError("Internal error", ex);
      }
    }
    return false;
  }

  private void cancel(CancelRequest request) {
    if (cancelHandler != null) {
      try {
        cancelHandler.canceled(request.getProfilingRequestId());
      } catch (Exception ex) {
        showError("Internal error", ex);
      }
    }
  }

  private String getBooleanString(boolean value) {
    return value ? "true" : "false";
  }

}
