/*
 * Runs an interactive menu against a controller MBean. Each round the user picks a
 * ControllerOperation, and execute dispatches it to a method that prompts for details and calls
 * the bean's operations through invoke; the loop repeats until QUIT. Answers given in one round
 * are kept in fields and passed back to the prompts in later rounds. Errors raised by the bean are
 * printed and the menu goes on, while a missing bean instance ends the run with an IOException,
 * and end of input propagates to the caller.
 */
package com.zendeno.attach.console;

import com.zendeno.attach.AttachMessages;
import com.zendeno.cli.console.ConsolePrompt;
import com.zendeno.cli.console.EndOfInputException;
import com.zendeno.platform.ProbeType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectInstance;
import javax.management.ReflectionException;
import javax.management.RuntimeMBeanException;

public class OperationConsole {

    /**
     * Runs the operation menu.
     *
     * @param instance   the controller bean
     * @param connection the server connection
     */
    public static void run(ObjectInstance instance, MBeanServerConnection connection) throws EndOfInputException, IOException {
        (new OperationConsole(instance, connection)).runMenu();
    }

    private ConsolePrompt console = ConsolePrompt.getInstance();

    private ObjectInstance instance;
    private MBeanServerConnection connection;

    /**
     * These fields hold the previous answer to each prompt for the lifetime of one menu run; the
     * bookmark and snapshot names start with the defaults shown.
     */
    private int[] selectedTypes = new int[0];
    private int[] selectedProbes = new int[0];
    private String triggerGroups = "";
    private String bookmarkName = "My bookmark";
    private String snapshotName = "snapshot_0.jps";

    private OperationConsole(ObjectInstance instance, MBeanServerConnection connection) {
        this.instance = instance;
        this.connection = connection;
    }

    private void runMenu() throws EndOfInputException, IOException {
        while (true) {
            // The chosen index maps back through the same label order that is shown.
            ControllerOperation controllerOperation = ControllerOperation.forIndex(console.choose(AttachMessages.getString("select.operation.console") + "\n",
                    ControllerOperation.labels(), null, -1, false, true));
            boolean done = false;

            try {
                done = execute(controllerOperation);
            } catch (InstanceNotFoundException infEx) {
                throw new IOException(infEx);
            } catch (ReflectionException refEx) {
                console.println(AttachMessages.getString("incompatible.interface.console"));
                console.println(AttachMessages.getString("the.error.message.is.0", new Object[]{refEx.getMessage()}));
                console.println(AttachMessages.getString("operation.not.executed.console"));
                console.newLine();
            } catch (MBeanException mbeanEx) {
                reportError(mbeanEx);
            } catch (RuntimeMBeanException runEx) {
                reportError(runEx);
            }

            if (done) {
                break;
            }
        }
    }

    /**
     * Walks to the root cause, so an MBeanException wrapping an exception with message x prints x
     * rather than the wrapper's text.
     */
    private void reportError(Throwable ex) {
        while (ex.getCause() != null) {
            ex = ex.getCause();
        }
        console.println(AttachMessages.getString("error.0.console", new Object[]{ex.getMessage()}));
        console.newLine();
    }

    /**
     * Returns true only for QUIT; every other operation returns false, so runMenu asks again.
     */
    private boolean execute(ControllerOperation controllerOperation) throws EndOfInputException, InstanceNotFoundException, IOException, ReflectionException, MBeanException {
        switch (controllerOperation) {
            case START_RECORDING:
                toggleRecording(true);
                break;
            case STOP_RECORDING:
                toggleRecording(false);
                break;
            case ENABLE_TRIGGERS:
                setTriggers(true);
                break;
            case DISABLE_TRIGGERS:
                setTriggers(false);
                break;
            case HEAP_DUMP:
                heapDump();
                break;
            case THREAD_DUMP:
                threadDump();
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
                throw new RuntimeException("Unhandled operation " + controllerOperation);
        }
        return false;
    }

    private Object invoke(String operationName, MBeanInvocation invocation) throws InstanceNotFoundException, MBeanException, ReflectionException, IOException {
        return connection.invoke(instance.getObjectName(), operationName, invocation.getArguments(), invocation.getSignature());
    }

