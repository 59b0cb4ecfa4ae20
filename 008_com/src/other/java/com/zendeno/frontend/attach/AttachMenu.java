/*
 * Runs an interactive console menu against one MBean over a JMX connection, returning only when
 * QUIT is chosen or a prompt or connection error propagates. Each pass asks for an AttachCommand,
 * and handleOperation dispatches it to a method that gathers input, builds MBeanParams and sends
 * the call through invokeOperation. Errors raised by the MBean are printed and the loop continues,
 * while a missing MBean ends the menu with an IOException. Inputs that succeeded are kept in
 * fields and offered as defaults the next time the same prompt appears.
 */
package com.zendeno.frontend.attach;

import com.install4j.api.context.UserCanceledException;
import com.install4j.runtime.installer.helper.ConsoleImpl;
import com.zendeno.frontend.FrontendApplication;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectInstance;
import javax.management.ReflectionException;
import javax.management.RuntimeMBeanException;

/**
 * Console menu that invokes operations on the ZendeNo MBean until QUIT is chosen. The fields
 * below keep the last inputs, offered as defaults at the next prompt.
 */
public class AttachMenu {
    private ConsoleImpl console = ConsoleImpl.getInstance();
    private MBeanServerConnection connection;
    /**
     * Recording types chosen last time, preselected in the next start or stop prompt; empty at
     * first, so nothing is preselected.
     */
    private int[] selectedIndices = new int[0];
    private ObjectInstance instance;
    /**
     * Raw comma-separated group text from the last trigger prompt, stored as typed rather than
     * split.
     */
    private String triggerGroupInput = "";
    private String bookmarkDescription = "My bookmark";
    /**
     * Seed for the proposed snapshot name; saveSnapshot increments the number after its first
     * underscore, so the first proposal is snapshot_1.jps.
     */
    private String snapshotName = "snapshot_0.jps";

    /**
     * Only entry point: it builds a fresh menu, so remembered defaults last for this one call.
     */
    public static void run(ObjectInstance instance, MBeanServerConnection connection)
            throws UserCanceledException, IOException {
        new AttachMenu(instance, connection).runMenuLoop();
    }

    private AttachMenu(ObjectInstance instance, MBeanServerConnection connection) {
        this.instance = instance;
        this.connection = connection;
    }

    private void runMenuLoop() throws UserCanceledException, IOException {
        while (true) {
            AttachCommand attachCommand = AttachCommand.ofIndex(
                    console.askOption("Please select an operation:\n",
                            AttachCommand.names(), null, -1, false, true));
            try {
                if (handleOperation(attachCommand)) {
                    break;
                }
            } catch (InstanceNotFoundException e) {
                throw new IOException(e);
            } catch (ReflectionException e) {
                console.println("ERROR: The ZendeNo MBean has an incompatible interface");
                console.println("The error message is: " + e.getMessage());
                console.println("The operation could not be executed.\n");
            } catch (MBeanException mbeanException) {
                printError(mbeanException);
            } catch (RuntimeMBeanException runtimeMBeanException) {
                printError(runtimeMBeanException);
            }
        }
    }

    /**
     * Follows getCause to the innermost throwable, so an MBeanException wrapping an
     * IllegalArgumentException with message "bad id" prints "ERROR: bad id".
     */
    private void printError(Throwable mbeanException) {
        // report the message of the root cause
        Throwable t = mbeanException;
        while (t.getCause() != null) {
            t = t.getCause();
        }
        console.println("ERROR: " + t.getMessage() + "\n");
    }

    /**
     * @return true if the menu loop should end
     */
    private boolean handleOperation(AttachCommand attachCommand) throws UserCanceledException,
            InstanceNotFoundException, IOException, ReflectionException, MBeanException {
        // Returns true only for QUIT; a constant without a case reaches default and throws a
        // RuntimeException, which none of the loop's catch clauses handle.
        switch (attachCommand) {
            case START_RECORDING:
                toggleRecording(true);
                break;
            case STOP_RECORDING:
                toggleRecording(false);
                break;
            case ENABLE_TRIGGERS:
                toggleTriggers(true);
                break;
            case DISABLE_TRIGGERS:
                toggleTriggers(false);
                break;
            case HEAP_DUMP:
                dumpHeap();
                break;
            case THREAD_DUMP:
                dumpThreads();
                break;
            case BOOKMARK:
                addBookmark();
                break;
            case SAVE_SNAPSHOT:
                saveSnapshot();
                break;
            case QUIT:
                return true;
            default:
                throw new RuntimeException("Unhandled operation " + attachCommand);
        }
        return false;
    }

    /**
     * Every MBean call in the menu goes through here, targeting the object name of the instance
     * given to run; the operation's return value is discarded.
     */
    private void invokeOperation(String operation, MBeanParams mBeanParams)
            throws InstanceNotFoundException, MBeanException, ReflectionException, IOException {
        connection.invoke(instance.getObjectName(), operation, mBeanParams.getParams(), mBeanParams.getSignature());
    }

