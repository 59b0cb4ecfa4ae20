/*
 * Command-line controller that connects over JMX to a profiled JVM and hands the agent's
 * RemoteController MBean to an interactive or scripted command session. The JVM is reached either
 * at a host:port or by local PID through the AttachApplication process selection, after which the
 * tool waits for the MBean to be registered. The session field is set as soon as a connector
 * exists, so cancellation and errors can close it through terminate. terminate sets closing first,
 * so handleNotification answers the resulting closed-connection notification with exitSuccess
 * rather than a lost-connection message. The class also supplies user name and password when a
 * connector asks for credentials.
 */
package com.zendeno.cli;

import com.welneria.framework.util.CommandLineParser;
import com.zendeno.attach.AgentBootstrap;
import com.zendeno.attach.Messages;
import com.zendeno.attach.jmx.Credentials;
import com.zendeno.attach.jmx.CredentialsProvider;
import com.zendeno.attach.jmx.JmxConnector;
import com.zendeno.attach.jmx.MBeanHelper;
import com.zendeno.attach.jmx.ProcessConnector;
import com.zendeno.attach.jmx.RemoteConnection;
import com.zendeno.attach.jmx.SessionAttacher;
import com.zendeno.cli.CliExitException;

import java.io.IOException;

import javax.management.MBeanServerConnection;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.OperationsException;

public class ControllerApplication extends AttachApplication implements CredentialsProvider, NotificationListener {
    /**
     * How many seconds to wait for the MBean to be registered. Set by the zendeno.maxWait system
     * property, with a default of 20.
     */
    private static final int maxWaitSeconds = Integer.getInteger("zendeno.maxWait", 20);
    /**
     * Connector in use, null until connectToMBean runs; run's cancel handler uses it to choose
     * between terminate and exitSuccess.
     */
    private RemoteConnection session;
    /**
     * Set by terminate before closing, so handleNotification treats the close as expected.
     */
    private boolean closing;
    private ControllerOptions options = new ControllerOptions();
    /**
     * host and port are set for a host:port argument and pid for a plain number. With neither,
     * selectProcess lists profiled local JVMs.
     */
    private String host;
    private int port;
    private Integer pid;

    @Override
    protected void printUsage() {
        // In the pattern, {0} takes the documentation link and {1} takes the example command list
        // passed to format.
        Console2.printLine(Messages.patternWithDefault("jpcontroller.usage",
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
"  Empty lines and lines starting with # are ignored.").format("https://docs.example/remote-controller",
"    addBookmark \"Hello world\"\n" +
"    startCPURecording true\n" +
"    startProbeRecording builtin.JdbcProbe true true\n" +
"    sleep 10\n" +
"    stopCPURecording\n" +
"    stopProbeRecording builtin.JdbcProbe\n" +
"    saveSnapshot /path/to/snapshot.jps"));
        Console2.newLine();
        exitSuccess();
    }

    @Override
    protected CliOptions createOptions() {
        return options;
    }

    /**
     * Accepts at most one positional argument. Examples: ":8849" splits into an empty host and
     * 8849, so host becomes localhost; "box:a" fails parseInt and "box:1:2" has three parts, so
     * both show usage. "box:" also shows usage, because split drops the trailing empty part;
     * "4321" sets pid.
     */
    @Override
    protected <P extends CliOptions> void parseArgs(String[] args, P options) throws IOException {
        super.parseArgs(args, options);
        String[] leftoverArgs = options.getArgs();
        if (leftoverArgs.length > 1) {
            printUsage();
            exit(1);
        } else if (leftoverArgs.length == 1) {
            String arg = leftoverArgs[0];
            try {
                if (arg.indexOf(58) > -1) {
                    String[] components = arg.split(":");
                    if (components.length != 2) {
                        printUsage();
                        exit(1);
                    }

                    host = components[0];
                    if (host.isEmpty()) {
                        host = "localhost";
                    }

                    port = Integer.parseInt(components[1]);
                } else {
                    pid = Integer.parseInt(arg);
                }
            } catch (NumberFormatException e2) {
                printUsage();
                exit(1);
            }

        }
    }

