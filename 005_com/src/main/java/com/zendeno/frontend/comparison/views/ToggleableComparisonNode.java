/*
 * Comparison row node that carries a mergeSiblings flag, false until setMergeSiblings changes it.
 * The node only stores the flag and leaves its use to callers.
 */
package com.zendeno.frontend.comparison.views;

import com.zendeno.frontend.view.model.DiffNode;
import com.zendeno.frontend.comparison.views.cpu.tree.ComparisonRenderContext;
import com.zendeno.frontend.comparison.tree.ComparisonRowNode;

public class ToggleableComparisonNode extends ComparisonRowNode
{

    private boolean mergeSiblings = false;

    public ToggleableComparisonNode(DiffNode delta, ComparisonRenderContext context)
    {
        super(delta, context);
    }

    public boolean isMergeSiblings()
    {
        return mergeSiblings;
    }

    public void setMergeSiblings(boolean mergeSiblings)
    {
        this.mergeSiblings = mergeSiblings;
    }
}
