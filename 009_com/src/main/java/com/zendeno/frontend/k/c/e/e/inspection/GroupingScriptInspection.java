/*
 * Lets the user write a script that assigns each heap snapshot object to a named group, and turns
 * it into a custom dump grouping request. It mirrors the filter variant: the script builder and
 * the compiler both use the object set's common class and the script option flag from
 * ScriptInspection. createRequest compiles the current panel text, then builds the request from
 * the compiled script and its source.
 */
package com.zendeno.frontend.k.c.e.e.inspection;

import com.welneria.framework.gui.AppFrame;
import com.zendeno.agent.scripts.HeapObjectGroupScript;
import com.zendeno.api.agent.heap.HeapObject;
import com.zendeno.core.comm.heapwalker.request.Request;
import com.zendeno.core.comm.heapwalker.request.inspection.CustomDumpGroupingRequest;
import com.zendeno.frontend.scripts.editor.dialogs.ScriptDialogs;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.sections.heapwalker.objectset.InspectionContext;
import com.zendeno.frontend.inspection.InspectionType;
import com.zendeno.script.builder.ScriptBuilder;

public class GroupingScriptInspection extends ScriptInspection {

	public GroupingScriptInspection(InspectionType type, InspectionContext inspectionContext) {
		super(type, inspectionContext);
	}

	@Override
	protected ScriptBuilder createScriptBuilder() {
		return ScriptTemplates.createGroupBuilder(getCommonClass(), isScriptOptionEnabled());
	}

	@Override
	protected String getScriptDescription() {
		// The placeholders become currentObject, the HeapObject class name and the literal null,
		// which the text names as the value that discards an object.
		return HeapWalkerMessages.buildHtml("group.dump.script", "The script that returns the group name of the group that the object should be part of. The script is passed an <tt>{0,comment:a parameter name}</tt> parameter of type <tt>{1,comment:a class name}</tt>. If you return <tt>{2,comment:a return value}</tt>, the object will be discarded, otherwise it will be added to the group with the name of the returned string value.").format("currentObject", HeapObject.class.getName(), "null");
	}

	@Override
	public String getScriptLabel() {
		return HeapWalkerMessages.getString("grouping.script.label");
	}

	@Override
	public String getEmptyScriptMessage() {
		return HeapWalkerMessages.getString("enter.grouping.script.alert");
	}

	@Override
	public Request createRequest(final int contextId) {
		ScriptTemplates.CompiledScript compiledScript = ScriptDialogs.compile(() -> ScriptTemplates.compileGroupScript(getScriptPanel().getScriptText(), getCommonClass(), isScriptOptionEnabled()), AppFrame.getActiveWindow());
		// If compilation yields null, no grouping request is built and null is returned. Otherwise
		// the script is cast to HeapObjectGroupScript.
		if (compiledScript == null) {
			return null;
		}
		return new CustomDumpGroupingRequest(contextId, (HeapObjectGroupScript) compiledScript.getScript(), compiledScript.getSource());
	}

}
