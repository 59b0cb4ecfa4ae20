/*
 * Lets the user write a filter script for live objects and sends it as a FilterResult live filter.
 * The script builder comes from a FilterRequest on the current heap walker view. Unlike the
 * snapshot filter, createRequest compiles nothing itself: it passes the compilation result held by
 * ScriptDialogs, along with a package name and the raw script text.
 */
package com.zendeno.frontend.k.c.e.e.inspection;

import com.zendeno.core.comm.heapwalker.request.FilterResult;
import com.zendeno.core.comm.heapwalker.request.Request;
import com.zendeno.frontend.scripts.editor.dialogs.ScriptDialogs;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.sections.heapwalker.objectset.InspectionContext;
import com.zendeno.frontend.inspection.InspectionType;
import com.zendeno.frontend.sections.heapwalker.objectset.scripts.filter.FilterRequest;
import com.zendeno.script.builder.ScriptBuilder;

public class LiveFilterScriptInspection extends InstanceInspection {

	public LiveFilterScriptInspection(InspectionType type, InspectionContext inspectionContext) {
		super(type, inspectionContext);
	}

	@Override
	public String getScriptLabel() {
		return HeapWalkerMessages.getString("filter.script.label");
	}

	@Override
	public String getEmptyScriptMessage() {
		return HeapWalkerMessages.getString("enter.filter.script.alert");
	}

	@Override
	protected ScriptBuilder createScriptBuilder() {
		return new FilterRequest(getHeapWalkerView()).createScriptBuilder();
	}

	@Override
	protected String getScriptDescription() {
		// The placeholders become currentObject and the literal true. No class name is filled in,
		// because the parameter is typed only when the object set has a single class.
		return HeapWalkerMessages.buildHtml("filter.dump.live.script", "The script that decides whether an object should be part of the new object set or not. The script is passed a <tt>{0,comment:a parameter name}</tt> parameter. If all objects in the current object set are of the same class, the parameter is typed, so you will get code completion for the parameter. If you return <tt>{1,comment:a parameter value}</tt>, the object will be retained, otherwise it will be discarded.").format("currentObject", "true");
	}

	@Override
	public Request createRequest(final int contextId) {
		// Reads the compilation result from ScriptDialogs instead of compiling here, and sends it
		// together with the script panel's current text.
		return FilterResult.createLiveFilter(contextId, FilterRequest.TYPE, ScriptDialogs.getCompilationResult(), "com.zendeno.agent", getScriptPanel().getScript().getText());
	}

}
