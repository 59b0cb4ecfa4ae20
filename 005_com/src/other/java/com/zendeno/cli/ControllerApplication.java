/*
 * Command-line tool that connects to a JVM's remote controller MBean over JMX and runs either an
 * interactive console or a command script against it. parseArguments fills host and port or pid.
 * execute then connects through a RemoteConnector when a host was given, or otherwise through an
 * AgentConnector for a JVM chosen by selectJvm. waitForMBean waits for the MBean, and the MBean
 * and its connection go to ControllerConsole or ScriptRunner. The terminating flag, set by
 * terminate and read by handleNotification, decides whether a closed connection ends the process
 * with success or failure.
 */
package com.zendeno.cli;

import com.welneria.framework.listener.options.Option;
import com.zendeno.attach.AgentHandle;
import com.zendeno.attach.Messages2;
import com.zendeno.attach.c.AgentConnector;
import com.zendeno.attach.c.ControllerConsole;
import com.zendeno.attach.jmx.Credentials;
import com.zendeno.attach.jmx.CredentialsProvider;
import com.zendeno.attach.c.JmxClientBase;
import com.zendeno.attach.jmx.RemoteConnector;
import com.zendeno.attach.c.ScriptRunner;
import com.zendeno.cli.console.InputClosedException;

import java.io.IOException;

import javax.management.MBeanServerConnection;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.OperationsException;

public class ControllerApplication extends ToolApplication implements CredentialsProvider, NotificationListener {
    /**
     * Number of one-second polls while waiting for the MBean to register; set with the system
     * property zendeno.maxWait, default 20.
     */
    private static final int maxWaitSeconds =
            Integer.getInteger("zendeno.maxWait", 20);

    private RemoteControllerOptions options2 = new RemoteControllerOptions();
    /**
     * Set by waitForMBean before the wait starts; terminate closes it, so terminate must not run
     * while it is still null.
     */
    private JmxClientBase controller;
    /**
     * Set only by terminate, so handleNotification can tell a requested shutdown from a lost
     * connection.
     */
    private boolean terminating;
    /**
     * Non-null only for a host:port argument, which makes execute connect remotely instead of
     * selecting a local JVM.
     */
    private String host;
    private int port;
    private Integer pid;

    /**
     * Adds -n and -f to the shared Arguments parser and rejects a command file outside
     * non-interactive mode.
     */
    private class RemoteControllerOptions extends Arguments {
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
            Option nonInteractive = addFlag('n', "non-interactive");
            Option commandFile = addStringOption('f', "command-file");

            super.parse(args);

