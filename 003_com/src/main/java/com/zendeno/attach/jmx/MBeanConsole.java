/*
 * Runs an interactive text menu that drives profiling actions on one MBean over an existing MBean
 * server connection. run builds an instance and enters menuLoop, which asks for an operation,
 * passes it to dispatchOperation, and repeats until the quit choice returns true. Each action
 * method prompts for its inputs and calls invokeOperation, which forwards an operation name with
 * argument values and type names to the remote MBean. Instance fields keep earlier answers so that
 * later prompts in the same session offer them as defaults. A missing MBean ends the loop with an
 * IOException, while reflection and MBean errors are printed and the menu continues.
 */
package com.zendeno.attach.jmx;

import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.MessageStatus;
import com.install4j.runtime.installer.helper.console.ConsoleImpl;
import com.zendeno.probe.ProbeType;
import com.zendeno.agent.ProbeCategory;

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

import static com.zendeno.attach.LocalizedMessages.message;

public class MBeanConsole {

    // ----------------------------------------------------------------------------
    // JMX API
    // ----------------------------------------------------------------------------

    public static void run(ObjectInstance mbeanInstance, MBeanServerConnection serverConnection, int javaMajorVersion, int jvmArchitectureBits) throws UserCanceledException, IOException {
        new MBeanConsole(mbeanInstance, serverConnection, javaMajorVersion, jvmArchitectureBits).menuLoop();
    }

    // ----------------------------------------------------------------------------

    private final ObjectInstance mbeanInstance;
    private final MBeanServerConnection serverConnection;

    /**
     * requestThreadDump picks the argument form of triggerThreadDump from this value together with
     * jvmArchitectureBits.
     */
    private final int javaMajorVersion;
    private final int jvmArchitectureBits;

    private MBeanConsole(ObjectInstance mbeanInstance, MBeanServerConnection serverConnection, int javaMajorVersion, int jvmArchitectureBits) {
        this.mbeanInstance = mbeanInstance;
        this.serverConnection = serverConnection;
        this.javaMajorVersion = javaMajorVersion;
        this.jvmArchitectureBits = jvmArchitectureBits;
    }

    // ----------------------------------------------------------------------------
    // Menu
    // ----------------------------------------------------------------------------

    private final ConsoleImpl console = ConsoleImpl.getInstance();

    /**
     * Indices chosen in the last recording prompt, offered as the preselection next time; replaced
     * only after a recording change finishes without an exception.
     */
    private int[] selectedOperations = new int[0];
    /**
     * Indices into ProbeType.values() chosen last in selectProbes, offered as the default
     * selection.
     */
    private int[] selectedProbes = new int[0];
    private String lastTriggerGroups = "";
    private String bookmarkLabel = "My bookmark";
    /**
     * Last snapshot name used; saveSnapshot derives the next suggested name from it.
     */
    private String snapshotFileName = "snapshot_0.jps";
    private boolean includeVirtualThreads = false;

    /**
     * Each pass is one menu round. UserCanceledException from any prompt is not caught here, so it
     * leaves the loop and propagates to the caller.
     */
    private void menuLoop() throws UserCanceledException, IOException {
        boolean quit;
        do {
            int operationIndex = console.askOption(message("select.operation.console") + "\n",
                    OperationType.options(), null, -1, false, true);
            OperationType operationType = OperationType.fromIndex(operationIndex);
            try {
                quit = dispatchOperation(operationType);
            } catch (InstanceNotFoundException e) {
                throw new IOException(e);
            } catch (ReflectionException e) {
                console.println(message("incompatible.interface.console"), MessageStatus.ERROR);
                console.println(message("the.error.message.is.0", new Object[]{e.getMessage()}), MessageStatus.ERROR);
                console.println(message("operation.not.executed.console"), MessageStatus.ERROR);
                console.println();
                quit = false;
            } catch (MBeanException e) {
                reportError(e);
                quit = false;
            } catch (RuntimeMBeanException e) {
                reportError(e);
                quit = false;
            }
        } while (!quit);
    }

