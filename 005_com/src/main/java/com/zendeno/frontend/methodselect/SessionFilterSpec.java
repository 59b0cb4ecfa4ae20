/*
 * Adapts the frontend's session configuration to MethodSelectionSetSpec. Filter reads and writes
 * go straight to the session configuration, which is fetched on each call. A changed flag is kept
 * locally, and getName is unsupported.
 */
package com.zendeno.frontend.methodselect;

import com.zendeno.frontend.FrontendContext;

import java.util.List;

public class SessionFilterSpec implements MethodSelectionSetSpec
{
    private FrontendContext frontend;
    /**
     * Starts false and changes only through setChanged.
     */
    private boolean changed;

    public SessionFilterSpec(FrontendContext frontend)
    {
        this.frontend = frontend;
    }

    @Override
    public List<String> getFilters()
    {
        return frontend.getSessionConf().getFilters();
    }

    @Override
    public void setFilters(List<String> filters)
    {
        frontend.getSessionConf().setFilters(filters);
    }

    @Override
    public FrontendContext getFrontend()
    {
        return frontend;
    }

    @Override
    public void setChanged(boolean changed)
    {
        this.changed = changed;
    }

    public boolean isChanged()
    {
        return changed;
    }

    @Override
    public String getName()
    {
        // Always throws UnsupportedOperationException, so callers of this spec must not ask for a
        // name.
        throw new UnsupportedOperationException();
    }
}
