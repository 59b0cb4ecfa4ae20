/*
 * Events comparison tree row that exposes the base row's first and second values as its two
 * deltas, so it can be passed wherever a DeltaProvider is expected.
 */
package com.zendeno.frontend.comparison.views;

import com.zendeno.frontend.view.model.Delta;
import com.zendeno.frontend.comparison.tree.ComparisonTreeRowNode;
import com.zendeno.frontend.comparison.tree.ComparisonTreeView;
import com.zendeno.frontend.comparison.tree.DeltaProvider;

public class ComparisonTreeNode extends ComparisonTreeRowNode implements DeltaProvider
{

    public ComparisonTreeNode(ComparisonTreeView treeView, Delta time1, Delta time2, String name)
    {
        super(treeView, time1, time2, name);
    }

    @Override
    public Delta getFirstDelta()
    {
        return getFirstValue();
    }

    @Override
    public Delta getSecondDelta()
    {
        return getSecondValue();
    }

}