    /**
     * Walks the cause chain to its last element so the innermost message is shown. For example, an
     * MBeanException wrapping a RuntimeException that wraps an IllegalStateException prints the
     * IllegalStateException text.
     */
    private void reportError(Throwable e) {
        Throwable cause;
        while ((cause = e.getCause()) != null) {
            e = cause;
        }
        console.println(message("error.0.console", new Object[]{e.getMessage()}), MessageStatus.ERROR);
        console.println();
    }

    private boolean dispatchOperation(OperationType operationType) throws UserCanceledException, InstanceNotFoundException, IOException, ReflectionException, MBeanException {
        switch (operationType) {
            case START_RECORDING:
                changeRecording(true);
                break;
            case STOP_RECORDING:
                changeRecording(false);
                break;
            case ENABLE_TRIGGERS:
                changeTriggers(true);
                break;
            case DISABLE_TRIGGERS:
                changeTriggers(false);
                break;
            case HEAP_DUMP:
                requestHeapDump();
                break;
            case THREAD_DUMP:
                requestThreadDump();
                break;
            case BOOKMARK:
                addBookmark();
                break;
            case MONITOR_DUMP:
                requestMonitorDump();
                break;
            case SAVE_SNAPSHOT:
                saveSnapshot();
                break;
            case ALL_OBJECTS_DUMP:
                requestAllObjectsDump();
                break;
            case MBEAN_SNAPSHOT:
                requestMBeanSnapshot();
                break;
            case QUIT:
                return true;
            // Reached only for an OperationType constant that has no case above.
            default:
                throw new RuntimeException("Unhandled operation " + operationType);
        }
        return false;
    }

    private Object invokeOperation(String methodName, OperationArguments arguments) throws InstanceNotFoundException, MBeanException, ReflectionException, IOException {
        // The MBean is addressed by the object name of the instance given at construction;
        // OperationArguments supplies the parameter values and the matching signature type names.
        return serverConnection.invoke(mbeanInstance.getObjectName(), methodName, arguments.getValues(), arguments.getTypes());
    }

