/*
 * Attaches the profiling agent to a local JVM that is not yet profiled, chosen on the console. It
 * takes no positional arguments and warns before attaching to a client JVM that uses class
 * sharing. It then asks for a port from 1 to 65535 and loads the agent on that port. Load failures
 * are printed, and the tool then exits.
 */
package com.zendeno.frontend;

import com.install4j.api.context.UserCanceledException;
import com.zendeno.core.comm.internal.Ports;
import com.zendeno.frontend.attach.JvmProcess;
import com.sun.tools.attach.AgentInitializationException;
import com.sun.tools.attach.AgentLoadException;
import com.sun.tools.attach.AttachNotSupportedException;

import java.io.IOException;
import java.util.LinkedList;

public class EnableApplication extends AttachTool {

    @Override
    protected void printUsage() {
        System.out.println("Usage: jpenable");
        System.out.println();
        System.out.println("jpenable starts the profiling agent in a selected local JVM, so you can connect");
        System.out.println("to it from a different computer. If the ZendeNo GUI is running locally, you");
        System.out.println("can attach directly from the ZendeNo GUI instead of running this executable.");
        System.out.println();
        System.exit(0);
    }

    @Override
    protected LinkedList<String> parseCommandLine(String[] args) throws IOException {
        LinkedList<String> remainingArgs = super.parseCommandLine(args);
        // Any positional argument prints usage and exits with code 1.
        if (remainingArgs.size()!=0) {
            printUsage();
            System.exit(1);
        }
        return remainingArgs;
    }

    private void run() throws UserCanceledException {
        checkAndStart();
        try {
            JvmProcess jvmProcess = selectJvm(AttachFilter.UNPROFILED);
            // A null selection skips straight to the exit below.
            if (jvmProcess != null) {
                if (jvmProcess.isClientJvm()) {
                    console.println("DANGER! The selected JVM is a client JVM that uses class sharing.");
                    console.println("Under some circumstances, a bug in the JVM can cause the JVM to crash in attach mode.");
                    console.println("To avoid this problem, start the JVM with the VM parameters -server or -Xshare:off");
                    // The default answer is index 1, Cancel; any answer other than index 0,
                    // Proceed, exits.
                    int result = console.askOption("Do you wish to proceed with attaching anyway?", new String[]{"Proceed", "Cancel"}, new String[]{"p", "c"}, 1);
                    if (result != 0) {
                        exitQuietly();
                    }
                }
                String defaultPort = String.valueOf(Ports.getDefaultPort());
                // Declared outside the loop, so a non-numeric answer keeps the previous value:
                // either 0 or an earlier out-of-range port. The range check then fails and the
                // prompt repeats. Example: "70000" is rejected, then "abc" leaves 70000 and is
                // rejected again.
                int port = 0;
                while (true) {
                    boolean valid = false;
                    try {
                        String portString = console.askString("Please enter a profiling port", defaultPort);
                        port = Integer.parseInt(portString);
                    } catch (NumberFormatException e) {
                        // ignore
                    }
                    if (port < 1 || port > 65535) {
                        console.println("Invalid input. The port must be a number between 1 and 65535");
                    }
                    else {
                        valid = true;
                    }
                    if (valid) break;
                }
                try {
                    // Agent errors are only printed, and control still reaches exitQuietly below.
                    // Only the attach-not-supported case also prints a stack trace.
                    jvmProcess.loadAgent(port, "");
                } catch (AgentInitializationException e1) {
                    console.println("ERROR: The agent could not be initialized: "+e1.getMessage());
                } catch (AgentLoadException e1) {
                    console.println("ERROR: The agent could not be loaded: "+e1.getMessage());
                } catch (AttachNotSupportedException e1) {
                    console.println("ERROR: Attaching is not supported: "+e1.getMessage());
                    e1.printStackTrace();
                }
            }
        } catch (UserCanceledException e) {
            // do nothing
        } catch (IOException e) {
            fail(e);
        }
        exitQuietly();
    }

    public static void main(String[] args) throws UserCanceledException {
        EnableApplication application = new EnableApplication();
        try {
            application.parseCommandLine(args);
            application.run();
        } catch (Throwable e) {
            e.printStackTrace();
            System.exit(-1);
        }
    }
}