    /**
     * Ends through terminate after a session, through handleError on I/O, JMX-operation and
     * runtime failures, and through the cancel branch when the user backs out.
     */
    @Override
    protected void run() throws CliExitException {
        AgentBootstrap agentBootstrap = null;
        initAgent();
        try {
            ObjectInstance mbean;
            if (host != null) {
                try {
                    mbean = connectToMBean(new JmxConnector(host, port, this, this, this));
                } catch (IOException e2) {
                    Console2.printLine(Messages.get("no.connection.to.0.console", host + ":" + port));
                    Console2.printHint(Messages.get("rmi.ip.address.hint.console"));
                    // mbean is assigned only to satisfy definite assignment before exitFailure.
                    mbean = null;
                    exitFailure();
                }
            } else {
                // Only profiled JVMs can host the MBean, so selection uses PROFILED.
                agentBootstrap = selectProcess(ProcessFilter.PROFILED, pid);
                if (agentBootstrap == null) {
                    throw new CliExitException();
                }

                mbean = connectToMBean(new ProcessConnector(agentBootstrap, this, this, this));
            }

            Console2.printLine(Messages.get("connection.successful.console"));
            Console2.newLine();
            // session was set inside connectToMBean.
            MBeanServerConnection conn = session.getConnection();
            // With --non-interactive, SessionAttacher runs commands from the command file, or from
            // stdin when none is given; otherwise MBeanHelper drives an interactive session.
            if (options.isNonInteractive()) {
                SessionAttacher.attach(mbean, conn, options.getCommandFile());
            } else {
                MBeanHelper.attach(mbean, conn);
            }

            terminate();
        } catch (CliExitException e2) {
            Console2.newLine();
            Console2.printLine(Messages.get("canceled.console"));
            if (session != null) {
                terminate();
            } else {
                exitSuccess();
            }
        } catch (IOException e2) {
            warnIfOtherUser(agentBootstrap);
            handleError(e2);
        } catch (OperationsException e3) {
            handleError(e3);
        } catch (RuntimeException e) {
            handleError(e);
        }

    }

    /**
     * Stores the connector in session before anything can fail, so later cleanup can close it. If
     * the MBean is not registered yet, it polls once per second for up to maxWaitSeconds, printing
     * one dot per try; an MBean that appears after about 3 seconds yields three dots. If it is
     * still missing after the wait, terminate is called.
     */
    private ObjectInstance connectToMBean(RemoteConnection jmxConnector) throws IOException, OperationsException, CliExitException {
        session = jmxConnector;
        MBeanServerConnection conn = jmxConnector.getConnection();
        ObjectName objectName = new ObjectName("com.zendeno.api.agent.mbean:type=RemoteController");
        if (!conn.isRegistered(objectName)) {
            Console2.printLine(Messages.get("mbean.not.found.waiting.0.seconds.console", maxWaitSeconds));
            for (int i = 0; !conn.isRegistered(objectName) && i < maxWaitSeconds; ++i) {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                }

                Console2.printInline(".");
            }

            Console2.newLine();
            if (!conn.isRegistered(objectName)) {
                Console2.printLine(Messages.get("mbean.not.registered.console"));
                Console2.printHint(Messages.get("nowait.option.warning.console"));
                terminate();
            }
        }

        return conn.getObjectInstance(objectName);
    }

    /**
     * Prompts for user name and password when the connection needs authorization; returns null if
     * the user cancels either prompt.
     */
    @Override
    public Credentials requestCredentials() {
        Console2.printLine(Messages.get("mbean.requires.authorization.console"));

        try {
            String userName = Console2.ask(Messages.get("user.name.console"), "");
            String password = Console2.askPassword(Messages.get("password.console"), "");
            return new Credentials(userName, password);
        } catch (CliExitException e) {
            return null;
        }
    }

    @Override
    public void handleNotification(Notification notification, Object handback) {
        String type = notification.getType();
        if (type.equals("jmx.remote.connection.notifs.lost") || type.equals("jmx.remote.connection.closed")) {
            if (!closing) {
                Console2.printLine(Messages.get("connection.lost.console"));
            }

            try {
                Thread.sleep(200L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (!closing) {
                exitFailure();
            } else {
                exitSuccess();
            }
        }

    }

    /**
     * Sets closing before close so the resulting notification counts as expected, then waits 5
     * seconds for handleNotification to end the tool. If control comes back here, it prints the
     * termination error and exits with failure.
     */
    private void terminate() {
        closing = true;
        session.close();
        try {
            Thread.sleep(5000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Console2.printLine(Messages.get("mbean.server.termination.error"));
        exitFailure();
    }

    public static void main(String[] args) throws CliExitException {
        launch(new ControllerApplication(), args);
    }

    @Override
    protected String getToolName() {
        return "jpcontroller";
    }

    /**
     * Adds -n/--non-interactive and -f/--command-file to the shared CLI options.
     */
    private class ControllerOptions extends CliOptions {
        private boolean nonInteractive;
        private String commandFile;

        private ControllerOptions() {
        }

        public boolean isNonInteractive() {
            return nonInteractive;
        }

        /**
         * @return the command file, or null to read commands from stdin
         */
        public String getCommandFile() {
            return commandFile;
        }

        @Override
        public void parseOptions(String[] args) {
            // Both options are declared before super.parseOptions(args) and read only after it. A
            // command file without --non-interactive is rejected through fail.
            CommandLineParser.Option nonInteractiveOption = flag('n', "non-interactive");
            CommandLineParser.Option commandFileOption = option('f', "command-file");
            super.parseOptions(args);
            this.nonInteractive = asBoolean(value(nonInteractiveOption));
            this.commandFile = (String) value(commandFileOption);
            if (!this.nonInteractive && commandFile != null) {
                this.fail("cannot specify --command-file without --non-interactive.");
            }
        }
    }
}
