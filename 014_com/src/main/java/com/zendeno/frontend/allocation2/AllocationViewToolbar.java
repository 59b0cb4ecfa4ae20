package com.zendeno.frontend.allocation2;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.recording.ObjectScope;
import com.zendeno.frontend.calltree2.StatsRowBuilder;
import com.zendeno.frontend.views.recordedobjects.ExtraPanelsProvider;

import javax.swing.JMenuItem;

/**
 * Context menu for AllocationView2. It mirrors the view's menu and adds the record button.
 */
public class AllocationViewToolbar extends StatsRowBuilder {
    private JMenuItem gcModeMenuItem;

    public AllocationViewToolbar(AllocationView2 view) {
        super(view);
    }

    /**
     * Valid only after buildMenu has run. Before that, gcModeMenuItem is null.
     */
    public void setGcModeVisible(boolean visible) {
        gcModeMenuItem.setVisible(visible);
    }

    @Override
    protected void buildMenu(MenuBuilder builder) {
        super.buildMenu(builder);
        AllocationView2 view = (AllocationView2) getContext();
        builder.addEntry(view.getViewMenu(), MenuBuilder.VIEW_GROUP);
        gcModeMenuItem = builder.addMenuItem(view.getModeMenu(), MenuBuilder.MODE_GROUP);
        gcModeMenuItem.setVisible(view.getLivenessMode() != ObjectScope.LIVE);
        builder.startGroup(MenuBuilder.MODE_GROUP + 1);
        if (view instanceof ExtraPanelsProvider) {
            ExtraPanelsProvider provider = (ExtraPanelsProvider) view;
            builder.addEntry(provider.getExtraView(), MenuBuilder.ANALYSIS_GROUP);
            builder.addEntry(provider.getExtraControl(), MenuBuilder.ANALYSIS_GROUP);
            builder.startGroup(MenuBuilder.ANALYSIS_GROUP);
        }
        // Unlike the view's own menu, aggregation goes in ANALYSIS_GROUP, followed by a filter
        // group that holds the record button.
        builder.addEntry(view.getAggregationModel().buildMenu(), MenuBuilder.ANALYSIS_GROUP);
        builder.startGroup(MenuBuilder.FILTER_GROUP);
        builder.addEntry(view.getDataSource().getRecordButton(), MenuBuilder.FILTER_GROUP);
    }
}
