/*
 * Connects a console session to the management server of a profiled JVM, either remotely by host
 * and port or through a local profiled process chosen by the user. It waits for the controller
 * MBean to appear, then hands the MBean and its connection to ConnectionRegistry. Every path ends
 * by closing the connection and calling exitQuietly, or by calling fail. disconnect sets a flag
 * before closing, so the closed-connection notification this class receives as
 * NotificationListener is not reported as a lost connection. The class also answers credential
 * requests by prompting on the console.
 */
package com.zendeno.frontend;

import com.install4j.api.context.UserCanceledException;
import com.zendeno.agent.AgentConstants;
import com.zendeno.frontend.attach.ConnectionRegistry;
import com.zendeno.frontend.attach.Credentials;
import com.zendeno.frontend.attach.CredentialsProvider;
import com.zendeno.frontend.attach.JvmProcess;
import com.zendeno.frontend.attach.LocalConnection;
import com.zendeno.frontend.attach.RemoteConnection;
import com.zendeno.frontend.attach.ServerConnection;

import java.io.IOException;
import java.util.LinkedList;

import javax.management.MBeanServerConnection;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.OperationsException;
import javax.management.remote.JMXConnectionNotification;

public class ControllerApplication extends AttachTool implements CredentialsProvider, NotificationListener {

    /**
     * Set by connect before any MBean call, so disconnect and the cancel handler can close
     * whichever connection was opened.
     */
    private ServerConnection connection;
    /**
     * Set only by disconnect; tells handleNotification that the close was requested.
     */
    private boolean closing;
    /**
     * Stays null when no address argument is given, which makes run pick a local JVM instead.
     */
    private String host;
    private int port;

    @Override
    protected void printUsage() {
        System.out.println("Usage: jpcontroller [host:][port]");
        System.out.println();
        System.out.println("* if no argument is given, jpcontroller attempts to discover local JVMs that");
        System.out.println("   are being profiled");
        System.out.println("* otherwise, jpcontroller connects to \"host:port\", where port is the value");
        System.out.println("   that has been specified in the VM parameter -Djprofiler.jmxServerPort=[port]");
        System.out.println("   for the profiled JVM. If \"host:\" is omitted, localhost will be used.");
        System.out.println();
        System.exit(0);
    }

    @Override
    protected LinkedList<String> parseCommandLine(String[] args) throws IOException {
        LinkedList<String> remainingArgs = super.parseCommandLine(args);
        // At most one positional argument is accepted. "myhost:9000" gives host myhost and port
        // 9000, while "9000" alone gives localhost and 9000. "a:b:c" splits into three parts and
        // "myhost:x" throws NumberFormatException; both print usage and exit with code 1.
        if (remainingArgs.size() > 1) {
            printUsage();
            System.exit(1);
        }
        else if (remainingArgs.size()==1) {
            String arg = remainingArgs.get(0);
            try {
                if (arg.indexOf(':')> -1) {
                    String[] split = arg.split(":");
                    if (split.length != 2) {
                        printUsage();
                        System.exit(1);
                    }
                    host = split[0];
                    port = Integer.parseInt(split[1]);
                }
                else {
                    host = "localhost";
                    port = Integer.parseInt(arg);
                }
            } catch (NumberFormatException e) {
                printUsage();
                System.exit(1);
            }
        }

        return remainingArgs;
    }
    
