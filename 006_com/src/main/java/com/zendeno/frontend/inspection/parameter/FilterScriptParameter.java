/*
 * Supplies a filter script whose compiled class decides which objects stay in the new object set.
 * prepare installs the FilterContext query template in the editor, and isValid in ScriptParameter
 * compiles the text. createRequest then sends the compiled class name, the compiler's temporary
 * directory and a fixed package in an evaluation request.
 */
package com.zendeno.frontend.inspection.parameter;

import com.zendeno.core.comm.c.request.BaseMessage;
import com.zendeno.core.comm.c.request.EvaluationRequest;
import com.zendeno.frontend.scripts.editor.ScriptCompiler;
import com.zendeno.frontend.heapwalker2.RefreshHandler;
import com.zendeno.frontend.inspection.InspectionType;
import com.zendeno.frontend.filters2.FilterContext;
import com.zendeno.script.ScriptMethod;

public class FilterScriptParameter extends ScriptParameter {
    public FilterScriptParameter(InspectionType info, RefreshHandler context) {
        super(info, context);
    }

    @Override
    public String getScriptName() {
        return "filter script";
    }

    @Override
    protected ScriptMethod createScript() {
        return new FilterContext(getSession()).createQuery();
    }

    @Override
    protected String getDescription() {
        return "The script that decides whether an object should be part of the new object set or not. " +
                "The script is passed a <tt>currentObject"
                + "</tt> parameter. If you return <tt>true</tt>, the object will be retained, otherwise it will be discarded.";
    }

    @Override
    public BaseMessage createRequest(int step) {
        // Reads the class name from the script holder, so it relies on compileScript having
        // succeeded in isValid earlier in calculate.
        return EvaluationRequest.ofFile(step, FilterContext.EMPTY_LIST,
                ScriptCompiler.getTempDir(), "com.zendeno.agent",
                getScriptEditor().getScriptHolder().getClassName());
    }
}
