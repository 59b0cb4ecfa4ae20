/*
 * Describes allocation counts as a count-based value with its own label, unit and description
 * text, and calls initialize() in the constructor so the base class sets itself up from these
 * overrides.
 */
package com.zendeno.frontend.allocation;

import com.zendeno.frontend.views.common.calltree.CountSpec;

public class AllocationCountSpec extends CountSpec
{
    public AllocationCountSpec()
    {
        initialize();
    }

    @Override
    protected String getLabel()
    {
        return "Allocation Count";
    }

    @Override
    protected boolean isCountBased()
    {
        return true;
    }

    @Override
    protected String getUnit()
    {
        return "allocations";
    }

    @Override
    protected String getDescription()
    {
        return "allocated memory";
    }
}
