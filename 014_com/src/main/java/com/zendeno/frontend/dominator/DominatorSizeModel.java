/*
 * Size root node whose values all come from a single target model; with no target, the percent,
 * size and scaled count are all zero.
 */
package com.zendeno.frontend.dominator;

import com.zendeno.core.calltree.BaseTreeModel;
import com.zendeno.frontend.treelegend.TreeNodeHighlighter;
import com.zendeno.frontend.pathtogc.PathRootNode;

public class DominatorSizeModel extends PathRootNode implements TreeNodeHighlighter {

    private BaseTreeModel target;

    public void setTarget(BaseTreeModel target) {
        this.target = target;
    }

    @Override
    protected int getPercent() {
        if (target == null)
            return 0;
        else
            return super.getPercent();
    }

    @Override
    protected long copy() {
        return target != null ? target.getSize() : 0L;
    }

    @Override
    protected int scaleCount(int i) {
        if (target == null)
            return 0;
        long total = target.getSize();
        // Scales i by the target's count per byte of size: i = 100 with count 4 and size 200 gives
        // 2. A size of 0 returns 0 instead of dividing.
        return total > 0 ? Math.round(1f * i * target.getCount() / total) : 0;
    }
}
