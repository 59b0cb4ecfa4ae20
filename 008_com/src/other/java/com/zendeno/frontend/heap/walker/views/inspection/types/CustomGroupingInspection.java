/*
 * Supplies the grouping variant of the custom script inspection, whose script maps each object to
 * a group name. The editor's signature takes one parameter, the value type from a FilterDescriber
 * for the current view, returns a string and uses the imports from the main window's filter
 * settings. The request sent carries only the set number, the temp directory, a fixed package name
 * and the compiled script name.
 */
package com.zendeno.frontend.heap.walker.views.inspection.types;

import com.zendeno.frontend.inspection.InspectionType;
import com.zendeno.frontend.heap.walker.views.InspectionHost;
import com.zendeno.frontend.heap.walker.HeapWalkerView;
import com.zendeno.frontend.condition.FilterDescriber;
import com.zendeno.frontend.scripteditor.ScriptCompiler;
import com.zendeno.script.signature.Instruction;
import com.zendeno.script.signature.InstructionKind;
import com.zendeno.core.comm.requests.heap.RetainedQuery;
import com.zendeno.core.comm.requests.heap.inspections.CustomGroupingQuery;
import com.app.ide.script.TypeWrapper;

import java.util.ArrayList;

public class CustomGroupingInspection extends CustomInspection {

    public CustomGroupingInspection(InspectionType target, InspectionHost context) {
        super(target, context);
    }

    @Override
    protected InstructionKind createScript() {
        HeapWalkerView view = getSession();
        Instruction config = new FilterDescriber(view).getValueType();
        // The parameter list holds exactly one entry, so the script sees a single argument.
        // onApply in CustomInspection compares this signature with the editor's current one and
        // clears the text when they differ.
        ArrayList<Instruction> parameters = new ArrayList<Instruction>();
        parameters.add(config);
        return new InstructionKind(TypeWrapper.STRING_TYPE, parameters, view.getMainWindow().getFilterSettings().getImports());
    }

    @Override
    protected String getHelpText() {
        return "The script that returns the group name of the group that the object should be part of. The script is passed " +
               "a <tt>currentObject</tt> parameter. If all objects in the current object set are of the same class, the parameter " +
               "is typed, so you will get code completion for the parameter. If you return <tt>null</tt>, the object will be retained, otherwise it will be " +
               "added to the group with the name of the returned string value.";
    }

    @Override
    public String getScriptName() {
        return "grouping script";
    }

    @Override
    public RetainedQuery createRequest(int currentSetNr) {
        return new CustomGroupingQuery(currentSetNr, ScriptCompiler.getTempDir(), "com.zendeno.agent",
                                       getScriptEditor().getEditor().getCompiledName());
    }
}