    private void run() throws UserCanceledException {
        checkAndStart();
        try {
            ObjectInstance remoteController;
            if (host != null) {
                try {
                    remoteController = connect(new RemoteConnection(host, port, this, this, this));
                } catch (IOException e) {
                    // After the hints, exitQuietly is called; remoteController is assigned null so
                    // the variable is definitely assigned on this path.
                    console.println("No connection to an MBean server at "+host+":"+port+" could be made");
                    console.println("If the remote computer is only reachable via an IP address, please add");
                    console.println("-Djava.rmi.server.hostname=[IP address] as a VM parameter to the remote VM");
                    remoteController=null;
                    exitQuietly();
                }
            }
            else {
                JvmProcess process = selectJvm(AttachFilter.PROFILED);
                LocalConnection localConnection = new LocalConnection(process, this, this, this);
                remoteController = connect(localConnection);
            }
            console.println("Connection established successfully.");
            console.println();
            // Registration needs both the MBean instance and the live connection, so it runs after
            // connect. disconnect then ends the tool.
            ConnectionRegistry.register(remoteController, connection.getConnection());
            disconnect();
        } catch (UserCanceledException e) {
            console.println();
            console.println("Canceled.");
            // A cancel before connect ran leaves connection null, so the tool just exits;
            // otherwise the open connection is closed first.
            if (connection != null) {
                disconnect();
            }
            else
                exitQuietly();
        } catch (IOException e) {
            fail(e);
        } catch (OperationsException e) {
            fail(e);
        }
    }

    private ObjectInstance connect(ServerConnection serverConnection) throws IOException, OperationsException, UserCanceledException {
        this.connection = serverConnection;
        MBeanServerConnection mBeanServerConnection = serverConnection.getConnection();
        ObjectName objectName = new ObjectName("com.zendeno.api.agent.mbean:type=RemoteController");
        if (!mBeanServerConnection.isRegistered(objectName)) {
            // Polls once per second for up to twice MBEAN_DELAY seconds, printing a dot per
            // attempt, and stops early once the MBean is registered. An interrupted sleep just
            // moves on to the next poll.
            int seconds = AgentConstants.MBEAN_DELAY*2;
            console.println("ZendeNo MBean not found. Waiting for "+seconds+" seconds.");
            int counter = 0;
            while (!mBeanServerConnection.isRegistered(objectName) && counter < seconds) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // do nothing
                }
                console.print(".");
                counter++;
            }
            console.println();
            // If the MBean never appeared, disconnect closes the connection and calls exitQuietly.
            if (!mBeanServerConnection.isRegistered(objectName)) {
                console.println("ERROR: The ZendeNo MBean was not registered in the profiled JVM");
                console.println("Maybe the JVM has been started with the \"nowait\" option and has never been");
                console.println("connected to by a ZendeNo GUI");
                disconnect();
            }
        }
        return mBeanServerConnection.getObjectInstance(objectName);
    }

    @Override
    public Credentials askCredentials() {
        console.println("The MBean server of the profiled JVM requires authorization.");
        String userName;
        String password;
        try {
            userName = console.askString("User name:", "");
            password = console.askPassword("Password:", "");
        } catch (UserCanceledException e) {
            return null;
        }
        return new Credentials(userName, password);
    }

    @Override
    public void handleNotification(Notification notification, Object handback) {
        String type = notification.getType();
        // Only lost-notification and closed events are handled; other notification types are
        // ignored. A 200 ms pause precedes the exit.
        if (type.equals(JMXConnectionNotification.NOTIFS_LOST) || type.equals(JMXConnectionNotification.CLOSED)) {
            if (!closing) {
                console.println("ERROR: Connection to the profiled JVM was lost");
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            exitQuietly();
        }
    }

    private void disconnect() {
        // The flag must be set before close, so the closed notification caused by this close is
        // not reported as an error.
        closing=true;
        connection.close();
        try {
            // If the process has not already exited within five seconds, the server is taken not
            // to have shut down properly; an error is printed before exiting.
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        console.println("ERROR: The MBean server did not terminate properly.");
        exitQuietly();
    }

    public static void main(String[] args) throws UserCanceledException {
        ControllerApplication controllerApplication = new ControllerApplication();
        try {
            controllerApplication.parseCommandLine(args);
            controllerApplication.run();
        } catch (Throwable e) {
            e.printStackTrace();
            System.exit(-1);
        }
    }
}
