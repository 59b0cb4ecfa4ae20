/*
 * Graph component that attaches itself through ThreadViewUtil and, like StatisticsChartPanel,
 * takes zoom support and the initial zoom from it.
 */
package com.zendeno.frontend.i.windows;

import com.zendeno.frontend.d.b.charts.AbstractView;
import com.zendeno.frontend.d.b.charts.GraphComponent;

public class StatisticsTab extends GraphComponent
{
    public StatisticsTab(AbstractView view)
    {
        super(view);
        ThreadViewUtil.attachView(this, view);
    }

    protected boolean supportsZoom()
    {
        return ThreadViewUtil.hasServer(this);
    }

    public int getInitialZoom()
    {
        return ThreadViewUtil.getSessionCount(this);
    }
}
