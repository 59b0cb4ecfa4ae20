/*
 * Size bar whose full length stands for the target's retained size and whose inner part stands for
 * its direct size. With no target, both width and total are 0. For example, retained 400, direct
 * 100 and an 80-pixel bar give a 20-pixel inner part.
 */
package com.zendeno.frontend.heapwalker.biggest;

import com.zendeno.core.heap.HeapEntry;
import com.zendeno.frontend.ui.components.legend.help.HelpContributor;
import com.zendeno.frontend.views.heapwalker.trees.references.SizeBarRenderer;

public class SizeFraction extends SizeBarRenderer implements HelpContributor {
    private HeapEntry target;

    public void setTarget(HeapEntry target) {
        this.target = target;
    }

    @Override
    public int getBarWidth() {
        if (target == null) return 0;
        return super.getBarWidth();
    }

    @Override
    protected long getTotalValue() {
        return target != null ? target.getRetainedSize() : 0;
    }

    @Override
    protected int getInnerWidth(int barWidth) {
        if (target == null) return 0;
        long size = target.getRetainedSize();
        // A retained size of 0 yields an empty inner part instead of a division by zero.
        if (size > 0) {
            return Math.round(barWidth * 1.0f * target.getDirectSize() / size);
        }
        return 0;
    }
}