    /**
     * Checks the bean's MBeanInfo for an operation by name, with any overload counting. Any
     * failure while reading the info becomes a RuntimeException.
     */
    private boolean hasOperation(String operationName) {
        try {
            MBeanOperationInfo[] operations = connection.getMBeanInfo(instance.getObjectName()).getOperations();
            for (MBeanOperationInfo operation : operations) {
                if (operation.getName().equals(operationName)) {
                    return true;
                }
            }
            return false;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    private void toggleRecording(boolean start)
            throws EndOfInputException, InstanceNotFoundException, IOException, ReflectionException, MBeanException {
        // The previously chosen types are passed back to the prompt. A null result means nothing
        // is invoked and the remembered types stay as they were.
        int[] selection = console.chooseMultiple((start ?
                        AttachMessages.getString("start.recording.of.console") :
                        AttachMessages.getString("stop.recording.of.console")) + "\n",
                RecordingType.labels(), null, selectedTypes, true);
        if (selection != null) {
            List<String> probes = new ArrayList<>();
            List<String> leakProbes = new ArrayList<>();

            // Probe choices and leak-tracking answers are collected first, so all prompting is
            // done before any operation is invoked.
            for (int index : selection) {
                RecordingType recordingType = RecordingType.forIndex(index);
                if (recordingType == RecordingType.PROBES) {
                    selectProbes(probes);
                    if (start) {
                        // Leak tracking is asked about only when starting, since the stop
                        // signature has no flag for it.
                        addLeakTrackingProbes(probes, leakProbes);
                    }
                }
            }

            for (int index : selection) {
                RecordingType recordingType = RecordingType.forIndex(index);
                // A new invocation is built for each type, so overwriting its argument array below
                // affects only this call.
                MBeanInvocation invocation = recordingType.argumentsFor(start);
                if (recordingType == RecordingType.PROBES) {
                    // One operation call is made per selected probe; if no probe was selected,
                    // nothing is invoked for PROBES.
                    for (String probe : probes) {
                        // Slot 0 takes the probe name and, when starting, slot 1 takes the
                        // leak-tracking flag; slot 2 keeps the value set by RecordingType.
                        invocation.getArguments()[0] = probe;
                        if (start) {
                            invocation.getArguments()[1] = leakProbes.contains(probe);
                        }
                        invoke(recordingType.operationName(start), invocation);
                    }
                } else {
                    invoke(recordingType.operationName(start), invocation);
                }
            }

            printSuccess();
            // Remembered only after every call has succeeded, so a failed call keeps the earlier
            // selection as the next suggestion.
            selectedTypes = selection;
        }
    }

    private void selectProbes(List<String> probes) throws EndOfInputException {
        // Indices refer to ProbeType.values(), the same order in which probeNames() lists them;
        // the agent type name of each probe is what the bean receives.
        int[] probeSelection = console.chooseMultiple(AttachMessages.getString("select.probes.console") + "\n", probeNames(), null, selectedProbes, true);
        if (probeSelection != null) {
            for (int probeIndex : probeSelection) {
                probes.add(ProbeType.values()[probeIndex].getAgentType().getName());
            }
            selectedProbes = probeSelection;
        }
    }

    private String[] probeNames() {
        ArrayList<String> list = new ArrayList<>();
        for (ProbeType probeConfig : ProbeType.values()) {
            list.add(probeConfig.getProbeName());
        }
        return list.toArray(new String[0]);
    }

    /**
     * Asks once for each selected probe whose name equals the agent's JDBC probe type; a yes adds
     * it to leakProbes. No other probe is ever added.
     */
    private void addLeakTrackingProbes(List<String> selectedProbes, List<String> leakProbes) throws EndOfInputException {
        for (String probeName : selectedProbes) {
            if (probeName.equals(com.zendeno.agent.ProbeType.JDBC.getName())) {
                if (console.askYesNo(AttachMessages.getString("start.leak.tracking.console"), true)) {
                    leakProbes.add(probeName);
                }
            }
        }
    }

    private void printSuccess() {
        console.println(AttachMessages.getString("operation.successful.console"));
        console.newLine();
    }

    private void setTriggers(boolean enable)
            throws EndOfInputException, InstanceNotFoundException, IOException, ReflectionException, MBeanException {
        // A null result means nothing is invoked and no success message is printed.
        TriggerSelection triggerSelection = TriggerSelection.forIndex(console.choose(
                (enable ? AttachMessages.getString("enable.triggers.console") + "\n" :
                        AttachMessages.getString("disable.triggers.console") + "\n"),
                TriggerSelection.labels(), null, -1, true, true));

        if (triggerSelection != null) {
            // The enable flag is the first argument, so enabling and disabling call the same
            // operation with true or false.
            MBeanInvocation invocation = triggerSelection.argumentsFor(enable);
            String operationName = triggerSelection.getOperationName();

            switch (triggerSelection) {
                case ALL:
                    invoke(operationName, invocation);
                    break;
                case GROUPS:
                    String groupString = console.promptWithDefault(
                            AttachMessages.getString("enter.trigger.group.id.console"), triggerGroups);
                    // Each comma-separated group gets its own call, with the trimmed name appended
                    // as a String argument, so "a, b" calls the operation for a and for b. Input
                    // made only of commas splits into no groups, so nothing is invoked and the
                    // remembered text is kept.
                    String[] groups = groupString.split(",");

                    if (groups.length > 0) {
                        for (String group : groups) {
                            invoke(operationName, invocation.append(group.trim(), String.class.getName()));
                        }
                        triggerGroups = groupString;
                    }
                    break;
            }
            printSuccess();
        }
    }

    /**
     * Both dump operations take no arguments, so they use the shared empty invocation.
     */
    private void heapDump() throws InstanceNotFoundException, IOException, ReflectionException, MBeanException {
        invoke("triggerHeapDump", MBeanInvocation.EMPTY);
        printSuccess();
    }

    private void threadDump() throws InstanceNotFoundException, IOException, ReflectionException, MBeanException {
        invoke("triggerThreadDump", MBeanInvocation.EMPTY);
        printSuccess();
    }

    private void addBookmark()
            throws EndOfInputException, InstanceNotFoundException, IOException, ReflectionException, MBeanException {
        // The entered description becomes the default for the next bookmark.
        bookmarkName = console.promptWithDefault(AttachMessages.getString("please.bookmark.description.console"), bookmarkName);
        invoke("addBookmark", new MBeanInvocation(bookmarkName));
        printSuccess();
    }

    private void saveSnapshot()
            throws EndOfInputException, InstanceNotFoundException, IOException, ReflectionException, MBeanException {
        // we suggest a filename with an increasing number
        Matcher matcher = Pattern.compile("_(\\d)+").matcher(snapshotName);
        String suggestedSnapshotName;
        // Finds the first underscore followed by digits and replaces it with the next number, so
        // snapshot_0.jps is suggested as snapshot_1.jps. A name without such a part is suggested
        // unchanged.
        if (matcher.find()) {
            int number = Integer.parseInt(matcher.group(1));
            suggestedSnapshotName = matcher.replaceFirst("_" + (number + 1));
        } else {
            suggestedSnapshotName = snapshotName;
        }
        String newSnapshotName = console.promptWithDefault(
                AttachMessages.getString("enter.file.name.for.snapshot.console"), suggestedSnapshotName);
        // The extension is checked case-insensitively: run becomes run.jps, while RUN.JPS stays as
        // entered.
        if (!newSnapshotName.toLowerCase().endsWith(".jps")) {
            newSnapshotName += ".jps";
        }

        String statusMessage = (String)invoke("saveSnapshot", new MBeanInvocation(newSnapshotName));
        // Stored only after the save call has returned, so the next suggestion counts on from the
        // last saved name.
        snapshotName = newSnapshotName;

        // When the bean returns no status, the message falls back to the absolute path the bean
        // reports, and to a plain success line if that is null too.
        if (statusMessage == null) {
            statusMessage = toAbsolutePath(newSnapshotName);
        }

        if (statusMessage != null) {
            console.println(AttachMessages.getString("saved.snapshot.to.0.console", new Object[]{statusMessage}));
            console.newLine();
        } else {
            printSuccess();
        }
    }

    /**
     * Returns null when the bean has no convertToAbsolutePath operation or when the call fails; in
     * the latter case the failure's stack trace is printed.
     */
    private String toAbsolutePath(String filename) {
        if (hasOperation("convertToAbsolutePath")) {
            try {
                return (String)invoke("convertToAbsolutePath", new MBeanInvocation(filename, String.class));
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }
}
