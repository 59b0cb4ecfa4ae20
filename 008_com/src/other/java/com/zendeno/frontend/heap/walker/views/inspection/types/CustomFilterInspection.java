/*
 * Supplies the filter variant of the custom script inspection. The editor's script signature comes
 * from a FilterDescriber for the current heap walker view. The request sent for a set carries the
 * compiled name of the edited script.
 */
package com.zendeno.frontend.heap.walker.views.inspection.types;

import com.zendeno.frontend.inspection.InspectionType;
import com.zendeno.frontend.heap.walker.views.InspectionHost;
import com.zendeno.frontend.condition.FilterDescriber;
import com.zendeno.frontend.scripteditor.ScriptCompiler;
import com.zendeno.script.signature.InstructionKind;
import com.zendeno.core.comm.requests.heap.FilterQueryFactory;
import com.zendeno.core.comm.requests.heap.RetainedQuery;

public class CustomFilterInspection extends CustomInspection {

    public CustomFilterInspection(InspectionType target, InspectionHost context) {
        super(target, context);
    }

    @Override
    public String getScriptName() {
        return "filter script";
    }

    @Override
    protected InstructionKind createScript() {
        return new FilterDescriber(getSession()).buildFilterQuery();
    }

    @Override
    protected String getHelpText() {
        return "The script that decides whether an object should be part of the new object set or not. The script is " +
               "passed a <tt>currentObject</tt> parameter. If you return <tt>true</tt>, the object will be retained, " +
               "otherwise it will be discarded.";
    }

    @Override
    public RetainedQuery createRequest(int currentSetNr) {
        // Builds the request from the given set number, FilterDescriber.EMPTY, the script
        // compiler's temp directory and a fixed package name. The compiled name is read from the
        // editor at call time, after isValid has run confirmEdit on it.
        return FilterQueryFactory.create(currentSetNr, FilterDescriber.EMPTY, ScriptCompiler.getTempDir(), "com.zendeno.agent",
                                         getScriptEditor().getEditor().getCompiledName());
    }
}
