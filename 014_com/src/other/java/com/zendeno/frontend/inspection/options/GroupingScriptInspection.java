/*
 * Script inspection whose script returns a group name for each object. It builds a method
 * descriptor that returns String, takes the current object and the heap walker's root filter as
 * arguments, and is backed by EvalStringScript. The script directory, agent package and compiled
 * class name are sent in a FileGroupingParameters request.
 */
package com.zendeno.frontend.inspection.options;

import com.welneria.code.types.TypeConstants;
import com.zendeno.agent.scripts.EvalStringScript;
import com.zendeno.core.messages.BaseRequest;
import com.zendeno.core.messages.parameters.FileGroupingParameters;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.script.dialog.ScriptCompiler;
import com.zendeno.frontend.heapwalker.HeapWalkerView;
import com.zendeno.frontend.views4.InspectionsView;
import com.zendeno.frontend.filter.value.FilterDescriber;
import com.zendeno.frontend.inspection.type.InspectionDefinition;
import com.zendeno.classpath.MethodDescriptor2;
import com.zendeno.classpath.ScriptArgType;

import java.util.ArrayList;
import java.util.List;

public class GroupingScriptInspection extends ScriptInspection {
    public GroupingScriptInspection(InspectionDefinition definition, InspectionsView context) {
        super(definition, context);
    }

    @Override
    protected MethodDescriptor2 createMethodDescriptor() {
        HeapWalkerView context = getProfilerContext();
        // The root filter is read fresh on each call. When it changes, the descriptor no longer
        // equals the editor's target, so ScriptInspection.beforeCalculate clears the script.
        ScriptArgType rootFilter = new FilterDescriber(context).getRootFilter();
        List<ScriptArgType> argTypes = new ArrayList<ScriptArgType>();
        // Argument order is fixed: currentObject first, then the root filter argument.
        argTypes.add(ScriptArgType.CURRENT_OBJECT);
        argTypes.add(rootFilter);
        // Settings come from the session configuration of the heap walker's frame, which is cast
        // to SessionFrame.
        return new MethodDescriptor2(TypeConstants.STRING, argTypes, ((SessionFrame) context.getFrame()).getSessionConf().getSettings()).withScriptClass(EvalStringScript.class);
    }

    @Override
    protected String getScriptDescription() {
        return "The script that returns the group name of the group that the object should be part of. The script is passed a <tt>currentObject</tt> parameter. If all objects in the current object set are of the same class, the parameter is typed, so you will get code completion for the parameter. If you return <tt>null</tt>, the object will be retained, otherwise it will be added to the group with the name of the returned string value.";
    }

    @Override
    public String getScriptKind() {
        return "grouping script";
    }

    @Override
    public BaseRequest createRequest(int id) {
        // Unlike FilterScriptInspection, no filter argument is passed.
        return new FileGroupingParameters(id, ScriptCompiler.getScriptDir(), "com.zendeno.agent",
                getScriptEditor().getSettingsHolder().getClassName());
    }
}
