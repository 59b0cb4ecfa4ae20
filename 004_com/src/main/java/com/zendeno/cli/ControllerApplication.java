/*
 * Connects to a JMX server, either by host and port or by attaching to a local JVM chosen by
 * process ID or discovery. It then waits for the RemoteController MBean to be registered and hands
 * it to an interactive console or to a command script runner. Command line parsing fills host,
 * port or pid and the option flags, which run then reads. The application object also supplies
 * login credentials and listens for connection notifications. Ending a session goes through
 * shutdown, which marks the termination as expected and closes the connection, so the close
 * notification decides the exit status.
 */
package com.zendeno.cli;

import com.zendeno.attach.Attachable;
import com.zendeno.attach.AttachMessages;
import com.zendeno.attach.console.AttachedJmxConnection;
import com.zendeno.attach.console.Credentials;
import com.zendeno.attach.console.CredentialsProvider;
import com.zendeno.attach.console.HostJmxConnection;
import com.zendeno.attach.console.JmxConnectionBase;
import com.zendeno.attach.console.OperationConsole;
import com.zendeno.attach.console.OperationScriptRunner;
import com.zendeno.cli.console.EndOfInputException;
import jargs.gnu.CmdLineParser;

import java.io.IOException;

import javax.management.MBeanServerConnection;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.OperationsException;
import javax.management.remote.JMXConnectionNotification;

/**
 * Command line tool that connects to the RemoteController MBean of a profiled JVM and performs operations on it,
 * either in an interactive console or non-interactively from a command file or standard input.
 */
public class ControllerApplication extends AttachApplication implements CredentialsProvider, NotificationListener {
    /**
     * Read from the system property zendeno.maxWait, default 20. It is the number of one-second
     * polls connect makes while waiting for the MBean.
     */
    private static final int maxWaitSeconds = Integer.getInteger("zendeno.maxWait", 20);

    /**
     * Assigned by connect before any server call, so shutdown can close it even when waiting for
     * the MBean fails; it is still null when input ends before a connection is made.
     */
    private JmxConnectionBase connection;
    /**
     * Set only by shutdown; handleNotification uses it to tell a requested close, which exits
     * normally, from a lost connection, which exits with an error.
     */
    private boolean terminating;
    /**
     * Non-null only when a host:port argument was given, which makes run connect over the network
     * instead of attaching; port is meaningful only then.
     */
    private String host;
    private int port;
    /**
     * Process ID normalized through Integer.parseInt, so "0042" becomes "42"; null when no
     * argument was given, which leaves JVM selection to selectJvm.
     */
    private String pid;

    /**
     * Returned by createOptions, so the object filled while parsing is the one that run later asks
     * for the interactive and command file settings.
     */
    private CommandOptions options = new CommandOptions();

    @Override
    protected void printUsage() {
        // Placeholder 0 is filled with the documentation link and placeholder 1 with the sample
        // script passed to format below.
        console.println(AttachMessages.buildText("jpcontroller.usage",
                "Usage: jpcontroller [options] [host:port | pid]\n" +
                        "\n" +
                        "* if no argument is given, jpcontroller attempts to discover local JVMs that\n" +
                        "   are being profiled\n" +
                        "* if a single number is specified, jpcontroller attempts to connect to the JVM\n" +
                        "   with process ID [pid]. If that JVM is not profiled, jpcontroller cannot\n" +
                        "   connect. In that case, use the jpenable utility first.\n" +
                        "* otherwise, jpcontroller connects to \"host:port\", where port is the value\n" +
                        "   that has been specified in the VM parameter -Djprofiler.jmxServerPort=[port]\n" +
                        "   for the profiled JVM.\n" +
                        "\n" +
                        "The following options are available:\n" +
                        "  -n --non-interactive      Run an automated session where a list of commands\n" +
                        "                            is read from stdin.\n" +
                        "  -f --command-file=<PATH>  Read commands from a file instead of stdin. Only\n" +
                        "                            applicable together with --non-interactive.\n" +
                        "\n" +
                        "Syntax for non-interactive commands:\n" +
                        "  See the javadoc for RemoteControllerMBean ({0,comment:URL}) for a\n" +
                        "  list of operations. Parameters are separated by spaces and must be quoted if\n" +
                        "  they contain spaces. For example:\n" +
                        "\n" +
                        "{1,comment:example}\n" +
                        "\n" +
                        "  The sleep <seconds> command pauses for the specified number of seconds.\n" +
                        "  Empty lines and lines starting with # are ignored.").format(
                "https://bit.ly/2DimDN5",
                "    addBookmark \"Hello world\"\n" +
                        "    startCPURecording true\n" +
                        "    sleep 10\n" +
                        "    stopCPURecording\n" +
                        "    saveSnapshot /path/to/snapshot.jps"
        ));
        console.newLine();
        exitOk();
    }

