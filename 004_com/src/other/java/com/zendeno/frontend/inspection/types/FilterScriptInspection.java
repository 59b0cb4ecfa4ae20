/*
 * Script inspection whose script decides, object by object, whether that object stays in the new
 * object set. The editor's script request comes from ReferenceScriptFactory for the current heap
 * walker view. A run sends the editor's source as a filter request.
 */
package com.zendeno.frontend.inspection.types;

import com.zendeno.core.heap.inspection.requests.InspectionRequest;
import com.zendeno.core.heap.inspection.requests.ScriptRequests;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.base.agent.scripts.AgentScripts;
import com.zendeno.frontend.heapwalker.HeapWalkerView;
import com.zendeno.frontend.views.heapwalker.inspections.InspectionHost;
import com.zendeno.frontend.views.heapwalker.inspections.definitions.InspectionContext;
import com.zendeno.frontend.views.heapwalker.inspections.support.scripting.ReferenceScriptFactory;
import com.zendeno.script.config.ScriptRequest;

public class FilterScriptInspection extends ScriptInspection {
    public FilterScriptInspection(InspectionContext i, InspectionHost p) {
        super(i, p);
    }

    @Override
    public String getScriptLabel() {
        return FrontendMessages.getMessage("filter.script.label");
    }

    @Override
    public String getScriptMissingAlert() {
        return FrontendMessages.getMessage("enter.filter.script.alert");
    }

    @Override
    protected ScriptRequest createScriptRequest() {
        // A new factory is built for the current heap walker view on each call.
        HeapWalkerView reader = getFrontend();
        ReferenceScriptFactory referenceScriptFactory = new ReferenceScriptFactory(reader);
        return referenceScriptFactory.createFilterScriptRequest();
    }

    @Override
    protected String getScriptDescription() {
        return "The script that decides whether an object should be part of the new object set or not. The script is passed a "
                + "<tt>currentObject</tt> parameter. If you return <tt>true</tt>, the object will be retained, otherwise it will be discarded.";
    }

    public InspectionRequest createRequest(int maxNodes) {
        // Passes the factory's script class, the default agent scripts, a fixed package name and
        // the editor's current source text to ScriptRequests.createFilterRequest.
        return ScriptRequests.createFilterRequest(maxNodes, ReferenceScriptFactory.SCRIPT_CLASS,
                AgentScripts.getDefault(), "com.zendeno.agent",
                getScriptEditor().getScript().getSource());
    }
}
