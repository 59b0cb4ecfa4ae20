/*
 * Filter-script panel whose script is the boolean filter script built by the request. Committing
 * returns a filter result that points at the script cache directory and the panel cache's source
 * directory, along with the index and the request's path.
 */
package com.zendeno.frontend.heapfilter;

import com.welneria.framework.gui.AppFrame;
import com.zendeno.core.source.filter.results.FilterResult;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.script.ScriptManager;
import com.zendeno.model.FilterDefinition;
import com.zendeno.script.MethodTarget;

public class TreeFilterEngine extends FilterEngine
{
    public TreeFilterEngine(AppFrame owner, FilterDefinition scriptData, FrontendFrame frontend)
    {
        super(owner, scriptData, frontend);
    }

    @Override
    protected MethodTarget createScript(FilterRequest filterDef)
    {
        // Each load builds a new MethodTarget.
        return filterDef.buildFilterScript();
    }

    protected FilterResult createStatusPanel()
    {
        // Builds the result from the script cache directory, the "com.zendeno.agent" package
        // name and the cache's source directory.
        return FilterResult.create(getIndex(), getFilterDef().getPath(), ScriptManager.getCacheDirectory(), "com.zendeno.agent", getCache().getSourceDirectory());
    }

    @Override
    protected Object commitSelection()
    {
        return createStatusPanel();
    }
}