    /**
     * Asks for several recording types at once, preselecting the previous choice, then invokes the
     * start or stop command of each selected type with its own arguments. A null answer does
     * nothing. If one invocation throws, later types are skipped, no success is printed and the
     * selection is not remembered.
     */
    private void toggleRecording(boolean recording)
            throws UserCanceledException, InstanceNotFoundException, IOException,
            ReflectionException, MBeanException {
        int[] choices = console.askMultipleSelection(
                (recording ? "Start" : "Stop") + " recording of:\n",
                RecordingType.names(),
                null,
                selectedIndices,
                true);
        if (choices != null) {
            for (int type : choices) {
                RecordingType rs = RecordingType.ofIndex(type);
                MBeanParams mBeanParams = rs.argumentFor(recording);
                invokeOperation(rs.commandFor(recording), mBeanParams);
            }
            printSuccess();
            // Stored only after every invocation succeeded.
            selectedIndices = choices;
        }
    }

    private void printSuccess() {
        console.println("Operation successful.\n");
    }

    /**
     * Enable and disable call the same MBean method from TriggerOperation; only the boolean
     * argument from getArgs differs. A null from fromIndex skips everything, including the success
     * message.
     */
    private void toggleTriggers(boolean enabled)
            throws UserCanceledException, InstanceNotFoundException, IOException,
            ReflectionException, MBeanException {
        int opIndex = console.askOption((enabled ? "Enable" : "Disable") + " the following triggers:\n",
                TriggerOperation.getNames(), null, -1, true, true);
        TriggerOperation triggerOperation = TriggerOperation.fromIndex(opIndex);
        if (triggerOperation != null) {
            MBeanParams mBeanParams = triggerOperation.getArgs(enabled);
            String methodName = triggerOperation.getMethodName();
            switch (triggerOperation) {
                case ALL:
                    invokeOperation(methodName, mBeanParams);
                    break;
                case GROUPS:
                    // Each comma-separated ID is trimmed and sent in its own call, appended after
                    // the boolean argument: "a, b" gives two calls, one with "a" and one with "b".
                    // Input made only of commas splits to an empty array, so no call is made and
                    // the input is not stored.
                    String triggerInput = console.askString("Please enter the trigger group ID, separated by commas:",
                            triggerGroupInput);
                    String[] tokens = triggerInput.split(",");
                    if (tokens.length > 0) {
                        for (String groupID : tokens) {
                            invokeOperation(methodName,
                                    mBeanParams.withParam(groupID.trim(), String.class.getName()));
                        }
                        triggerGroupInput = triggerInput;
                    }
                    break;
            }
            printSuccess();
        }
    }

    private void dumpHeap() throws InstanceNotFoundException, IOException, ReflectionException,
            MBeanException {
        invokeOperation("triggerHeapDump", MBeanParams.EMPTY);
        printSuccess();
    }

    private void dumpThreads()
            throws InstanceNotFoundException, IOException, ReflectionException, MBeanException {
        invokeOperation("triggerThreadDump", MBeanParams.EMPTY);
        printSuccess();
    }

    private void addBookmark()
            throws UserCanceledException, InstanceNotFoundException, IOException,
            ReflectionException, MBeanException {
        // The answer replaces the default before the call, so it is offered again even if the
        // MBean operation fails.
        bookmarkDescription = console.askString("Please enter the description for the bookmark:",
                bookmarkDescription);
        invokeOperation("addBookmark", new MBeanParams(bookmarkDescription));
        printSuccess();
    }

    private void saveSnapshot() throws UserCanceledException, InstanceNotFoundException,
            IOException, ReflectionException, MBeanException {
        // Proposes the next name by incrementing the digits after the first underscore:
        // "snapshot_9.jps" becomes "snapshot_10.jps", and a name with no underscore followed by
        // digits is proposed unchanged.
        Matcher matcher = Pattern.compile("_(\\d+)").matcher(snapshotName);

        String newName;
        if (matcher.find()) {
            int number = Integer.parseInt(matcher.group(1));
            newName = matcher.replaceFirst("_" + (number + 1));
        } else {
            newName = snapshotName;
        }

        String fileName = console.askString("Please enter the file name for the snapshot:",
                newName);

        // The check ignores case, so "a.JPS" is kept as typed while "a" becomes "a.jps".
        if (!fileName.toLowerCase().endsWith(".jps")) {
            fileName += ".jps";
        }

        invokeOperation("saveSnapshot", new MBeanParams(fileName));
        // Updated only after the save call succeeds, so a failed save proposes the same number
        // again.
        snapshotName = fileName;
        printSuccess();
    }

    private void pauseIfNeeded() {
        if (FrontendApplication.isTestMode()) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ignored) {
                ;
            }
        }
    }

}
