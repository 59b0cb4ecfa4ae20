/*
 * Filter-script panel whose script is a query rooted at the request's root class. When the query's
 * parameters include a plain HeapObject, it adds a note on downcasting. Committing runs a script
 * inspection under a progress display and turns the result into a filter result, or into null when
 * no result comes back.
 */
package com.zendeno.frontend.heapfilter;

import com.welneria.framework.gui.AppFrame;
import com.zendeno.agent.scripts.HeapObjectFilterScript;
import com.zendeno.api.agent.heap.HeapObject;
import com.zendeno.api.agent.heap.Instance;
import com.zendeno.core.source.filter.results.FilterResult;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.script.ScriptManager;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.views.selection.dialogs.script.inspect.ScriptInspector;
import com.zendeno.model.FilterDefinition;
import com.zendeno.script.MethodParameter;
import com.zendeno.script.MethodTarget;

import java.util.List;

public class GridFilterEngine extends FilterEngine
{
    public GridFilterEngine(AppFrame owner, FilterDefinition scriptData, FrontendFrame frontend)
    {
        super(owner, scriptData, frontend);
    }

    @Override
    protected MethodTarget createScript(FilterRequest filterDef)
    {
        return filterDef.getFilterQuery();
    }

    @Override
    protected String buildScriptHeader(MethodTarget script)
    {
        List<MethodParameter> parameters = script.getParameters();
        // The test uses ==, so a parameter typed as a subinterface such as Instance doesn't
        // trigger the note.
        boolean hasHeapObject = parameters.stream().anyMatch(p -> p.getType().getJavaClass() == HeapObject.class);
        if (hasHeapObject)
        {
            return HeapWalkerMessages.buildHtml("dump.script.header",
                    "<br/><br/>\n" +
                    "The parameter of type <tt>{0}</tt> may be downcast to more specific types, such as <tt>{1}</tt>,\n" +
                    "to access type-specific data in the dump. Refer to the Javadoc link of the parameter\n" +
                    "for details on available sub-interfaces.\n"
            ).format(HeapObject.class.getSimpleName(), Instance.class.getSimpleName());
        }
        return null;
    }

    protected FilterResult createStatusPanel()
    {
        // The inspection runs with a progress display over the active window, using the profile
        // data, the request's root object and the session's profile configuration.
        ScriptInspector.Result result = ScriptManager.runWithProgress(() ->
                ScriptInspector.inspect(getProfileData(), getFilterDef().getRootObject(), getFrontend().getSessionController().getProfileConfig()),
                AppFrame.getActiveWindow());
        // The result's script is cast to HeapObjectFilterScript and paired with its arguments, the
        // panel index and the request's path.
        if (result != null)
            return FilterResult.create(getIndex(), getFilterDef().getPath(), (HeapObjectFilterScript)result.getScript(), result.getArguments());
        return null;
    }

    @Override
    protected boolean needsCache()
    {
        return false;
    }

    @Override
    protected Object commitSelection()
    {
        return createStatusPanel();
    }
}
