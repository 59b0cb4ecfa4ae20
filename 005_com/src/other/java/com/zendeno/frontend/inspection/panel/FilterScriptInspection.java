/*
 * Supplies a filter script to the shared script panel and turns the edited script text into a
 * filter query on the current object set. It uses CurrentObjectScript twice: its filter method
 * defines the editor's signature, and its FILTER_SCRIPT_KEY goes into the query.
 */
package com.zendeno.frontend.inspection.panel;

import com.zendeno.core.data.request.params.FilterScriptQuery;
import com.zendeno.core.request.params.Query;
import com.zendeno.frontend.scripteditor.ViewScriptManager;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heapwalker.views.InspectionsTab;
import com.zendeno.frontend.inspection.type.InspectionType;
import com.zendeno.frontend.ui.heapwalker.views.script.support.CurrentObjectScript;
import com.zendeno.classpath.ScriptMethod;

public class FilterScriptInspection extends AbstractScriptPanel {

    public FilterScriptInspection(InspectionType kind, InspectionsTab view) {
        super(kind, view);
    }

    @Override
    public String getScriptLabel() {
        return HeapWalkerMessages.getString("filter.script.label");
    }

    @Override
    public String getEmptyScriptMessage() {
        return HeapWalkerMessages.getString("enter.filter.script.alert");
    }

    @Override
    protected ScriptMethod createScriptMethod() {
        return new CurrentObjectScript(getProject()).createFilterMethod();
    }

    /**
     * Help text for the script: returning true keeps the object, and any other result drops it.
     */
    @Override
    protected String getScriptType() {
        return "The script that decides whether an object should be part of the new object set or not. " +
                "The script is passed a <tt>currentObject</tt> parameter. " +
                "If you return <tt>true</tt>, the object will be retained, otherwise it will be discarded.";
    }

    @Override
    public Query createOperation(int id) {
        // The script text is read at call time, so the query carries whatever the editor holds
        // when the run starts. The classes directory and a fixed package name are sent along with
        // it.
        return FilterScriptQuery.create(
                id,
                CurrentObjectScript.FILTER_SCRIPT_KEY,
                ViewScriptManager.getClassesDir(),
                "com.zendeno.agent",
                getScriptField().getScript().getText());
    }

}
