/*
 * Runs an interactive console menu that invokes operations on one MBean through an
 * MBeanServerConnection. run builds an operator and loops in runMenu, which routes each menu
 * choice through execute to a helper. The helper prompts for any inputs and then calls
 * invokeMBean. The fields hold the previous answers (recording and probe selections, trigger
 * groups, bookmark text, snapshot name) and offer them as defaults at the next prompt. Some are
 * stored right after their prompt and others only once the MBean calls have returned. Errors
 * reported by the MBean are printed and the menu goes on, while a missing MBean ends the menu with
 * an IOException.
 */
package com.zendeno.attach.jmx;

import com.zendeno.agent.ProbeType;
import com.zendeno.cli.console.Console;
import com.zendeno.cli.console.EndOfInputException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectInstance;
import javax.management.ReflectionException;
import javax.management.RuntimeMBeanException;

public class MBeanOperator {

    public static void run(ObjectInstance instance, MBeanServerConnection serverConnection)
            throws EndOfInputException, IOException
    {
        new MBeanOperator(instance, serverConnection).runMenu();
    }

    private ObjectInstance instance;
    private MBeanServerConnection serverConnection;
    private Console console;
    /**
     * Indices from the last successful recording toggle, offered as the preselection next time;
     * empty at first.
     */
    private int[] recordingSelection;
    /**
     * Probe indices into ProbeType.values(), kept from the last probe prompt.
     */
    private int[] probeSelection;
    private String triggerGroups;
    private String bookmarkDescription;
    private String snapshotFileName;

    private MBeanOperator(ObjectInstance instance, MBeanServerConnection serverConnection) {
        this.console = Console.getInstance();
        this.recordingSelection = new int[0];
        this.probeSelection = new int[0];
        this.triggerGroups = "";
        this.bookmarkDescription = "My bookmark";
        // Seed for the snapshot name counter. promptSaveSnapshot proposes the number after the one
        // in this name, so the first default offered is snapshot_1.jps.
        this.snapshotFileName = "snapshot_0.jps";
        this.instance = instance;
        this.serverConnection = serverConnection;
    }

    private void runMenu() throws EndOfInputException, IOException {
        while (true) {
            // Each pass shows the menu and runs one operation, looping until execute reports QUIT.
            Operation operation = Operation.fromIndex(console.selectOption("Please select an operation:\n", Operation.displayNames(), null, -1, false, true));
            boolean quit;
            try {
                quit = execute(operation);
            } catch (InstanceNotFoundException e) {
                throw new IOException(e);
            } catch (ReflectionException e) {
                console.println("ERROR: The ZendeNo MBean has an incompatible interface");
                console.println("The error message is: " + e.getMessage());
                console.println("The operation could not be executed.\n");
                quit = false;
            } catch (MBeanException e) {
                printError(e);
                quit = false;
            } catch (RuntimeMBeanException e) {
                printError(e);
                quit = false;
            }
            if (quit) {
                break;
            }
        }
    }

    /**
     * Walks to the innermost cause so the message shown is the root failure's, not the text of the
     * wrapping exceptions from the remote invocation.
     */
    private void printError(Throwable e) {
        while (e.getCause() != null) {
            e = e.getCause();
        }
        console.println("ERROR: " + e.getMessage() + "\n");
    }

    /**
     * Returns true only for QUIT. Every other operation returns false once its helper completes,
     * and exceptions from helpers pass up to runMenu.
     */
    private boolean execute(Operation operation)
            throws EndOfInputException, InstanceNotFoundException, IOException, ReflectionException, MBeanException
    {
        boolean quit = false;
        switch (operation) {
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
                requestHeapDump();
                break;
            case THREAD_DUMP:
                requestThreadDump();
                break;
            case BOOKMARK:
                promptBookmark();
                break;
            case SAVE_SNAPSHOT:
                promptSaveSnapshot();
                break;
            case QUIT:
                quit = true;
                break;
            default:
                throw new RuntimeException("Unhandled operation " + operation);
        }
        return quit;
    }

