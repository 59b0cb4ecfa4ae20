/*
 * Chart panel for a ProbeDataFeedView that shows no legend and drops its buttons when the frame
 * has no session config.
 */
package com.zendeno.frontend.datafeed;

import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.base.widgets.chart.GraphChartPanel;

import javax.swing.Box;

public class SessionTabContent extends GraphChartPanel<SessionFrame> {

    public SessionTabContent(ProbeDataFeedView dataFeedView) {
        super(dataFeedView);
        // The panel is set up before it is registered as an update target of the view's frame.
        setupPanel();
        ViewSupport.attachTo(this, dataFeedView);
    }

    @Override
    protected boolean hasSessionData() {
        return ViewSupport.hasSessionConf(this);
    }

    @Override
    protected Box createButtonBox() {
        return getOwnerFrame().getSessionConf() == null
            ? Box.createHorizontalBox()
            : super.createButtonBox();
    }

    @Override
    protected boolean hasLegend() {
        return false;
    }

    @Override
    public int getSessionLevel() {
        return ViewSupport.getSessionLevel(this);
    }
}
