/*
 * Statistics panel whose invocation count depends on how method calls were recorded. Invocations
 * are shown only for instrumentation, and the secondary column is never shown.
 */
package com.zendeno.frontend.callsites;

import com.zendeno.core.calltree.request.MethodCallRecordingType;
import com.zendeno.frontend.callstack.view.CallTreeStatistics;

public class ProfilingModeNode extends CallTreeStatistics {

	private MethodCallRecordingType recordingType;

	public ProfilingModeNode(boolean hasCalls, MethodCallRecordingType recordingType) {
		super(hasCalls);
		this.recordingType = recordingType;
		initialize();
	}

	@Override
	protected boolean showsSecondaryColumn() {
		return false;
	}
	
	@Override
	protected boolean showsInvocations() {
		return recordingType == MethodCallRecordingType.INSTRUMENTATION;
	}

}
