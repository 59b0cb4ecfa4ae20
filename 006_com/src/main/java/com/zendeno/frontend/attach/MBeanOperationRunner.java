/*
 * Drives an interactive console menu that calls operations on one MBean over a JMX connection. run
 * blocks in a loop: it shows the ProfilerOperation labels, maps the chosen index back to an
 * operation and runs it, until Quit is chosen. Each operation asks for its inputs, calls invoke on
 * the connection with TypedArguments, and prints a success line. Recording selections, trigger
 * group input, bookmark text and snapshot name are kept between passes as the defaults for the
 * next prompt. MBean and reflection errors are printed and the menu is shown again.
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

public class MBeanOperationRunner {
    public static void run(ObjectInstance objectInstance, MBeanServerConnection mBeanServerConnection) throws UserCanceledException, IOException {
        (new MBeanOperationRunner(objectInstance, mBeanServerConnection)).runMenuLoop();
    }

    /**
     * This field and connection are the only link to the target; every operation goes through
     * invokeMBean on them.
     */
    private ObjectInstance objectInstance;
    private MBeanServerConnection connection;
    private ConsoleImpl console = ConsoleImpl.getInstance();
    /**
     * The default selections for the next recording prompt. They are replaced only after every
     * selected recording call has succeeded.
     */
    private int[] selectedRecordingIds = new int[0];
    private String triggerGroupInput = "";
    private String bookmarkText = "My bookmark";
    /**
     * The "_<digits>" part is counted up by saveSnapshot to suggest the next name.
     */
    private String snapshotName = "snapshot_0.jps";

    private MBeanOperationRunner(ObjectInstance objectInstance, MBeanServerConnection connection) {
        this.objectInstance = objectInstance;
        this.connection = connection;
    }

    /**
     * runOperation returns true only for Quit, so the loop ends on Quit, on UserCanceledException,
     * or on InstanceNotFoundException rethrown as IOException. Reflection, MBean and runtime MBean
     * errors are printed and the menu is shown again.
     */
    private void runMenuLoop() throws UserCanceledException, IOException {
        int action;
        boolean success;
        do {
            action = console.askOption("Please select an operation:\n", ProfilerOperation.getOptionLabels(), null, -1, false, true);
            ProfilerOperation operation = ProfilerOperation.fromIndex(action);
            try {
                success = runOperation(operation);
            } catch (InstanceNotFoundException e) {
                throw new IOException(e);
            } catch (ReflectionException e) {
                console.println("ERROR: The ZendeNo MBean has an incompatible interface");
                console.println("The error message is: " + e.getMessage());
                console.println("The operation could not be executed.\n");
                success = false;
            } catch (MBeanException e) {
                printError(e);
                success = false;
            } catch (RuntimeMBeanException e) {
                printError(e);
                success = false;
            }
        } while (!success);
    }

    /**
     * Follows getCause to the innermost throwable, so the message shown is the root error rather
     * than a JMX wrapper.
     */
    private void printError(Throwable throwable) {
        Throwable effectiveThrowable = throwable;
        while (effectiveThrowable.getCause() != null) {
            effectiveThrowable = effectiveThrowable.getCause();
        }
        console.println("ERROR: " + effectiveThrowable.getMessage() + "\n");
    }

    /**
     * Returns true only for QUIT; every other operation returns false after it completes.
     */
    private boolean runOperation(ProfilerOperation operation) throws UserCanceledException, InstanceNotFoundException, IOException, ReflectionException, MBeanException {
        switch (operation) {
            case QUIT:
                return true;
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
            default:
                throw new RuntimeException("Unhandled operation " + operation);
        }
        return false;
    }

    private void invokeMBean(String method, TypedArguments arguments) throws InstanceNotFoundException, MBeanException, ReflectionException, IOException {
        connection.invoke(objectInstance.getObjectName(), method, arguments.getValues(), arguments.getTypes());
    }

    /**
     * A null selection cancels without calling anything. Each selected index is mapped to a
     * RecordingType, and its command is invoked with that type's arguments. Any failure skips the
     * success message and keeps the previous default selection.
     */
    private void toggleRecording(boolean start) throws UserCanceledException, InstanceNotFoundException, IOException, ReflectionException, MBeanException {
        int[] selectedIds = console.askMultipleSelection((start ? "Start" : "Stop") + " recording of:\n", RecordingType.getNames(), null, selectedRecordingIds, true);
        if (selectedIds == null) return;
        for (int i : selectedIds) {
            RecordingType recordingType = RecordingType.fromIndex(i);
            TypedArguments args = recordingType.agentArguments(start);
            invokeMBean(recordingType.commandFor(start), args);
        }
        printSuccess();
        selectedRecordingIds = selectedIds;
    }

    private void printSuccess() {
        console.println("Operation successful.\n");
    }

    private void toggleTriggers(boolean enable) throws UserCanceledException, InstanceNotFoundException, IOException, ReflectionException, MBeanException {
        // A null TriggerMode cancels. ALL invokes the mode's operation once. GROUPS invokes it
        // once per comma-separated group ID, with that ID trimmed and added as a String argument.
        // Any other mode invokes nothing before the success message.
        int selectedIndex = console.askOption((enable ? "Enable" : "Disable") + " the following triggers:\n", TriggerMode.labels(), null, -1, true, true);
        TriggerMode triggerMode = TriggerMode.fromIndex(selectedIndex);
        if (triggerMode == null) return;
        TypedArguments arguments = triggerMode.toParameter(enable);
        String operation = triggerMode.getTriggerProperty();
        switch (triggerMode) {
            case ALL:
                invokeMBean(operation, arguments);
                break;
            case GROUPS:
                String groupInput = console.askString("Please enter the trigger group ID, separated by commas:", triggerGroupInput);
                String[] groupIds = groupInput.split(",");
                if (groupIds.length > 0) {
                    for (String groupId : groupIds) {
                        invokeMBean(operation, arguments.withArgument(groupId.trim(), String.class.getName()));
                    }
                    // The raw input, not the trimmed IDs, is stored as the default for the next
                    // prompt.
                    triggerGroupInput = groupInput;
                }
                break;
        }
        printSuccess();
    }

    private void dumpHeap() throws InstanceNotFoundException, IOException, ReflectionException, MBeanException {
        invokeMBean("triggerHeapDump", TypedArguments.EMPTY);
        printSuccess();
    }

    private void dumpThreads() throws InstanceNotFoundException, IOException, ReflectionException, MBeanException {
        invokeMBean("triggerThreadDump", TypedArguments.EMPTY);
        printSuccess();
    }

    private void addBookmark() throws UserCanceledException, InstanceNotFoundException, IOException, ReflectionException, MBeanException {
        // The entered text is stored before the call, so it becomes the next default even if the
        // call fails.
        bookmarkText = console.askString("Please enter the description for the bookmark:", bookmarkText);
        invokeMBean("addBookmark", new TypedArguments(bookmarkText));
        printSuccess();
    }

    private void saveSnapshot() throws UserCanceledException, InstanceNotFoundException, IOException, ReflectionException, MBeanException {
        // Only the first "_<digits>" group is incremented: "snapshot_0.jps" suggests
        // "snapshot_1.jps" and "run_7_a.jps" suggests "run_8_a.jps". A name without such a group
        // is suggested unchanged.
        Matcher matcher = Pattern.compile("_(\\d+)").matcher(snapshotName);
        String nextFileName;
        if (matcher.find()) {
            nextFileName = matcher.replaceFirst("_" + (Integer.parseInt(matcher.group(1)) + 1));
        } else {
            nextFileName = snapshotName;
        }
        String fileName = console.askString("Please enter the file name for the snapshot:", nextFileName);
        // The extension check ignores case, so "Test.JPS" is kept as is while "test" becomes
        // "test.jps".
        if (!fileName.toLowerCase().endsWith(".jps")) fileName += ".jps";

        invokeMBean("saveSnapshot", new TypedArguments(fileName));
        // Stored only after the call succeeds, so a failed save leaves the previous name as the
        // base for the next suggestion.
        snapshotName = fileName;
        printSuccess();
    }

    private void pauseIfNeeded() {
        if (FrontendApplication.isTestMode()) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ignored) {
            }
        }
    }
}
