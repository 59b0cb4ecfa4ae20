/*
 * Supplies a grouping script to the shared script panel and sends its text as a grouping request.
 * Unlike the filter panel, it builds the script signature itself: a String return type, a script
 * context parameter and the current object parameter, expanded with EvalStringScript.
 */
package com.zendeno.frontend.inspection.panel;

import com.welneria.codegen.TypeRef;
import com.zendeno.agent.scripts.EvalStringScript;
import com.zendeno.core.request.params.Query;
import com.zendeno.core.data.request.params.inspection.GroupingScriptParameters;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.scripteditor.ViewScriptManager;
import com.zendeno.frontend.heap.selection.DescriptionContext;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heapwalker.views.InspectionsTab;
import com.zendeno.frontend.inspection.type.InspectionType;
import com.zendeno.frontend.ui.heapwalker.views.script.support.CurrentObjectScript;
import com.zendeno.classpath.MethodParameter;
import com.zendeno.classpath.ScriptMethod;

import java.util.ArrayList;
import java.util.List;

/**
 * Inspection panel for the grouping script operation.
 *
 */
public class GroupingScriptInspection extends AbstractScriptPanel {

    public GroupingScriptInspection(InspectionType kind, InspectionsTab view) {
        super(kind, view);
    }

    @Override
    protected ScriptMethod createScriptMethod() {
        // The project provides the current object parameter and, through its context, the session
        // configuration.
        DescriptionContext descriptionContext = getProject();
        MethodParameter currentObjectParameter = new CurrentObjectScript(descriptionContext).createCurrentObjectParameter();
        // The script context parameter is added first and the current object second, which fixes
        // their order in the generated method.
        List<MethodParameter> parameters = new ArrayList<MethodParameter>();
        parameters.add(MethodParameter.SCRIPT_CONTEXT_PARAM);
        parameters.add(currentObjectParameter);
        // The cast assumes the description context holds a FrontendContext; any other context type
        // throws ClassCastException here.
        FrontendContext frontendContext = (FrontendContext) descriptionContext.getContext();
        return new ScriptMethod(TypeRef.STRING_TYPE, parameters, frontendContext.getSessionConf())
                .withExpansionOf(EvalStringScript.class);
    }

    @Override
    protected String getScriptType() {
        // Help text explaining that a null return keeps the object and a string names the group it
        // joins.
        return "The script that returns the group name of the group that the object should be part of. " +
                "The script is passed a <tt>currentObject</tt> parameter. " +
                "If all objects in the current object set are of the same class, " +
                "the parameter is typed, so you will get code completion for the parameter. " +
                "If you return <tt>null</tt>, the object will be retained, otherwise it will be " +
                "added to the group with the name of the returned string value.";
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
    public Query createOperation(int id) {
        // Unlike the filter query, no script key is passed. The parameters are the classes
        // directory, a fixed package name and the current script text.
        return new GroupingScriptParameters(
                id,
                ViewScriptManager.getClassesDir(),
                "com.zendeno.agent",
                getScriptField().getScript().getText());
    }

}
