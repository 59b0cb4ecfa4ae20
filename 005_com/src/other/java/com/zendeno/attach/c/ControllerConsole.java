/*
 * Drives a menu loop in which the user picks controller operations and each choice becomes one or
 * more invocations on a single MBean over the given connection. The chosen menu index is mapped
 * back to a ControllerOperation and dispatched to a handler. Each handler asks for its details,
 * calls invoke and then prints a result. Several fields remember the last answers so that the next
 * prompt offers them as defaults. Those answers are only stored after the MBean calls succeed. The
 * loop ends on QUIT, on a missing MBean, which is rethrown as IOException, or when the console
 * input closes.
 */
package com.zendeno.attach.c;

import com.zendeno.agent.AgentProbe;
import com.zendeno.attach.AttachMessages;
import com.zendeno.cli.console.ConsolePrompt;
import com.zendeno.cli.console.InputClosedException;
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

public class ControllerConsole {

	public static void run(ObjectInstance objectInstance,
			MBeanServerConnection connection) throws InputClosedException, IOException {
		new ControllerConsole(objectInstance, connection).runLoop();
	}
	
	private ObjectInstance objectInstance;
	private MBeanServerConnection connection;
	private ConsolePrompt console = ConsolePrompt.getInstance();
	/**
	 * Indices of the recording types chosen in the last successful recording operation; they are
	 * preselected in the next recording prompt.
	 */
	private int[] recordingIds = new int[0];
	/**
	 * Indices into ProbeType.values() from the last probe selection, preselected the next time
	 * probes are chosen.
	 */
	private int[] lastProbeIds = new int[0];
	private String triggerGroups = "";
	/**
	 * Default text for the bookmark prompt; each entered description replaces it.
	 */
	private String bookmarkDescription = "My bookmark";
	/**
	 * Last snapshot file name. saveSnapshot derives the next suggestion from it by incrementing
	 * the first "_<digits>" group.
	 */
	private String snapshotFile = "snapshot_0.jps";
	
	private ControllerConsole(ObjectInstance objectInstance,
			MBeanServerConnection connection) {
		this.objectInstance = objectInstance;
		this.connection = connection;
	}

	/**
	 * Each pass shows the operation menu, so one failed operation does not end the session.
	 * Reflection, MBean and runtime MBean errors are printed and the loop goes on. A missing MBean
	 * instance ends it, because no later call could succeed.
	 */
	private void runLoop() throws InputClosedException, IOException {
		
		boolean finished = false;
		
		while (!finished) {
			ControllerOperation operation = ControllerOperation.byIndex(
					console.select(AttachMessages.getString("select.operation.console") + "\n", ControllerOperation.labels(), 
							null, -1, false, true));
			
			try {
				finished = dispatch(operation);
			} catch (InstanceNotFoundException e) {
				throw new IOException(e);
			} catch (ReflectionException e) {
				console.printLine(AttachMessages.getString("incompatible.interface.console"));
				console.printLine(AttachMessages.getString("the.error.message.is.0", new Object[] {e.getMessage()}));
				console.printLine(AttachMessages.getString("operation.not.executed.console"));
				console.newLine();
			} catch (MBeanException e) {
				printError(e);
			} catch (RuntimeMBeanException e) {
				printError(e);
			}
		}
	}

	/**
	 * Walks to the innermost cause, so the message comes from the error raised inside the MBean
	 * rather than from its JMX wrappers.
	 */
	private void printError(Throwable throwable) {
		while (throwable.getCause() != null)
			throwable = throwable.getCause();
		
		console.printLine(AttachMessages.getString("error.0.console", new Object[] {throwable.getMessage()}));
		console.newLine();
	}

	/**
	 * Returns true only for QUIT, which stops runLoop. Every other operation returns false after
	 * its handler has run.
	 */
	private boolean dispatch(ControllerOperation operation)
			throws InputClosedException, InstanceNotFoundException, IOException, 
			ReflectionException, MBeanException {
		switch (operation) {
		case START_RECORDING:
			recording(true);
			break;
			
		case STOP_RECORDING:
			recording(false);
			break;

		case ENABLE_TRIGGERS:
			triggers(true);
			break;
			
		case DISABLE_TRIGGERS:
			triggers(false);
			break;
			
		case HEAP_DUMP:
			heapDump();
			break;
			
		case THREAD_DUMP:
			threadDump();
			break;
			
		case BOOKMARK:
			bookmark();
			break;

		case MONITOR_DUMP:
			monitorDump();
			break;
			
		case SAVE_SNAPSHOT:
			saveSnapshot();
			break;
			
		case QUIT:
			return true;
			
		// Reached only if a constant is added to ControllerOperation without a case here.
		default:
			throw new RuntimeException("Unhandled operation " + operation);
		}
		
		return false;
	}
	
