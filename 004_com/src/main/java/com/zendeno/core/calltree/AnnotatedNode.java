/*
 * Pairs a call-tree root, passed to CallTreeBase, with a MergedTreeBuilder result that getResult
 * hands back, possibly null.
 */
package com.zendeno.core.calltree;

import com.zendeno.core.heap2.CallTreeNode2;

public class AnnotatedNode extends CallTreeBase
{
    private MergedTreeBuilder.MergeResult result;

    public AnnotatedNode(CallTreeNode2 root, MergedTreeBuilder.MergeResult result) {
        super(root);
        this.result = result;
    }

    public MergedTreeBuilder.MergeResult getResult() {
        return result;
    }
}
