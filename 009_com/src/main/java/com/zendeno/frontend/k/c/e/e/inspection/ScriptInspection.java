/*
 * Base for snapshot script inspections. It reports itself as a snapshot script rather than an
 * agent script, and it gives subclasses the object set's common class and a flag from the frame
 * settings for building and compiling scripts.
 */
package com.zendeno.frontend.k.c.e.e.inspection;

import com.zendeno.core.heap.ClassDescriptor2;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.sections.heapwalker.objectset.InspectionContext;
import com.zendeno.frontend.inspection.InspectionType;

public abstract class ScriptInspection extends HeapInspectionHandler {

	public ScriptInspection(InspectionType type, InspectionContext inspectionContext) {
		super(type, inspectionContext);
	}

	@Override
	protected boolean isSnapshotScript() {
		return true;
	}

	@Override
	protected boolean isAgentScript() {
		return false;
	}

	protected ClassDescriptor2 getCommonClass() {
		return getHeapWalkerView().getObjectSet().getCommonClass();
	}

	protected boolean isScriptOptionEnabled() {
		// The frame is cast to FrontendFrame, so the heap walker view's frame must be one.
		FrontendFrame frame = (FrontendFrame) getHeapWalkerView().getFrame();
		return frame.getSettings().isScriptOptionEnabled();
	}

}
