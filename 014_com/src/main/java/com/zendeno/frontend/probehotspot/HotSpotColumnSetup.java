/*
 * Builds the hot spot view's context menu. After the inherited items it adds one item titled by
 * the view's hot spot chart panel, but only when that panel exists. It then raises the menu order
 * priority by one.
 */
package com.zendeno.frontend.probehotspot;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.calltree2.StatsRowBuilder;
import com.zendeno.frontend.views.probes.charts.panels.ChartPanel;

public class HotSpotColumnSetup extends StatsRowBuilder {

    public HotSpotColumnSetup(ProbeHotSpotsView view) {
        super(view);
    }

    @Override
    protected void addMenuItems(MenuBuilder builder) {
        super.addMenuItems(builder);
        ChartPanel charts = ((ProbeHotSpotsView)getView()).getHotSpotCharts();
        if(charts != null) {
            builder.addItem(charts.getTitle(), MenuBuilder.PRIORITY_NORMAL);
            builder.setOrder(MenuBuilder.PRIORITY_NORMAL+1);
        }
    }

}
