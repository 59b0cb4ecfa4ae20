/*
 * Command-line tool that connects over JMX to a profiled JVM, waits for its RemoteController MBean
 * to be registered and then runs that MBean's operations, either interactively or from a command
 * script. The JVM is either a remote MBean server given as host:port or a local process chosen by
 * ID or by discovery. parseArguments fills host, port and pid, and run uses them to pick a
 * RemoteConnection or a LocalConnection. lookupMBean stores that connection in a shared field and
 * polls for the MBean, and terminate later closes the same connection. The class also answers
 * credential requests and connection notifications, and the shuttingDown flag separates a
 * deliberate close from a lost one.
 */
package com.zendeno.cli;

import cliparser.option.spec.OptionSpec;
import com.zendeno.attach.JavaProcess;
import com.zendeno.attach.jmx.ConnectionCallbacks;
import com.zendeno.attach.jmx.Credentials;
import com.zendeno.attach.jmx.JmxConnection;
import com.zendeno.attach.jmx.LocalConnection;
import com.zendeno.attach.jmx.MBeanOperator;
import com.zendeno.attach.jmx.RemoteConnection;
import com.zendeno.attach.jmx.ScriptRunner;
import com.zendeno.cli.console.EndOfInputException;
import com.zendeno.cli.CommandLineOptions;

import java.io.IOException;

import javax.management.MBeanServerConnection;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.OperationsException;

/**
 * Also serves as the credential provider and notification listener for the connections it opens,
 * so authorization prompts and lost connections are handled here.
 */
public class ControllerApplication extends CommandLineApp implements ConnectionCallbacks, NotificationListener {
  /**
   * Read once from the system property zendeno.maxWait. It falls back to 20 when the property is
   * missing or not an integer.
   */
  private static final int maxWaitSeconds = Integer.getInteger("zendeno.maxWait", 20);

  /**
   * The base class reaches this single instance through getOptions, so the values it parses are
   * the ones run reads later.
   */
  private ControllerOptions options = new ControllerOptions();

  /**
   * Assigned at the start of lookupMBean, before any MBean check, so terminate and the cancel path
   * in run can close it even if the lookup did not finish; it is null until then.
   */
  private JmxConnection connection;
  /**
   * Set only by terminate, just before closing, so handleNotification leaves out the
   * lost-connection error for a close this class started itself.
   */
  private boolean shuttingDown;

  /**
   * A non-null host selects the remote path in run.
   */
  private String host;
  private int port;
  /**
   * Boxed so that null means no process ID was given; run then passes null on to selectProcess.
   */
  private Integer pid;

  @Override
  protected String getToolName() {
    return "jpcontroller";
  }

  @Override
  protected CommandLineOptions getOptions() {
    return options;
  }

  @Override
  protected <P extends CommandLineOptions> void parseArguments(String[] args, P options) throws IOException {
    super.parseArguments(args, options);

    // More than one positional argument prints usage and exits with status 1.
    String[] remainingArgs = options.getRemainingArgs();
    if (remainingArgs.length > 1) {
      printUsage();
      exitWithStatus(1);
    }

    if (remainingArgs.length == 1) {
      String arg = remainingArgs[0];
      try {
        // "host:port" selects a remote MBean server, a plain number a local process ID
        if (arg.indexOf(':') > -1) {
          // Java's split drops trailing empty strings, so "db:" gives one element and "a:b:c"
          // gives three, and both fail the length check, while ":9010" gives an empty host that
          // becomes localhost.
          String[] split = arg.split(":");
          if (split.length != 2) {
            printUsage();
            exitWithStatus(1);
          }

          host = split[0];
          if (host.isEmpty())
            host = "localhost";

          // Example: "db:9010" gives host db and port 9010, and "4711" gives pid 4711. A
          // non-numeric part such as "db:x" or "abc" throws NumberFormatException and ends in the
          // usage branch below.
          port = Integer.parseInt(split[1]);
        } else
          pid = Integer.parseInt(arg);
      }
      catch (NumberFormatException e) {
        printUsage();
        exitWithStatus(1);
      }
    }
  }