            this.nonInteractive = toBoolean(toLong(nonInteractive));
            this.commandFile = (String)toLong(commandFile);
            // For example, args {"-f", "cmds.txt"} leave nonInteractive false with commandFile
            // set, which is reported as a usage error.
            if (!this.nonInteractive && this.commandFile != null) {
                reportUsageError("cannot specify --command-file without --non-interactive.");
            }
        }
    }

    @Override
    protected void printUsage() {
        console.println(Messages2.getFormat("jpcontroller.usage",
            "Usage: jpcontroller [options] [host:port | pid]\n\n" +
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
            "  Empty lines and lines starting with # are ignored.")
            .format("https://docs.example/remote-controller",
            "    addBookmark \"Hello world\"\n" +
            "    startCPURecording true\n" +
            "    startProbeRecording builtin.JdbcProbe true true\n" +
            "    sleep 10\n" +
            "    stopCPURecording\n" +
            "    stopProbeRecording builtin.JdbcProbe\n" +
            "    saveSnapshot /path/to/snapshot.jps"
            ));
        console.newLine();
        exitSuccess();
    }

    @Override
    protected Arguments createOptionParser() {
        return options2;
    }

    @Override
    protected <P extends Arguments> void parseArguments(String[] args, P parsedArgs) throws IOException {
        // The base class parses the options first; of the remaining arguments, at most one is
        // allowed.
        super.parseArguments(args, parsedArgs);
        String[] arguments = parsedArgs.getArguments();
        if (arguments.length > 1) {
            printUsage();
            exit(1);
        } else if (arguments.length == 1) {
            String host2pid = arguments[0];
            try {
                // A colon selects the host:port form: ":9000" gives host localhost and port 9000,
                // while "a:b:c" splits into three fields and is rejected with the usage text.
                if (host2pid.indexOf(':') > -1) {
                    String[] fields = host2pid.split(":");
                    if (fields.length != 2) {
                        printUsage();
                        exit(1);
                    }
                    this.host = fields[0];
                    if (this.host.isEmpty()) {
                        this.host = "localhost";
                    }
                    this.port = Integer.parseInt(fields[1]);
                } else {
                    // Without a colon the argument is read as a pid; a non-numeric value such as
                    // "abc" throws NumberFormatException and ends in usage output and exit(1).
                    this.pid = Integer.parseInt(host2pid);
                }
            } catch (NumberFormatException e) {
                printUsage();
                exit(1);
            }
        }
    }

    @Override
    protected void execute() throws InputClosedException {
        initialize();
        AgentHandle handle = null;
        try {
            ObjectInstance controllerBean;
            if (host != null) {
                try {
                    controllerBean = waitForMBean(new RemoteConnector(host, port, this, this, this));
                } catch (IOException ioe) {
                    console.println(Messages2.getMessage("no.connection.to.0.console", host + ":" + port));
                    console.printNote(Messages2.getMessage("rmi.ip.address.hint.console"));
                    // The null assignment keeps controllerBean definitely assigned on this path,
                    // as Java requires, because exitFailure is an ordinary method call.
                    controllerBean = null;
                    exitFailure();
                }
            } else {
                handle = selectJvm(JvmScope.PROFILED, pid);
                // selectJvm returns null when no JVM was chosen; throwing here routes that case to
                // the cancel branch below.
                if (handle == null)
                    throw new InputClosedException();
                controllerBean = waitForMBean(new AgentConnector(handle, this, this, this));
            }
            console.println(Messages2.getMessage("connection.successful.console"));
            console.newLine();
            MBeanServerConnection server = controller.getConnection();
            // The command file is null unless -f was given, and -f is only accepted together with
            // -n.
            if (options2.isNonInteractive())
                ScriptRunner.run(controllerBean, server, options2.getCommandFile());
            else
                ControllerConsole.run(controllerBean, server);
            terminate();
        } catch (InputClosedException ice) {
            console.newLine();
            console.println(Messages2.getMessage("canceled.console"));
            // Without a connector there is nothing for terminate to close, so a cancel before
            // waitForMBean set it exits directly with success.
            if (controller != null)
                terminate();
            else
                exitSuccess();
        } catch (IOException e) {
            // On the remote path handle is still null, and warnIfDifferentUser then prints
            // nothing.
            warnIfDifferentUser(handle);
            handleError(e);
        } catch (OperationsException e) {
            handleError(e);
        } catch (RuntimeException e) {
            handleError(e);
        }
    }

    /**
     * Stores the connector first so terminate can close it even if the MBean never appears. A
     * missing MBean is polled once per second for at most maxWaitSeconds rounds, printing one dot
     * per round; with the default of 20 the wait lasts about 20 seconds. If the MBean is still
     * absent, terminate is called; otherwise the registered instance is returned.
     */
    private ObjectInstance waitForMBean(JmxClientBase controller) throws IOException, OperationsException, InputClosedException {
        this.controller = controller;
        MBeanServerConnection server = controller.getConnection();
        ObjectName name = new ObjectName("com.zendeno.api.agent.mbean:type=RemoteController");
        if (!server.isRegistered(name)) {
            console.println(Messages2.getMessage("mbean.not.found.waiting.0.seconds.console", maxWaitSeconds));

            // The check runs before each sleep, so a bean that registers during the third sleep
            // ends the loop after three dots.
            for (int second = 0; !server.isRegistered(name) && second < maxWaitSeconds; second++) {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException ie) {
                    // ignore
                }
                console.print(".");
            }
            console.newLine();
            if (!server.isRegistered(name)) {
                console.println(Messages2.getMessage("mbean.not.registered.console"));
                console.printNote(Messages2.getMessage("nowait.option.warning.console"));
                terminate();
            }
        }
        return server.getObjectInstance(name);
    }

    @Override
    public Credentials getCredentials() {
        console.println(Messages2.getMessage("mbean.requires.authorization.console"));
        try {
            String user = console.readString(Messages2.getMessage("user.name.console"), "");
            String password = console.readPassword(Messages2.getMessage("password.console"), "");
            return new Credentials(user, password);
        } catch (InputClosedException ice) {
            return null;
        }
    }

    @Override
    public void handleNotification(Notification notification, Object handback) {
        String type = notification.getType();
        if (type.equals("jmx.remote.connection.notifs.lost") ||
                type.equals("jmx.remote.connection.closed")) {
            if (!terminating)
                console.println(Messages2.getMessage("connection.lost.console"));
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (!terminating)
                exitFailure();
            else
                exitSuccess();
        }
    }

    /**
     * Sets the flag before closing, so a closed-connection notification received afterwards exits
     * with success. If nothing has ended the process within 5 seconds, an error message is printed
     * and it exits with failure.
     */
    private void terminate() {
        terminating = true;
        controller.close();
        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        console.println(Messages2.getMessage("mbean.server.termination.error"));
        exitFailure();
    }

    public static void main(String[] args) throws InputClosedException {
        run(new ControllerApplication(), args);
    }

    @Override
    protected String getProgramName() {
        return "jpcontroller";
    }

}