    @Override
    protected CliApplication.HelpAwareOptions createOptions() {
        return options;
    }

    @Override
    protected <P extends CliApplication.HelpAwareOptions> void parseOptions(String[] args, P options) throws IOException {
        super.parseOptions(args, options);
        String[] commandArgs = options.getRemainingArgs();
        // At most one positional argument is accepted; more print the usage.
        if (commandArgs.length > 1) {
            printUsage();
            exit(1);
        } else if (commandArgs.length == 1) {
            String hostOrPid = commandArgs[0];
            try {
                if (hostOrPid.indexOf(':') > -1) {
                    // String.split drops trailing empty parts, so "myhost:" yields one part and
                    // "a:b:c" yields three, and both print the usage; ":8849" yields an empty host
                    // that becomes localhost.
                    String[] parts = hostOrPid.split(":");
                    if (parts.length != 2) {
                        printUsage();
                        exit(1);
                    }
                    host = parts[0];
                    if (host.isEmpty())
                        host = "localhost";
                    // A non-numeric port or pid throws NumberFormatException, which is handled
                    // below by printing the usage.
                    port = Integer.parseInt(parts[1]);
                } else
                    pid = String.valueOf(Integer.parseInt(hostOrPid));
            } catch (NumberFormatException e) {
                printUsage();
                exit(1);
            }
        }
    }

    @Override
    protected void run() throws EndOfInputException {
        initialize();
        Attachable attachable = null;
        try {
            ObjectInstance instance;
            if (host != null) {
                try {
                    // The application itself is passed for the connection callbacks, since it
                    // implements both CredentialsProvider and NotificationListener.
                    instance = connect(new HostJmxConnection(host, port, this, this, this));
                } catch (IOException e) {
                    console.println(AttachMessages.getString("no.connection.to.0.console", host + ":" + port));
                    console.printWrapped(AttachMessages.getString("rmi.ip.address.hint.console"));
                    // Assigned so that instance is definitely assigned for the compiler, which
                    // cannot see whether exitError returns.
                    instance = null;
                    exitError();
                }
            } else {
                // Only JVMs that are already profiled are offered; a null pid leaves the choice to
                // selectJvm.
                attachable = selectJvm(ProfilingFilter.PROFILED, pid);
                instance = connect(new AttachedJmxConnection(attachable, this,this, this));
            }

            console.println(AttachMessages.getString("connection.successful.console"));
            console.newLine();
            MBeanServerConnection serverConnection = connection.getServerConnection();
            if (options.isNonInteractive())
                OperationScriptRunner.run(instance, serverConnection, options.getCommandFile());
            else
                OperationConsole.run(instance, serverConnection);
            // Reached after the console or script finishes; shutdown closes the connection and
            // lets the close notification end the program.
            shutdown();
        } catch (EndOfInputException eof) {
            console.newLine();
            console.println(AttachMessages.getString("canceled.console"));
            // Once connect has stored a connection, it is closed through shutdown; before that
            // there is nothing to close.
            if (connection != null)
                shutdown();
            else
                exitOk();
        } catch (IOException e) {
            // attachable is still null on the host path or when selectJvm itself failed.
            printRunAsHint(attachable);
            handleError(e);
        } catch (OperationsException e) {
            handleError(e);
        } catch (RuntimeException e) {
            handleError(e);
        }
    }