  public static void main(String[] args) throws EndOfInputException {
    launch(new ControllerApplication(), args);
  }

  @Override
  protected void printUsage() {
    System.out.println("Usage: jpcontroller [options] [host:port | pid]");
    System.out.println();
    System.out.println("* if no argument is given, jpcontroller attempts to discover local JVMs that");
    System.out.println("   are being profiled");
    System.out.println("* if a single number is specified, jpcontroller attempts to connect to the JVM");
    System.out.println("   with process ID [pid]. If that JVM is not profiled, jpcontroller cannot");
    System.out.println("   connect. In that case, use the jpenable utility first.");
    System.out.println("* otherwise, jpcontroller connects to \"host:port\", where port is the value");
    System.out.println("   that has been specified in the VM parameter -Djprofiler.jmxServerPort=[port]");
    System.out.println("   for the profiled JVM.");
    System.out.println();
    System.out.println("The following options are available:");
    System.out.println("  -n --non-interactive      Run an automated session where a list of commands");
    System.out.println("                            is read from stdin.");
    System.out.println("  -f --command-file=<PATH>  Read commands from a file instead of stdin. Only");
    System.out.println("                            applicable together with --non-interactive.");
    System.out.println();
    System.out.println("Syntax for non-interactive commands:");
    System.out.println("  See the javadoc for RemoteControllerMBean (https://bit.ly/2DimDN5) for a");
    System.out.println("  list of operations. Parameters are separated by spaces and must be quoted if");
    System.out.println("  they contain spaces. For example:");
    System.out.println();
    System.out.println("    addBookmark \"Hello world\"");
    System.out.println("    startCPURecording true");
    System.out.println("    sleep 10");
    System.out.println("    stopCPURecording");
    System.out.println("    saveSnapshot /path/to/snapshot.jps");
    System.out.println();
    System.out.println("  The sleep <seconds> command pauses for the specified number of seconds.");
    System.out.println("  Empty lines and lines starting with # are ignored.");
    System.out.println();
    // Printing usage ends by calling exit().
    exit();
  }

  @Override
  protected void run() throws EndOfInputException {
    initialize();
    
    ObjectInstance mbeanInstance;
    JavaProcess jvm = null;
    try {
      if (host != null) {
        try {
          // The application is passed three times because it implements both ConnectionCallbacks
          // and NotificationListener. On IOException it shows the java.rmi.server.hostname hint
          // and calls exit().
          mbeanInstance = lookupMBean(new RemoteConnection(host, port, this, this, this));
        } catch (IOException ex) {
          Console.println("No connection to an MBean server at " + host + ":" + port + " could be made");
          Console.println("If the remote computer is only reachable via an IP address, please add");
          Console.println("-Djava.rmi.server.hostname=[IP address] as a VM parameter to the remote VM");
          mbeanInstance = null;
          exit();
        }
      } else {
        // jvm is set only on this local path, so it stays null for a remote host and reaches
        // reportAttachFailure as null.
        jvm = selectProcess(CommandLineApp.ProcessKind.PROFILED, pid);
        mbeanInstance = lookupMBean(new LocalConnection(jvm, this, this, this));
      }

      Console.println("Connection established successfully.");
      Console.newline();

      // lookupMBean stored connection, so this is the same server connection the MBean was found
      // on.
      MBeanServerConnection serverConnection = connection.getServerConnection();
      // With a null command file, commands are read from stdin, as the usage text describes.
      if (options.isNonInteractive())
        ScriptRunner.run(mbeanInstance, serverConnection, options.getCommandFile());
      else MBeanOperator.run(mbeanInstance, serverConnection);

      // A session that ends normally also goes through terminate, so the connection is closed.
      terminate();
    } catch (EndOfInputException ex) {
      Console.newline();
      Console.println("Canceled.");
      // A cancel that comes before lookupMBean stored a connection, such as while choosing a
      // process, has nothing to close and only exits.
      if (connection != null) terminate();
      else exit();
    } catch (IOException e) {
      // Only I/O failures get the attach-failure report before the error.
      reportAttachFailure(jvm);
      reportError(e);
    } catch (OperationsException ex) {
      reportError(ex);
    } catch (RuntimeException ex) {
      reportError(ex);
    }
  }

