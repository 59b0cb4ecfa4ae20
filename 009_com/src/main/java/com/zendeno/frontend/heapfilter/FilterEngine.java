/*
 * Base for panels that show the script behind a heap filter. load records the request, shows its
 * description as status text and displays the script built by the subclass, with an optional
 * header. The stored request stays available to subclasses through getFilterDef.
 */
package com.zendeno.frontend.heapfilter;

import com.welneria.framework.gui.AppFrame;
import com.zendeno.core.source.filter.results.FilterResult;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.panels.ResultDetailPanel;
import com.zendeno.model.FilterDefinition;
import com.zendeno.script.MethodTarget;

import javax.swing.Icon;

public abstract class FilterEngine extends ResultDetailPanel<FilterResult>
{
    private static final Icon SCRIPT_ICON = Resources.loadIcon("heap_walker_filter_48.png");

    private FilterRequest filterDef;

    public FilterEngine(AppFrame owner, FilterDefinition scriptData, FrontendFrame frontend)
    {
        super(owner, scriptData, frontend);
    }

    protected abstract MethodTarget createScript(FilterRequest filterDef);

    public void load(int index, FilterRequest filter)
    {
        // Stored before createScript runs, so a subclass can already reach the request through
        // getFilterDef.
        this.filterDef = filter;
        setStatusText(filter.describe(FilterTarget.SCRIPT));
        MethodTarget script = createScript(filter);
        show(index, script, buildScriptHeader(script));
    }

    protected String buildScriptHeader(MethodTarget script)
    {
        // Returns null by default; GridFilterEngine overrides this to add a note.
        return null;
    }

    @Override
    protected String getLabelText()
    {
        return HeapWalkerMessages.getString("filter.script.header.label");
    }

    @Override
    protected String getDialogName()
    {
        return "FilterScriptEditDialog";
    }

    @Override
    protected Icon getIcon()
    {
        return SCRIPT_ICON;
    }

    protected FilterRequest getFilterDef()
    {
        return filterDef;
    }
}