	/**
	 * All handlers go through this method, so every call targets the same ObjectName with the
	 * parameters and signature taken from the MethodCall.
	 */
	private Object invoke(String operationName, MethodCall args) throws InstanceNotFoundException,
			MBeanException, ReflectionException, IOException {
		return connection.invoke(objectInstance.getObjectName(), operationName, args.getParams(), args.getSignature());
	}
	
	/**
	 * Looks up the operation by name in the MBean's metadata, so callers can skip operations this
	 * agent does not offer. Any failure, including connection errors, is rethrown unchecked.
	 */
	private boolean hasOperation(String operationName) {
		try {
			MBeanOperationInfo[] operations = connection.getMBeanInfo(objectInstance.getObjectName()).getOperations();
			for (MBeanOperationInfo mBeanOperationInfo : operations) {
				if (mBeanOperationInfo.getName().equals(operationName))
					return true;
			}
			return false;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Works in two passes. First it collects all the answers, which are the probe choices and the
	 * JDBC leak tracking question, and only then does it invoke anything, so no recording starts
	 * while the user is still answering prompts. If the prompt returns null, nothing happens and
	 * the remembered selection stays unchanged.
	 */
	private void recording(boolean start) throws InputClosedException, InstanceNotFoundException,
			IOException, ReflectionException, MBeanException {
		int[] selectedIds = console.selectMultiple((start ? AttachMessages.getString("start.recording.of.console") : AttachMessages.getString("stop.recording.of.console")) + "\n",
				RecordingType2.labels(), null, recordingIds, true);
		if (selectedIds != null) {

			List<String> agentProbeIds = new ArrayList<String>();
			List<String> leakTracking = new ArrayList<String>();

			// If the probe recording is selected, ask for detailed configuration
			for (int index : selectedIds) {
				RecordingType2 type = RecordingType2.byIndex(index);
				if (type == RecordingType2.PROBES) {
					selectProbes(agentProbeIds);
					
					if (start) {
						collectLeakTrackedProbes(agentProbeIds, leakTracking);
					}
				}
			}
			
			// With the full configuration available, invoke MBean operations one by one
			for (int index : selectedIds) {
				RecordingType2 type = RecordingType2.byIndex(index);
				MethodCall args = type.argsFor(start);
				if (type == RecordingType2.PROBES) {
					for (String agentProbeId : agentProbeIds) {
						// The same parameter array is overwritten for each probe. For a start call
						// the layout is (probe id, leak tracking, true). For a stop call it is
						// (probe id) only, which is why slot 1 is written only when starting.
						args.getParams()[0] = agentProbeId;
						if (start) {
							args.getParams()[1] = leakTracking.contains(agentProbeId);
						}
						// Makes one MBean call per probe id. If no probes were selected, PROBES
						// makes no call at all.
						invoke(type.operationName(start), args);
					}
				} else {
					invoke(type.operationName(start), args);
				}

			}
			
			printSuccess();
			
			// Stored only after every invoke succeeded; an exception above keeps the previous
			// preselection.
			recordingIds = selectedIds;
		}
	}

	/**
	 * Adds agent probe ids to the caller's list. A null answer leaves both the list and
	 * lastProbeIds untouched.
	 */
	private void selectProbes(List<String> agentProbeIds) throws InputClosedException {
		int[] selectedProbeIds = console.selectMultiple(AttachMessages.getString("select.probes.console") + "\n",
				probeNames(),
				null, lastProbeIds, true);
		if (selectedProbeIds == null)
			return;
		
		for (int probeId : selectedProbeIds) {
			// The prompt indices match positions in ProbeType.values() because probeNames lists
			// the names in that same order.
			agentProbeIds.add(ProbeType.values()[probeId].getAgentType().getId());
		}
		lastProbeIds = selectedProbeIds;
	}

	private String[] probeNames() {
		ArrayList<String> probeNames = new ArrayList<String>();
		for (ProbeType type : ProbeType.values()) {
			probeNames.add(type.getProbeName());
		}
		return probeNames.toArray(new String[0]);
	}
	
	/**
	 * Only the JDBC probe offers leak tracking, and the question defaults to yes. Ids that are
	 * declined or belong to other probes are left out, so they are later sent as false.
	 */
	private void collectLeakTrackedProbes(List<String> agentProbeIds, List<String> leakTracking) throws InputClosedException {
		for (String agentProbeId : agentProbeIds) {
			if (agentProbeId.equals(AgentProbe.JDBC.getId())) {
				if (console.confirm(AttachMessages.getString("start.leak.tracking.console"), true)) {
					leakTracking.add(agentProbeId);
				}
			}
		}
	}

	private void printSuccess() {
		console.printLine(AttachMessages.getString("operation.successful.console"));
		console.newLine();
	}
	
	/**
	 * Enabling and disabling use the same MBean operation. Only the boolean from argsFor differs,
	 * for example enableTriggers(false) disables all triggers.
	 */
	private void triggers(boolean start) throws InputClosedException, InstanceNotFoundException,
			IOException, ReflectionException, MBeanException {
		int selectedId = console.select((start ? AttachMessages.getString("enable.triggers.console") : AttachMessages.getString("disable.triggers.console")) + "\n", 
				TriggerSelection.labels(), null, -1, true, true);
		TriggerSelection selection = TriggerSelection.byIndex(selectedId);
		if (selection == null)
			return;
		
		MethodCall args = selection.argsFor(start);
		String mbeanOperation = selection.operationName();
		
		switch (selection) {
		case GROUPS:
			// The previous group input is offered as the default.
			String triggerGroupsIn = console.prompt(AttachMessages.getString("enter.trigger.group.id.console"), triggerGroups);
			// For an input of "a, b", the operation is invoked twice with "a" and "b" after
			// trimming. Input made only of commas splits into no elements, so nothing is invoked
			// and the remembered input stays unchanged.
			String[] groups = triggerGroupsIn.split(",");
			if (groups.length > 0) {
				for (String groupId : groups) {
					invoke(mbeanOperation, args.withArgument(groupId.trim(), String.class.getName()));
				}
				triggerGroups = triggerGroupsIn;
			}
			break;

		case ALL:
			invoke(mbeanOperation, args);
			break;
		}

		printSuccess();
	}
	
	private void heapDump() throws InstanceNotFoundException, IOException, ReflectionException, MBeanException {
		invoke("triggerHeapDump", MethodCall.EMPTY);
		printSuccess();
	}
	
	private void threadDump() throws InstanceNotFoundException, IOException,
			ReflectionException, MBeanException {
		invoke("triggerThreadDump", MethodCall.EMPTY);
		printSuccess();
	}
	
	private void bookmark() throws InputClosedException,
			InstanceNotFoundException, IOException, ReflectionException,
			MBeanException {
		bookmarkDescription = console.prompt(AttachMessages.getString("please.bookmark.description.console"), bookmarkDescription);
		invoke("addBookmark", new MethodCall(bookmarkDescription));
		printSuccess();
	}
	
	private void monitorDump() throws ReflectionException, InstanceNotFoundException, MBeanException, IOException {
		invoke("triggerMonitorDump", MethodCall.EMPTY);
		printSuccess();
	}
	
	/**
	 * The default name comes from the last one, so "snapshot_0.jps" becomes "snapshot_1.jps". A
	 * name without "_<digits>" is offered unchanged.
	 */
	private void saveSnapshot() throws InputClosedException, InstanceNotFoundException, IOException, ReflectionException, MBeanException {
		// Suggest the previous file name with its number incremented
		Matcher matcher = Pattern.compile("_(\\d+)").matcher(snapshotFile);
		String nextFileName;
		if (matcher.find()) {
			nextFileName = matcher.replaceFirst("_" + (Integer.parseInt(matcher.group(1)) + 1));
		} else {
			nextFileName = snapshotFile;
		}
		String fileName = console.prompt(AttachMessages.getString("enter.file.name.for.snapshot.console"), nextFileName);
		// The check ignores case, so "run.JPS" is kept as it is while "run" becomes "run.jps".
		if (!fileName.toLowerCase().endsWith(".jps"))
			fileName += ".jps";
		
		// The agent may return the absolute path it wrote to. If it returns null, convertPath is
		// asked for the path, and if that is also unavailable only a generic success line is
		// printed.
		String reportedAbsoluteFileName = (String) invoke("saveSnapshot", new MethodCall(fileName));
		snapshotFile = fileName;
		
		if (reportedAbsoluteFileName == null)
			reportedAbsoluteFileName = convertPath(fileName);
		
		if (reportedAbsoluteFileName != null) {
			console.printLine(AttachMessages.getString("saved.snapshot.to.0.console", new Object[] {reportedAbsoluteFileName}));
			console.newLine();
		} else {
			printSuccess();
		}
	}
	
	/**
	 * Returns null when the MBean lacks convertToAbsolutePath or the call fails. A failure is
	 * printed but not thrown, because the snapshot has already been saved at this point.
	 */
	private String convertPath(String filePath) {
		if (hasOperation("convertToAbsolutePath")) {
			try {
				return (String) invoke("convertToAbsolutePath", new MethodCall(filePath, String.class));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
