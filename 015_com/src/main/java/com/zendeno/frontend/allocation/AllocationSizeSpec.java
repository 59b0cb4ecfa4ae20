/*
 * Value spec for allocation tree nodes in size scope that uses AllocationCountSpec as its count
 * spec. It reports no count values of its own, and getValueType returns a new AllocationCountSpec
 * on each call, so the value type describes allocation counts.
 */
package com.zendeno.frontend.allocation;

import com.zendeno.settings.option.SizeUnit;
import com.zendeno.core.comm.CommandType;
import com.zendeno.frontend.ui.tree.ValueDescriptor;
import com.zendeno.frontend.ui.tree.value.TreeScope;
import com.zendeno.frontend.views.common.calltree.CountSpec;
import com.zendeno.frontend.views.common.calltree.NodeValueSpec;
import com.zendeno.frontend.calltree.tracking.ThreadTreeNode;

public class AllocationSizeSpec extends NodeValueSpec
{
    public AllocationSizeSpec(ThreadTreeNode node, CommandType type, SizeUnit unit)
    {
        super(node, type, TreeScope.SIZE, unit);
    }

    @Override
    public CountSpec createCountSpec()
    {
        return new AllocationCountSpec();
    }

    @Override
    protected boolean hasCountValues()
    {
        return false;
    }

    @Override
    public ValueDescriptor getValueType()
    {
        return createCountSpec();
    }
}
