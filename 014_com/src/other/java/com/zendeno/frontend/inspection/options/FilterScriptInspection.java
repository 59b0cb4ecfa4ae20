/*
 * Script inspection whose script decides, for each object, whether it stays in a new object set.
 * Its method descriptor comes from FilterDescriber.createCondition. The request is built with
 * FilterDescriber.NO_FILTERS and the compiled class name taken from the editor's settings.
 */
package com.zendeno.frontend.inspection.options;

import com.zendeno.core.messages.BaseRequest;
import com.zendeno.core.messages.EvaluationRequest;
import com.zendeno.frontend.script.dialog.ScriptCompiler;
import com.zendeno.frontend.views4.InspectionsView;
import com.zendeno.frontend.filter.value.FilterDescriber;
import com.zendeno.frontend.inspection.type.InspectionDefinition;
import com.zendeno.classpath.MethodDescriptor2;

public class FilterScriptInspection extends ScriptInspection {
    public FilterScriptInspection(InspectionDefinition definition, InspectionsView context) {
        super(definition, context);
    }

    @Override
    public String getScriptKind() {
        // Used in the configuration label, the option name and the empty-script warning.
        return "filter script";
    }

    @Override
    protected MethodDescriptor2 createMethodDescriptor() {
        // A new describer is built on each call. ScriptInspection.beforeCalculate compares the
        // result with the editor's current target and clears the script when they differ.
        return new FilterDescriber(getProfilerContext()).createCondition();
    }

    @Override
    protected String getScriptDescription() {
        return "The script that decides whether an object should be part of the new object set or not. The script is passed a <tt>currentObject</tt> parameter. If you return <tt>true</tt>, the object will be retained, otherwise it will be discarded.";
    }

    @Override
    public BaseRequest createRequest(int id) {
        // The request carries the script directory, the "com.zendeno.agent" package and the
        // compiled script class name rather than the script text.
        return EvaluationRequest.create(id, FilterDescriber.NO_FILTERS, ScriptCompiler.getScriptDir(),
                                        "com.zendeno.agent", getScriptEditor().getSettingsHolder().getClassName());
    }

}
