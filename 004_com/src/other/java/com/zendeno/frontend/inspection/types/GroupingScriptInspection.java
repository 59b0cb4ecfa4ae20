/*
 * Script inspection whose Java script returns a group name for each object. createScriptRequest
 * sets the editor's script signature with two parameter types and the EvalStringScript interface.
 * createRequest sends the editor's source in a GroupingScriptRequest.
 */
package com.zendeno.frontend.inspection.types;

import com.welneria.base.scripting.ScriptLanguage;
import com.zendeno.agent.scripts.EvalStringScript;
import com.zendeno.core.heap.inspection.requests.InspectionRequest;
import com.zendeno.core.heap.inspection.requests.impl.GroupingScriptRequest;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.base.agent.scripts.AgentScripts;
import com.zendeno.frontend.heapwalker.HeapWalkerView;
import com.zendeno.frontend.views.heapwalker.inspections.InspectionHost;
import com.zendeno.frontend.views.heapwalker.inspections.definitions.InspectionContext;
import com.zendeno.frontend.views.heapwalker.inspections.support.scripting.ReferenceScriptFactory;
import com.zendeno.script.config.ScriptRequest;
import com.zendeno.script.config.ScriptTarget;

import java.util.ArrayList;
import java.util.List;

public class GroupingScriptInspection extends ScriptInspection {
    public GroupingScriptInspection(InspectionContext i, InspectionHost p) {
        super(i, p);
    }

    @Override
    protected ScriptRequest createScriptRequest() {
        HeapWalkerView reader = getFrontend();
        // The target comes from ReferenceScriptFactory for the current heap walker view.
        ScriptTarget targetClass = new ReferenceScriptFactory(reader).getCurrentObjectTarget();
        List<ScriptTarget> parameterTypes = new ArrayList<ScriptTarget>();
        // The parameter types are listed as CURRENT_OBJECT followed by the factory's target.
        parameterTypes.add(ScriptTarget.CURRENT_OBJECT);
        parameterTypes.add(targetClass);
        // The request uses Java as its language and takes the script settings from the owner
        // window's session configuration; the cast needs that window to be a MainWindow.
        return new ScriptRequest(ScriptLanguage.JAVA, parameterTypes, ((MainWindow) reader.getOwnerWindow()).getSessionConf().getScriptConfig())
                .withScriptInterface(EvalStringScript.class);
    }

    @Override
    protected String getScriptDescription() {
        return "The script that returns the group name of the group that the object should be part of. The script is passed a "
                + "<tt>currentObject</tt> parameter. If all objects in the current object set are of the same class, the parameter is typed, so you "
                + "will get code completion for the parameter. If you return <tt>null</tt>, the object will be retained, otherwise it will be added "
                + "to the group with the name of the returned string value.";
    }

    @Override
    public String getScriptLabel() {
        return FrontendMessages.getMessage("grouping.script.label");
    }

    @Override
    public String getScriptMissingAlert() {
        return FrontendMessages.getMessage("enter.grouping.script.alert");
    }

    public InspectionRequest createRequest(int maxNodes) {
        // Sends the default agent scripts, a fixed package name and the editor's current source
        // text. Unlike the filter variant, it passes no script class and no context type.
        return new GroupingScriptRequest(maxNodes, AgentScripts.getDefault(), "com.zendeno.agent",
                getScriptEditor().getScript().getSource());
    }
}
