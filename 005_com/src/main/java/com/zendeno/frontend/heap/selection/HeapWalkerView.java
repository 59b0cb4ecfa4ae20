/*
 * Statistics panel built around a DescriptionContext; getWalker casts the stored view back to that
 * type.
 */
package com.zendeno.frontend.heap.selection;

import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.statistics.ui.StatisticsPanel;

public class HeapWalkerView extends StatisticsPanel<FrontendContext> {
    public HeapWalkerView(DescriptionContext walker)
    {
        super(walker);
    }

    public DescriptionContext getWalker()
    {
        return (DescriptionContext) getView();
    }
}