    private ObjectInstance connect(JmxConnectionBase connection) throws IOException, OperationsException, EndOfInputException {
        // Stored first so that shutdown, called below when the MBean never appears, has a
        // connection to close.
        this.connection = connection;
        MBeanServerConnection serverConnection = connection.getServerConnection();
        ObjectName remoteControllerObjectName = new ObjectName("com.zendeno.api.agent.mbean:type=RemoteController");
        if (!serverConnection.isRegistered(remoteControllerObjectName)) {
            console.println(AttachMessages.getString("mbean.not.found.waiting.0.seconds.console", maxWaitSeconds));
            // Registration is rechecked before each one-second sleep, so with the default of 20
            // the wait lasts at most about 20 seconds and ends early once the MBean shows up; each
            // pass prints a dot.
            for (int i = 0; !serverConnection.isRegistered(remoteControllerObjectName) && i < maxWaitSeconds; ++i) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // ignore
                }
                console.print(".");
            }
            console.newLine();
            if (!serverConnection.isRegistered(remoteControllerObjectName)) {
                console.println(AttachMessages.getString("mbean.not.registered.console"));
                console.printWrapped(AttachMessages.getString("nowait.option.warning.console"));
                shutdown();
            }
        }

        // Returns the MBean's instance, which run passes on to the console or the script runner.
        return serverConnection.getObjectInstance(remoteControllerObjectName);
    }

    @Override
    public Credentials getCredentials() {
        console.println(AttachMessages.getString("mbean.requires.authorization.console"));
        try {
            // Both prompts default to an empty string; end of input returns null instead of
            // credentials.
            String userName = console.promptWithDefault(AttachMessages.getString("user.name.console"), "");
            String password = console.readPasswordOrDefault(AttachMessages.getString("password.console"), "");
            return new Credentials(userName, password);
        } catch (EndOfInputException eof) {
            return null;
        }
    }

    @Override
    public void handleNotification(Notification notification, Object handback) {
        String notificationType = notification.getType();
        // Only lost-notification and closed events lead to an exit; other connection notifications
        // are ignored.
        if (notificationType.equals(JMXConnectionNotification.NOTIFS_LOST) ||
                notificationType.equals(JMXConnectionNotification.CLOSED)) {
            if (!terminating) {
                console.println(AttachMessages.getString("connection.lost.console"));
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The exit status follows terminating: a close requested by shutdown exits normally,
            // and any other loss exits with an error.
            if (terminating)
                exitOk();
            else
                exitError();
        }
    }


    private void shutdown() {
        // Must be set before close so that the resulting close notification is treated as
        // expected.
        terminating = true;
        connection.close();
        try {
            // handleNotification exits once the closed connection is reported
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Reached when the five-second sleep completes, for example when no close notification has
        // ended the program first.
        console.println(AttachMessages.getString("mbean.server.termination.error"));
        exitError();
    }

    public static void main(String[] args) throws EndOfInputException {
        launch(new ControllerApplication(), args);
    }

    @Override
    protected String getProgramName() {
        return "jpcontroller";
    }

    private class CommandOptions extends CliApplication.HelpAwareOptions {
        private boolean nonInteractive;
        private String commandFile;

        public boolean isNonInteractive() {
            return nonInteractive;
        }

        public String getCommandFile() {
            return commandFile;
        }

        @Override
        public void parseCommandLine(String[] args) {
            // Options must be registered before super.parseCommandLine so they are recognized during
            // parsing.
            CmdLineParser.Option nonInteractiveOption = addBooleanOption('n', "non-interactive");
            CmdLineParser.Option commandFileOption = addStringOption('f', "command-file");
            super.parseCommandLine(args);
            // Values are read only after super.parseCommandLine has parsed the arguments against
            // the registered options.
            nonInteractive = asBoolean(getOptionValue(nonInteractiveOption));
            commandFile = asString(getOptionValue(commandFileOption));
            // A command file without -n is rejected, because only the script runner reads commands
            // from a file.
            if (!nonInteractive && commandFile != null)
                usageError("cannot specify --command-file without --non-interactive.");
        }
    }
}
