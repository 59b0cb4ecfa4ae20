/*
 * Exposes profiler control through an MBean interface by forwarding each operation to static
 * methods of ControllerImpl, keeping no state of its own. Overloads without a file name pass null,
 * and the no-argument heap dump supplies fixed default options.
 */
package com.zendeno.agent.util;

import com.zendeno.agent.ControllerImpl;
import com.zendeno.api.agent.HeapDumpOptions;
import com.zendeno.api.agent.mbean.RemoteControllerMBean;

import java.io.File;
import java.io.IOException;

/**
 * Allows controlling the profiler via an MBean.
 */
public class RemoteControllerAdapter implements RemoteControllerMBean {


	@Override
	public void startCPURecording(boolean reset) {
		ControllerImpl.startCPURecording(reset);
	}

	@Override
	public void stopCPURecording() {
		ControllerImpl.stopCPURecording();
	}

	@Override
	public void startAllocRecording(boolean reset) {
		ControllerImpl.startAllocRecording(reset);
	}

	@Override
	public void stopAllocRecording() {
		ControllerImpl.stopAllocRecording();
	}

	@Override
	public void addBookmark(String name) {
		ControllerImpl.addBookmark(name);
	}

	@Override
	public void triggerHeapDumpWithOptions(boolean fullGc, boolean selectRecorded, boolean primitiveData, boolean calculateRetainedSizes) {
		// Builds the options fluently from the four booleans, in the order they are passed.
		ControllerImpl.triggerHeapDump(
				new HeapDumpOptions()
						.fullGc(fullGc)
						.selectRecorded(selectRecorded)
						.primitiveData(primitiveData)
						.calculateRetainedSizes(calculateRetainedSizes));
	}

	@Override
	public void triggerHeapDump() {
		// Defaults: full GC on, recorded selection off, primitive data on, retained sizes on.
		triggerHeapDumpWithOptions(
				true,
				false,
				true,
				true);
	}

	@Override
	public void markHeap() {
		ControllerImpl.markHeap();
	}

	@Override
	public String saveSnapshot(String path) {
		// A null file from the controller becomes a null result; otherwise the path is returned in
		// File.getPath form.
		File snapshotFile = ControllerImpl.saveSnapshot(new File(path), false);
		return snapshotFile != null ? snapshotFile.getPath() : null;
	}

	@Override
	public void startThreadProfiling() {
		ControllerImpl.startThreadProfiling();
	}

	@Override
	public void stopThreadProfiling() {
		ControllerImpl.stopThreadProfiling();
	}

	@Override
	public void startVMTelemetryRecording() {
		ControllerImpl.startVMTelemetryRecording();
	}

	@Override
	public void stopVMTelemetryRecording() {
		ControllerImpl.stopVMTelemetryRecording();
	}

	@Override
	public void saveSnapshotOnExit(String path) {
		ControllerImpl.saveSnapshotOnExit(new File(path));
	}

	@Override
	public void enableTriggerGroup(boolean enable, String groupName) throws IllegalArgumentException {
		ControllerImpl.enableTriggerGroup(enable, groupName);
	}

	@Override
	public void enableTriggers(boolean enable) {
		ControllerImpl.enableTriggers(enable);
	}

	@Override
	public void startComplexityRecording() {
		// Start and stop both go through one setter with true or false.
		ControllerImpl.setComplexityRecording(true);
	}

	@Override
	public void stopComplexityRecording() {
		ControllerImpl.setComplexityRecording(false);
	}

	@Override
	public void startMonitorRecording() {
		ControllerImpl.startMonitorRecording();
	}

	@Override
	public void startMonitorRecording(int samplingRate, int maxSamples) {
		ControllerImpl.startMonitorRecording(samplingRate, maxSamples);
	}

	@Override
	public void stopMonitorRecording() {
		ControllerImpl.stopMonitorRecording();
	}

	@Override
	public void triggerAllObjectsDump() {
		ControllerImpl.triggerAllObjectsDump(null);
	}

	@Override
	public void triggerAllObjectsDump(String fileName) {
		ControllerImpl.triggerAllObjectsDump(fileName);
	}

	@Override
	public void triggerThreadDump() {
		// Both thread dump overloads pass false as the first argument; this one also passes a null
		// file name.
		ControllerImpl.triggerThreadDump(false, null);
	}

	@Override
	public void triggerThreadDump(String fileName) {
		ControllerImpl.triggerThreadDump(false, fileName);
	}

	@Override
	public void triggerMonitorDump() {
		ControllerImpl.triggerMonitorDump();
	}

	@Override
	public void triggerMBeanSnapshot(String description, String instanceFilter) {
		ControllerImpl.triggerMBeanSnapshot(description, instanceFilter);
	}

	@Override
	public void startProbeRecording(String probeId, boolean recordArgs, boolean recordReturn) {
		ControllerImpl.startProbeRecording(probeId, recordArgs, recordReturn);
	}

	@Override
	public void stopProbeRecording(String probeId) {
		ControllerImpl.stopProbeRecording(probeId);
	}

	@Override
	public String convertToAbsolutePath(String path) {
		File file = new File(path);
		// An absolute path is returned as written, without normalization; a relative one is
		// resolved against the working directory, with ".." and symlinks resolved. For example,
		// "logs/../snap" under working directory /work gives "/work/snap" when no links are
		// involved.
		if (file.isAbsolute()) {
			return file.getPath();
		} else {
			try {
				return file.getCanonicalPath();
			} catch (IOException e) {
				// On IOException the trace is printed and control falls through to return null.
				e.printStackTrace();
			}
		}
		return null;
	}

}
