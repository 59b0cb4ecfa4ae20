/*
 * Connects over JMX to a JVM that is already being profiled and hands the RemoteController MBean
 * to MBeanOperationRunner. parseArguments reads an optional single argument as host:port or as a
 * process ID. connect then opens a remote JMX connection for host:port or selects a local profiled
 * JVM, waits until the MBean is registered, runs the operations and tears the connection down. The
 * class is also the credentials provider and notification listener of its own connections, and the
 * terminating flag lets handleNotification tell a requested shutdown from a lost connection.
 */
package com.zendeno.frontend;

import com.install4j.api.context.UserCanceledException;
import com.zendeno.agent.Agent;
import com.zendeno.frontend.attach.AbstractJmxConnection;
import com.zendeno.frontend.attach.CredentialsProvider;
import com.zendeno.attach.console.Credentials;
import com.zendeno.frontend.attach.JmxAttachConnection;
import com.zendeno.frontend.attach.JmxAttachConnection2;
import com.zendeno.frontend.attach.JvmAttachTarget;
import com.zendeno.frontend.attach.MBeanOperationRunner;

import java.io.IOException;
import java.util.LinkedList;

import javax.management.MBeanServerConnection;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.OperationsException;
import javax.management.remote.JMXConnectionNotification;

public class ControllerApplication extends JvmSelectingFrontend implements CredentialsProvider, NotificationListener {
    /**
     * Set at the start of awaitMBean, before any MBean query can fail, so connect's cancellation
     * handler can test it for null to choose between forceShutdown and exit.
     */
    private AbstractJmxConnection attachment;
    /**
     * Set only by forceShutdown, before disconnecting.
     */
    private boolean terminating;
    private String host;
    private int port;
    /**
     * Stays null when no process ID was given and is then passed to selectJvm as null.
     */
    private Integer pid;

    @Override
    protected void printUsage() {
        System.out.println("Usage: jpcontroller [host:port] | [pid]");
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
        System.exit(0);
    }

    @Override
    protected LinkedList parseArguments(String[] args) throws IOException {
        LinkedList remainingArgs = super.parseArguments(args);
        if (remainingArgs.size() > 1) {
            printUsage();
            System.exit(1);
        } else if (remainingArgs.size() == 1) {
            String arg = (String) remainingArgs.get(0);
            try {
                // Any colon selects the host:port form, and the split must yield exactly two
                // parts. ":9999" gives host "localhost" and port 9999, while "a:b:c" yields three
                // parts and "host:" only one, since String.split drops trailing empty strings. A
                // non-numeric port or process ID raises NumberFormatException and also leads to
                // the usage text.
                if (arg.indexOf(':') > -1) {
                    String[] parts = arg.split(":");
                    if (parts.length != 2) {
                        printUsage();
                        System.exit(1);
                    }
                    host = parts[0];
                    if (host.isEmpty()) {
                        host = "localhost";
                    }
                    port = Integer.parseInt(parts[1]);
                } else {
                    pid = Integer.parseInt(arg);
                }
            } catch (NumberFormatException e) {
                printUsage();
                System.exit(1);
            }
        }

        return remainingArgs;
    }

    private void connect() throws UserCanceledException {
        ObjectInstance handler;
        start();
        try {
            if (host != null) {
                try {
                    // An IOException from opening the connection or from the MBean queries in
                    // awaitMBean lands here, so both cases print this message and call exit().
                    handler = awaitMBean(new JmxAttachConnection2(host, port, this, this, this));
                } catch (IOException e) {
                    console.println("No connection to an MBean server at " + host + ":" + port + " could be made");
                    console.println("If the remote computer is only reachable via an IP address, please add");
                    console.println("-Djava.rmi.server.hostname=[IP address] as a VM parameter to the remote VM");
                    handler = null;
                    exit();
                }
            } else {
                JvmAttachTarget target = selectJvm(ProfilingFilter.PROFILED, pid);
                handler = awaitMBean(new JmxAttachConnection(target, this, this, this));
            }
            console.println("Connection established successfully.");
            console.println();

            // forceShutdown afterwards disconnects on purpose, so the resulting CLOSED
            // notification is not reported as an error.
            MBeanOperationRunner.run(handler, attachment.getConnection());

            // tear down connection
            forceShutdown();
        } catch (UserCanceledException e) {
            console.println();
            console.println("Canceled.");
            // A null attachment means the cancel came before awaitMBean stored a connection, for
            // example while choosing a JVM in selectJvm, so there is nothing to disconnect.
            if (attachment != null) {
                forceShutdown();
            } else {
                exit();
            }
        } catch (IOException e) {
            fail(e);
        } catch (OperationsException e) {
            fail(e);
        }
    }

