/*
 * Lets the user write a filter script over heap snapshot objects and turns it into a dump filter
 * request. The label, the empty-script alert and the HTML description come from message keys. The
 * script builder and the compiler both take the object set's common class and the script option
 * flag inherited from ScriptInspection, so editing and compiling use the same parameter typing.
 * createRequest compiles the panel's current text and wraps the compiled script and its source in
 * a FilterResult dump filter.
 */
package com.zendeno.frontend.k.c.e.e.inspection;

import com.welneria.framework.gui.AppFrame;
import com.zendeno.agent.scripts.HeapObjectFilterScript;
import com.zendeno.api.agent.heap.HeapObject;
import com.zendeno.core.comm.heapwalker.request.FilterResult;
import com.zendeno.core.comm.heapwalker.request.Request;
import com.zendeno.frontend.scripts.editor.dialogs.ScriptDialogs;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.sections.heapwalker.objectset.InspectionContext;
import com.zendeno.frontend.inspection.InspectionType;
import com.zendeno.frontend.sections.heapwalker.objectset.scripts.filter.FilterRequest;
import com.zendeno.script.builder.ScriptBuilder;

public class FilterScriptInspection extends ScriptInspection {

	public FilterScriptInspection(InspectionType type, InspectionContext inspectionContext) {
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
		return ScriptTemplates.createFilterBuilder(getCommonClass(), isScriptOptionEnabled());
	}

	@Override
	protected String getScriptDescription() {
		// The three placeholders are filled with the parameter name currentObject, the fully
		// qualified HeapObject class name and the literal true.
		return HeapWalkerMessages.buildHtml("filter.dump.group.script", "The script that decides whether an object should be part of the new object set or not. The script is passed an <tt>{0,comment:a parameter name}</tt> parameter of type <tt>{1,comment:a class name}</tt>. If you return <tt>{2,comment:a boolean value}</tt>, the object will be retained, otherwise it will be discarded.").format("currentObject", HeapObject.class.getName(), "true");
	}

	@Override
	public Request createRequest(final int contextId) {
		// Compilation runs through ScriptDialogs with the active window as parent, and the
		// supplier reads the script text only when ScriptDialogs invokes it.
		ScriptTemplates.CompiledScript compiledScript = ScriptDialogs.compile(() -> ScriptTemplates.compileFilterScript(getScriptPanel().getScriptText(), getCommonClass(), isScriptOptionEnabled()), AppFrame.getActiveWindow());
		// A null result means no compiled script is available, so callers get null instead of a
		// request and must handle that case.
		if (compiledScript == null) {
			return null;
		}
		return FilterResult.createDumpFilter(contextId, FilterRequest.TYPE, (HeapObjectFilterScript) compiledScript.getScript(), compiledScript.getSource());
	}

}
