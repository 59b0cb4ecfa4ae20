/*
 * Lets the user write a script that names a group for each live object and sends it as a custom
 * live grouping request. Its script builder is assembled here instead of being taken whole from
 * FilterRequest. It combines the standard parameter with FilterRequest's object parameter, uses
 * the eval-string script type and targets EvalStringScript. createRequest, like the live filter,
 * passes the compilation result held by ScriptDialogs, a package name and the raw script text.
 */
package com.zendeno.frontend.k.c.e.e.inspection;

import com.zendeno.core.comm.heapwalker.request.Request;
import com.zendeno.core.comm.heapwalker.request.inspection.CustomLiveGroupingRequest;
import com.zendeno.frontend.inspection.InspectionType;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.sections.heapwalker.objectset.InspectionContext;
import com.zendeno.script.builder.ScriptBuilder;

import java.util.ArrayList;
import java.util.List;

import com.welneria.codeeditor.model.ScriptType;
import com.zendeno.agent.scripts.EvalStringScript;
import com.zendeno.script.MethodParameter;
import com.zendeno.frontend.MainFrame;
import com.zendeno.frontend.scripts.editor.dialogs.ScriptDialogs;
import com.zendeno.frontend.sections.heapwalker.HeapWalkerView;
import com.zendeno.frontend.sections.heapwalker.objectset.scripts.filter.FilterRequest;

public class LiveGroupingScriptInspection extends InstanceInspection {

	public LiveGroupingScriptInspection(InspectionType type, InspectionContext inspectionContext) {
		super(type, inspectionContext);
	}

	@Override
	protected ScriptBuilder createScriptBuilder() {
		HeapWalkerView heapWalkerView = getHeapWalkerView();
		// Borrowing the object parameter from FilterRequest gives the grouping script the same
		// object parameter as the live filter.
		MethodParameter param1 = new FilterRequest(heapWalkerView).createObjectParameter();
		List<MethodParameter> parameters = new ArrayList<>();
		// The list holds MethodParameter.STANDARD first and the object parameter second.
		parameters.add(MethodParameter.STANDARD);
		parameters.add(param1);
		// The frame must be a MainFrame, because its session configuration is passed to the
		// builder.
		return new ScriptBuilder(ScriptType.EVAL_STRING, parameters, ((MainFrame) heapWalkerView.getFrame()).getSessionConf()).forScriptClass(EvalStringScript.class);
	}

	@Override
	protected String getScriptDescription() {
		// The placeholders become currentObject and the literal null, the return value that
		// discards an object.
		return HeapWalkerMessages.buildHtml("group.live.script", "The script that returns the group name of the group that the object should be part of. The script is passed a <tt>{0,comment:a parameter name}</tt> parameter. If all objects in the current object set are of the same class, the parameter is typed, so you will get code completion for the parameter. If you return <tt>{1,comment:a return value}</tt>, the object will be discarded, otherwise it will be added to the group with the name of the returned string value.").format("currentObject", "null");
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
		return new CustomLiveGroupingRequest(contextId, ScriptDialogs.getCompilationResult(), "com.zendeno.agent", getScriptPanel().getScript().getText());
	}

}