  /**
   * Checks once and, if the MBean is missing, polls once per second. With the default of 20, that
   * means at most 20 one-second sleeps, each followed by a dot, stopping as soon as a check finds
   * the MBean. If it is still missing after that, an error is printed and terminate is called.
   */
  private ObjectInstance lookupMBean(JmxConnection connection) throws IOException, OperationsException, EndOfInputException {
    this.connection = connection;
    MBeanServerConnection serverConnection = connection.getServerConnection();
    ObjectName objectName = new ObjectName("com.zendeno.api.agent.mbean:type=RemoteController");
    if (!serverConnection.isRegistered(objectName)) {
      // poll once per second until the MBean shows up or the wait time is over
      Console.println("ZendeNo MBean not found. Waiting for " + maxWaitSeconds + " seconds.");
      for (int i = 0; !serverConnection.isRegistered(objectName) && i < maxWaitSeconds; i++) {
        try {
          // An interrupt is swallowed and the loop moves on to its next check, so an interrupted
          // sleep shortens the total wait.
          Thread.sleep(1000);
        } catch (InterruptedException e) {
          // ignore
        }
        Console.print(".");
      }
      Console.newline();
      if (!serverConnection.isRegistered(objectName)) {
        Console.println("ERROR: The ZendeNo MBean was not registered in the profiled JVM");
        Console.println("Maybe the JVM has been started with the \"nowait\" option and has never been");
        Console.println("connected to by a ZendeNo GUI");
        terminate();
      }
    }

    return serverConnection.getObjectInstance(objectName);
  }

  @Override
  public Credentials requestCredentials() {
    Console.println("The MBean server of the profiled JVM requires authorization.");
    try {
      String userName = Console.readLine("User name:", "");
      String password = Console.readPassword("Password:", "");
      Credentials credentials = new Credentials(userName, password);
      return credentials;
    } catch (EndOfInputException e) {
      return null;
    }
  }

  @Override
  public void handleNotification(Notification notification, Object handback) {
    String type = notification.getType();
    // Only these two notification types end the program, and all others are ignored. The 200 ms
    // pause and exit() happen whether or not the close was deliberate.
    if (type.equals("jmx.remote.connection.notifs.lost") || type.equals("jmx.remote.connection.closed")) {
      if (!shuttingDown)
        Console.println("ERROR: Connection to the profiled JVM was lost");
      try {
        Thread.sleep(200);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      exit();
    }
  }

  /**
   * Marks the shutdown before closing, so the close notification is not reported as a lost
   * connection. If handleNotification has not exited within the 5-second wait, the error below is
   * printed and exit() is called anyway.
   */
  private void terminate() {
    shuttingDown = true;
    connection.close();
    try {
      Thread.sleep(5000);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    Console.println("ERROR: The MBean server did not terminate properly.");
    exit();
  }

  /**
   * parse registers -n and -f before super.parse processes the arguments, and reads their values
   * only afterwards, so that order must be kept.
   */
  private class ControllerOptions extends CommandLineOptions {
    private boolean nonInteractive;

    private String commandFile;

    public boolean isNonInteractive() {
      return nonInteractive;
    }

    public String getCommandFile() {
      return commandFile;
    }

    @Override
    public void parse(String[] args) {
      OptionSpec optionNonInteractive = addFlag('n', "non-interactive");

      OptionSpec optionCommandFile = addOptionWithArgument('f', "command-file");

      super.parse(args);

      nonInteractive = toBoolean(getValue(optionNonInteractive));
      commandFile = (String) getValue(optionCommandFile);

      // -f alone is rejected, while -n without -f leaves commandFile null.
      if (!nonInteractive && commandFile != null)
        fail("cannot specify --command-file without --non-interactive.");
    }
  }
}