    /**
     * Invokes the named operation on this operator's MBean, with parameter values and type
     * signature both taken from args.
     */
    private Object invokeMBean(String method, OperationArguments args)
            throws InstanceNotFoundException, MBeanException, ReflectionException, IOException
    {
        return serverConnection.invoke(instance.getObjectName(), method, args.getParams(), args.getSignature());
    }

    /**
     * Looks the name up in the MBean's operation list, fetched anew on each call, without checking
     * parameter types. Any failure, including I/O, is rethrown unchecked.
     */
    private boolean hasOperation(String method) {
        try {
            MBeanInfo info = serverConnection.getMBeanInfo(instance.getObjectName());
            MBeanOperationInfo[] operations = info.getOperations();
            for (MBeanOperationInfo operation : operations) {
                if (operation.getName().equals(method)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Works in two passes over the chosen recording types. The first asks all follow-up questions
     * (probe choice and, when starting, JDBC leak tracking), and only then does the second invoke
     * the MBean, so nothing changes while questions are still pending. A null selection does
     * nothing and keeps the old preselection.
     */
    private void toggleRecording(boolean record)
            throws EndOfInputException, InstanceNotFoundException, IOException, ReflectionException, MBeanException
    {
        int[] selection = console.selectOptions((record ? "Start" : "Stop") + " recording of:\n", RecordingType.displayNames(),
                null, recordingSelection, true);
        if (selection != null) {
            List<String> probes = new ArrayList<>();
            List<String> leakTrackingEnabled = new ArrayList<>();
            for (int index : selection) {
                RecordingType recordingType = RecordingType.fromIndex(index);
                switch (recordingType) {
                    case PROBES:
                        selectProbes(probes);
                        if (record) {
                            askLeakTracking(probes, leakTrackingEnabled);
                        }
                        break;
                }
            }
            // PROBES makes one call per selected probe, and none if no probe was chosen; every
            // other type makes exactly one call.
            for (int index : selection) {
                RecordingType recordingType = RecordingType.fromIndex(index);
                OperationArguments args = recordingType.createArguments(record);
                if (recordingType == RecordingType.PROBES) {
                    for (String probe : probes) {
                        // Starting fills slots 0 and 1 of the three-value list that
                        // createArguments builds for PROBES, and the third value stays as built;
                        // stopping has only the probe id slot. For example, starting the JDBC
                        // probe with leak tracking passes the JDBC id, true, true.
                        args.getParams()[0] = probe;
                        if (record) {
                            args.getParams()[1] = leakTrackingEnabled.contains(probe);
                        }
                        invokeMBean(recordingType.getCommandName(record), args);
                    }
                } else {
                    invokeMBean(recordingType.getCommandName(record), args);
                }
            }
            reportSuccess();
            // Stored only after every call has returned, so a failed toggle keeps the previous
            // preselection.
            this.recordingSelection = selection;
        }
    }

    private void selectProbes(List<String> probes) throws EndOfInputException {
        // Indices from this prompt map to ProbeType.values() in the same order that probeNames
        // lists display names, so index i is both the label shown and the id sent.
        int[] probeSelection = console.selectOptions("Select probes:\n", probeNames(), null, this.probeSelection, true);
        if (probeSelection != null) {
            for (int i : probeSelection) {
                probes.add(ProbeType.values()[i].getId());
            }
            this.probeSelection = probeSelection;
        }
    }

    private String[] probeNames() {
        ArrayList<String> list = new ArrayList<>();
        for (ProbeType probe : ProbeType.values()) {
            list.add(probe.getDisplayName());
        }
        return list.toArray(new String[0]);
    }

    /**
     * Only the JDBC probe gets the question. Answering Yes (option 0) adds its id to
     * leakTrackingEnabled, which toggleRecording checks for each probe.
     */
    private void askLeakTracking(List<String> probes, List<String> leakTrackingEnabled) throws EndOfInputException {
        for (String probe : probes) {
            if (probe.equals(ProbeType.JDBC.getId())) {
                int option = console.selectOption("Start JDBC connection leak tracking?", new String[]{"Yes", "No"},
                        new String[]{"y", "n"}, 0, false, false);
                if (option == 0) {
                    leakTrackingEnabled.add(probe);
                }
            }
        }
    }

    private void reportSuccess() {
        console.println("Operation successful.\n");
    }

    private void toggleTriggers(boolean enable)
            throws EndOfInputException, InstanceNotFoundException, IOException, ReflectionException, MBeanException
    {
        // A null operation skips every call and prints no success message.
        TriggerOperation operation = TriggerOperation.fromIndex(console.selectOption((enable ? "Enable" : "Disable") + " the following triggers:\n", TriggerOperation.displayNames(),
                null, -1, true, true));
        if (operation != null) {
            OperationArguments args = operation.createArguments(enable);
            String name = operation.getOperationName();
            switch (operation) {
                case ALL:
                    invokeMBean(name, args);
                    break;
                case GROUPS:
                    // The last text entered is offered again as the default.
                    String groupIDs = console.promptString("Please enter the trigger group ID, separated by commas:", triggerGroups);
                    // Each comma-separated part becomes its own call, with the trimmed id appended
                    // as a String argument. For example, "g1, g2" gives two calls, with "g1" and
                    // then "g2".
                    String[] parts = groupIDs.split(",");
                    if (parts.length > 0) {
                        for (String part : parts) {
                            invokeMBean(name, args.withArgument(part.trim(), String.class.getName()));
                        }
                        // Saved only after all the group calls have returned.
                        this.triggerGroups = groupIDs;
                    }
                    break;
            }
            reportSuccess();
        }
    }

    private void requestHeapDump() throws InstanceNotFoundException, IOException, ReflectionException, MBeanException {
        invokeMBean("triggerHeapDump", OperationArguments.EMPTY);
        reportSuccess();
    }

    private void requestThreadDump() throws InstanceNotFoundException, IOException, ReflectionException, MBeanException {
        invokeMBean("triggerThreadDump", OperationArguments.EMPTY);
        reportSuccess();
    }

    private void promptBookmark() throws EndOfInputException, InstanceNotFoundException, IOException, ReflectionException, MBeanException {
        // The new description replaces the default before the call, so it is offered again even if
        // addBookmark fails.
        this.bookmarkDescription = console.promptString("Please enter the description for the bookmark:", this.bookmarkDescription);
        invokeMBean("addBookmark", new OperationArguments(this.bookmarkDescription));
        reportSuccess();
    }

    private void promptSaveSnapshot() throws EndOfInputException, InstanceNotFoundException, IOException, ReflectionException, MBeanException {
        String defaultFileName;
        // Proposes the next file name by raising the first underscore-number group by one:
        // snapshot_0.jps becomes snapshot_1.jps. A name without such a group is proposed
        // unchanged.
        Pattern pattern = Pattern.compile("_(\\d+)");
        Matcher matcher = pattern.matcher(snapshotFileName);
        if (matcher.find()) {
            int counter = Integer.parseInt(matcher.group(1));
            defaultFileName = matcher.replaceFirst("_" + (counter + 1));
        } else {
            defaultFileName = snapshotFileName;
        }
        String fileName = console.promptString("Please enter the file name for the snapshot:", defaultFileName);
        // Case-insensitive check, so Run.JPS is kept as it is while run becomes run.jps.
        if (!fileName.toLowerCase().endsWith(".jps")) {
            fileName += ".jps";
        }
        // saveSnapshot may return the path it wrote to. When it returns null, the path is asked
        // for through the optional convertToAbsolutePath operation, and if that also gives null
        // only the generic success line is printed.
        String resolvedPath = (String)invokeMBean("saveSnapshot", new OperationArguments(fileName));
        // Remembered only after a successful save, and it seeds the next proposed name.
        this.snapshotFileName = fileName;
        if (resolvedPath == null) {
            resolvedPath = resolveAbsolutePath(fileName);
        }
        if (resolvedPath != null) {
            console.println("Saved snapshot to " + resolvedPath + "\n");
        } else {
            reportSuccess();
        }
    }

    private String resolveAbsolutePath(String fileName) {
        // Called only when the MBean lists the operation. A failing call prints its stack trace
        // and yields null, so the save is still reported as done.
        if (hasOperation("convertToAbsolutePath")) {
            try {
                return (String)invokeMBean("convertToAbsolutePath", new OperationArguments(fileName, String.class));
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }
}