    /**
     * Matches operations by name only, ignoring their signatures. Any failure to read the metadata
     * is rethrown unchecked as a RuntimeException.
     */
    private boolean hasOperation(String operation) {
        try {
            MBeanOperationInfo[] operations = serverConnection.getMBeanInfo(mbeanInstance.getObjectName()).getOperations();
            for (MBeanOperationInfo mBeanOperationInfo : operations) {
                if (mBeanOperationInfo.getName().equals(operation)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // ----------------------------------------------------------------------------
    // Recording
    // ----------------------------------------------------------------------------

    private void changeRecording(boolean start) throws UserCanceledException, InstanceNotFoundException, IOException, ReflectionException, MBeanException {
        // Works in two passes over the chosen groups. The first only gathers probe keys and
        // leak-tracking answers for the probes group. The second invokes one operation per group,
        // or one per selected probe for the probes group, so every prompt is answered before the
        // first remote call.
        String message = start ? message("start.recording.of.console") : message("stop.recording.of.console");
        int[] selectedIndices = console.askMultipleSelection(message + "\n", ProbeGroup.options(), null, selectedOperations, true);
        // When the prompt yields null, nothing is invoked and the remembered selection is kept.
        if (selectedIndices != null) {
            List<String> probeTypes = new ArrayList<String>();
            List<String> leakTrackingProbeTypes = new ArrayList<String>();
            for (int i : selectedIndices) {
                ProbeGroup probeGroup = ProbeGroup.fromIndex(i);
                if (probeGroup == ProbeGroup.PROBES) {
                    selectProbes(probeTypes);
                    if (start) {
                        addLeakTrackingProbes(probeTypes, leakTrackingProbeTypes);
                    }
                }
            }
            for (int index : selectedIndices) {
                ProbeGroup probeGroup = ProbeGroup.fromIndex(index);
                OperationArguments arguments = probeGroup.arguments(start);
                if (probeGroup == ProbeGroup.PROBES) {
                    for (String probeName : probeTypes) {
                        // One arguments object is reused for every probe: slot 0 is overwritten
                        // with the probe key and, when starting, slot 1 with whether leak tracking
                        // was chosen for that probe.
                        arguments.getValues()[0] = probeName;
                        if (start) {
                            arguments.getValues()[1] = leakTrackingProbeTypes.contains(probeName);
                        }
                        invokeOperation(probeGroup.operationName(start), arguments);
                    }
                } else {
                    invokeOperation(probeGroup.operationName(start), arguments);
                }
            }
            printSuccess();
            // Stored only after all invocations have returned, so a failed call keeps the earlier
            // preselection.
            selectedOperations = selectedIndices;
        }
    }

    private void selectProbes(List<String> probeTypes) throws UserCanceledException {
        // The local selectedProbes shadows the field. Indices follow ProbeType.values() order, the
        // same order probeNames uses for its labels, so index i yields the key of the i-th probe
        // type.
        int[] selectedProbes = console.askMultipleSelection(message("select.probes.console") + "\n", probeNames(), null, this.selectedProbes, true);
        if (selectedProbes != null) {
            for (int index : selectedProbes) {
                probeTypes.add(ProbeType.values()[index].descriptor().key());
            }
            // The remembered selection is updated only when the answer is non-null.
            this.selectedProbes = selectedProbes;
        }
    }

    private String[] probeNames() {
        ArrayList<String> probeNames = new ArrayList<String>();
        for (ProbeType probeType : ProbeType.values()) {
            probeNames.add(probeType.displayName());
        }
        return probeNames.toArray(new String[0]);
    }

    private void addLeakTrackingProbes(List<String> probeTypes, List<String> leakTrackingProbeTypes) throws UserCanceledException {
        for (String probeType : probeTypes) {
            // Asks once for each selected probe whose key equals the JDBC category key; only those
            // probes can get leak tracking.
            if (probeType.equals(ProbeCategory.JDBC.key()) &&
                    console.askYesNo(message("start.leak.tracking.console"), true)) {
                leakTrackingProbeTypes.add(probeType);
            }
        }
    }

    private void printSuccess() {
        console.println(message("operation.successful.console"), MessageStatus.SUCCESS);
        console.println();
    }

    // ----------------------------------------------------------------------------
    // Triggers
    // ----------------------------------------------------------------------------

    private void changeTriggers(boolean toggle) throws UserCanceledException, InstanceNotFoundException, IOException, ReflectionException, MBeanException {
        String triggerQuestion = toggle ? message("enable.triggers.console") : message("disable.triggers.console");
        int triggerScopeIndex = console.askOption(triggerQuestion + "\n", TriggerScope.options(), null, -1, true, true);
        TriggerScope triggerScope = TriggerScope.fromIndex(triggerScopeIndex);
        // If no scope is chosen, the method returns before any remote call and without a success
        // message.
        if (triggerScope == null) return;
        OperationArguments arguments = triggerScope.arguments(toggle);
        String operationName = triggerScope.operationName();
        switch (triggerScope) {
            case ALL:
                invokeOperation(operationName, arguments);
                break;
            case GROUPS:
                String groupIds = console.askString(message("enter.trigger.group.id.console"), lastTriggerGroups);
                // Each comma-separated id is trimmed and triggers one call, so "a, b" invokes the
                // operation for a and for b. Because split drops trailing empty strings, an input
                // made only of commas gives an empty array, which skips both the calls and
                // remembering the input. An empty input still yields one empty id.
                String[] splitGroupIds = groupIds.split(",");
                if (splitGroupIds.length > 0) {
                    for (String groupId : splitGroupIds) {
                        invokeOperation(operationName, arguments.withValue(groupId.trim(), String.class.getName()));
                    }
                    lastTriggerGroups = groupIds;
                }
                break;
        }
        printSuccess();
    }

    // ----------------------------------------------------------------------------
    // Dumps and snapshots
    // ----------------------------------------------------------------------------

    private void requestHeapDump() throws InstanceNotFoundException, IOException, ReflectionException, MBeanException {
        invokeOperation("triggerHeapDump", OperationArguments.EMPTY);
        printSuccess();
    }

    private void requestThreadDump() throws InstanceNotFoundException, IOException, ReflectionException, MBeanException, UserCanceledException {
        OperationArguments arguments;
        // Chooses among three argument forms for triggerThreadDump: none when the major version is
        // below 69, a fixed false when the bit count is positive and below 21, and otherwise the
        // user's answer, which also becomes the next default.
        if (javaMajorVersion < 69) {
            arguments = OperationArguments.EMPTY;
        } else if (jvmArchitectureBits > 0 && jvmArchitectureBits < 21) {
            arguments = new OperationArguments(false, boolean.class);
        } else {
            includeVirtualThreads = console.askYesNo(message("include.virtual.threads.console"), includeVirtualThreads);
            arguments = new OperationArguments(includeVirtualThreads, boolean.class);
        }
        invokeOperation("triggerThreadDump", arguments);
        printSuccess();
    }

    private void addBookmark() throws UserCanceledException, InstanceNotFoundException, IOException, ReflectionException, MBeanException {
        bookmarkLabel = console.askString(message("bookmark.label.console"), bookmarkLabel);
        invokeOperation("addBookmark", new OperationArguments(bookmarkLabel));
        printSuccess();
    }

    private void requestMonitorDump() throws ReflectionException, InstanceNotFoundException, MBeanException, IOException {
        invokeOperation("triggerMonitorDump", OperationArguments.EMPTY);
        printSuccess();
    }

    private void saveSnapshot() throws UserCanceledException, InstanceNotFoundException, IOException, ReflectionException, MBeanException {
        // Suggests the next name by adding one to the first underscore-digit group, so
        // snapshot_0.jps becomes snapshot_1.jps and run_9_x.jps becomes run_10_x.jps. Names
        // without such a group are suggested unchanged.
        Matcher matcher = Pattern.compile("_(\\d+)").matcher(snapshotFileName);
        String suggestedFileName;
        if (matcher.find()) {
            suggestedFileName = matcher.replaceFirst("_" + (Integer.parseInt(matcher.group(1)) + 1));
        } else {
            suggestedFileName = snapshotFileName;
        }
        // The local variable shadows the field, which is updated only after saveSnapshot returns,
        // so a failed save keeps the old suggestion base.
        String snapshotFileName = console.askPath(message("enter.file.name.for.snapshot.console"), suggestedFileName);
        // The extension check ignores case, so name.JPS is kept as it is while name becomes
        // name.jps.
        if (!snapshotFileName.toLowerCase().endsWith(".jps")) {
            snapshotFileName = snapshotFileName + ".jps";
        }
        console.setStatusMessage(message("saving.snapshot.console"));
        String absolutePath = (String) invokeOperation("saveSnapshot", new OperationArguments(snapshotFileName));
        this.snapshotFileName = snapshotFileName;
        if (absolutePath == null) {
            // no path was returned, so resolve it with a separate operation if available
            absolutePath = convertToAbsolutePath(snapshotFileName);
        }
        // When neither the save nor the conversion produced a path, only the generic success line
        // is printed.
        if (absolutePath != null) {
            console.println(message("saved.snapshot.to.0.console", new Object[]{absolutePath}), MessageStatus.SUCCESS);
            console.println();
        } else {
            printSuccess();
        }
    }

    private void requestMBeanSnapshot() throws ReflectionException, InstanceNotFoundException, MBeanException, IOException, UserCanceledException {
        String label = console.askString(message("mbean.snapshot.label.console"), "");
        // The second String argument is always passed as null; the types are given explicitly
        // because a null value carries no type of its own.
        invokeOperation("triggerMBeanSnapshot", new OperationArguments(new Object[]{label, null}, new Class<?>[]{String.class, String.class}));
        printSuccess();
    }

    private void requestAllObjectsDump() throws ReflectionException, InstanceNotFoundException, MBeanException, IOException, UserCanceledException {
        String label = console.askString(message("dump.label.console"), "");
        console.setStatusMessage(message("triggering.all.objects.dump.console"));
        invokeOperation("triggerAllObjectsDump", new OperationArguments(new Object[]{label}, new Class<?>[]{String.class}));
        printSuccess();
    }

    /**
     * Returns null when the MBean lacks the operation or the call fails. The failure is printed to
     * standard error instead of reaching menuLoop.
     */
    private String convertToAbsolutePath(String path) {
        if (hasOperation("convertToAbsolutePath")) {
            try {
                return (String) invokeOperation("convertToAbsolutePath", new OperationArguments(path, String.class));
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }
}
