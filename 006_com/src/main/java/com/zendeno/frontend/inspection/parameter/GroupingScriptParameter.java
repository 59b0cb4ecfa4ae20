/*
 * Supplies a grouping script that returns, for each object, the name of the group it should join.
 * The template built in createScript returns a string and takes the heap walker's current filter
 * parameter as its single argument. It is resolved against the session's class path. The request
 * points at the class compiled from the editor text.
 */
package com.zendeno.frontend.inspection.parameter;

import com.welneria.scripting.ClassWrapper;
import com.zendeno.core.comm.c.request.BaseMessage;
import com.zendeno.core.comm.c.request.grouping.CustomGroupingRequest;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.scripts.editor.ScriptCompiler;
import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heapwalker2.RefreshHandler;
import com.zendeno.frontend.inspection.InspectionType;
import com.zendeno.frontend.filters2.FilterContext;
import com.zendeno.script.MethodParameter;
import com.zendeno.script.ScriptMethod;

import java.util.ArrayList;
import java.util.List;

public class GroupingScriptParameter extends ScriptParameter {
    public GroupingScriptParameter(InspectionType info, RefreshHandler context) {
        super(info, context);
    }

    @Override
    protected ScriptMethod createScript() {
        HeapWalkerView session = getSession();
        FilterContext filterContext = new FilterContext(session);
        // The filter parameter comes from the current view, so the template depends on the object
        // set the heap walker shows. prepare clears the editor text whenever this template differs
        // from the one installed before.
        MethodParameter currentFilters = filterContext.getFilter();
        List<MethodParameter> criteria = new ArrayList<MethodParameter>();
        criteria.add(currentFilters);
        return new ScriptMethod(ClassWrapper.STRING,
                criteria, ((FrontendFrame)session.getSession()).getSession2().getClassPath());
    }

    @Override
    protected String getDescription() {
        return "The script that returns the group name of the group that the object should be part of. " +
                "The script is passed a <tt>currentObject"
                + "</tt> parameter. If all objects in the current object set are of the same class, the parameter is typed, " +
                "so you will get code completion for the parameter. If you return <tt>null</tt>, the object will be retained, otherwise it will be added " +
                "to the group with the name of the returned string value.";
    }

    @Override
    public String getScriptName() {
        return "grouping script";
    }

    @Override
    public BaseMessage createRequest(int step) {
        // This request carries no inspection kind. The step, the compiler's temporary directory, a
        // fixed package and the compiled class name identify the script to run.
        return new CustomGroupingRequest(step,
                ScriptCompiler.getTempDir(), "com.zendeno.agent", getScriptEditor().getScriptHolder().getClassName());
    }
}
