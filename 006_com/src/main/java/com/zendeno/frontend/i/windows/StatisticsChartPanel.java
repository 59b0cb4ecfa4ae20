/*
 * Chart panel for statistics pages; it attaches itself through ThreadViewUtil and takes zoom
 * support and the initial zoom from it.
 */
package com.zendeno.frontend.i.windows;

import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.d.b.charts.GraphRenderer;

import javax.swing.Box;

public class StatisticsChartPanel extends GraphRenderer
{
    public StatisticsChartPanel(StatisticsPage windowPage)
    {
        super(windowPage);
        ThreadViewUtil.attachView(this, windowPage);
    }

    protected Box createLegend()
    {
        // When getSession2 returns null the legend is an empty box instead of the inherited one.
        return (((FrontendFrame) getSession()).getSession2() == null ? Box.createHorizontalBox() : super.createLegend());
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