    /**
     * Stores the connection in the field first, then polls for the MBean once a second, at most
     * Agent.MBEAN_DELAY * 2 times, printing a dot per wait. If MBEAN_DELAY were 10, that would be
     * up to 20 one-second waits. If the MBean is still missing, forceShutdown disconnects and
     * calls exit().
     */
    private ObjectInstance awaitMBean(AbstractJmxConnection attachment) throws IOException, OperationsException, UserCanceledException {
        this.attachment = attachment;
        MBeanServerConnection connection = attachment.getConnection();
        ObjectName objectName = new ObjectName("com.zendeno.api.agent.mbean:type=RemoteController");
        if (!connection.isRegistered(objectName)) {
            int maxSeconds = Agent.MBEAN_DELAY * 2;
            console.println("ZendeNo MBean not found. Waiting for " + maxSeconds + " seconds.");
            int count = 0;
            // The registration check comes first, so the loop stops as soon as the MBean appears;
            // the post-increment allows exactly maxSeconds iterations. An interrupted sleep is
            // ignored and only shortens that wait.
            while (!connection.isRegistered(objectName) && count++ < maxSeconds) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {}
                console.print(".");
            }
            console.println();
            if (!connection.isRegistered(objectName)) {
                console.println("ERROR: The ZendeNo MBean was not registered in the profiled JVM");
                console.println("Maybe the JVM has been started with the \"nowait\" option and has never been");
                console.println("connected to by a ZendeNo GUI");
                forceShutdown();
            }
        }
        return connection.getObjectInstance(objectName);
    }

    /**
     * Prompts on the console for user name and password; null is returned when the user cancels
     * either prompt.
     */
    @Override
    public Credentials getCredentials() {
        console.println("The MBean server of the profiled JVM requires authorization.");
        try {
            String userName = console.askString("User name:", "");
            String password = console.askPassword("Password:", "");
            return new Credentials(userName, password);
        } catch (UserCanceledException e) {
            return null;
        }
    }

    /**
     * Only NOTIFS_LOST and CLOSED are handled; other notification types are ignored. Both end with
     * exit() after a 200 ms pause, and the error is printed only if the shutdown was not requested
     * through forceShutdown.
     */
    @Override
    public void handleNotification(Notification notification, final Object handback) {
        String type = notification.getType();
        if (type.equals(JMXConnectionNotification.NOTIFS_LOST) ||
                type.equals(JMXConnectionNotification.CLOSED)) {

            if (!terminating) {
                console.println("ERROR: Connection to the profiled JVM was lost");
            }

            // wait briefly, then exit
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            exit();
        }
    }

    /**
     * Sets terminating before disconnecting, so the CLOSED notification this triggers exits
     * quietly through handleNotification. The five-second sleep gives that handler time to run,
     * and the error below is printed only if this code is still running afterwards.
     */
    private void forceShutdown() {
        terminating = true;
        attachment.disconnect();

        // wait for termination
        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        console.println("ERROR: The MBean server did not terminate properly.");
        exit();
    }

    public static void main(String[] args) throws UserCanceledException {
        final ControllerApplication application = new ControllerApplication();

        try {
            application.parseArguments(args);
            application.connect();
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(-1);
        }
    }
}
