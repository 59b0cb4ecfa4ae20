/*
 * Adds one warning to those the base warning panel collects. The localized async-architecture
 * warning is appended only when the recording type is async sampling and the agent runs on Linux
 * or macOS on AARCH64.
 */
package com.zendeno.frontend.callsites;

import com.zendeno.core.base.AgentConnection;
import com.zendeno.core.base.Architecture;
import com.zendeno.core.base.OperatingSystem;
import com.zendeno.core.calltree.request.MethodCallRecordingType;
import com.zendeno.core.snapshot.AbstractTimedData;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.callstack.nodes.WarningPanel;

import java.util.List;

public class SamplingWarningView extends WarningPanel {

	public SamplingWarningView(FrontendContext frontend) {
		super(frontend);
	}

	@Override
	protected void collectWarnings(AbstractTimedData snapshotInfo, List<String> warnings) {
		// The base warnings are collected first, so this warning always follows them in the list.
		super.collectWarnings(snapshotInfo, warnings);
		FrontendContext frontend = getFrontend();
		if (frontend.getProfilingSettings().getRecordingType() == MethodCallRecordingType.ASYNC_SAMPLING) {
			AgentConnection connection = frontend.getConnection();
			OperatingSystem os = connection.getOs();
			// Both checks must pass. For example, async sampling on AARCH64 under any other
			// operating system adds nothing.
			if (os == OperatingSystem.LINUX || os == OperatingSystem.MACOS) {
				if (connection.getArchitecture() == Architecture.AARCH64) {
					String warning = CommonMessages.getString("async.architecture.warning");
					warnings.add(warning);
				}
			}
		}
	}
}
