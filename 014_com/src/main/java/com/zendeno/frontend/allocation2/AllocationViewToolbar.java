/*
 * Context menu for an AllocationView2 that repeats the view's heap walker, GC reset, extra panel
 * and aggregation entries and adds the data source's record button. It keeps its own GC reset menu
 * item so the view's setLivenessMode can hide or show it.
 */
package com.zendeno.frontend.allocation2;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.recording.ObjectScope;
import com.zendeno.frontend.calltree2.StatsRowBuilder;
import com.zendeno.frontend.views.recordedobjects.ExtraPanelsProvider;

import javax.swing.JMenuItem;

public class AllocationViewToolbar extends StatsRowBuilder {
    /**
     * Null until buildMenu runs, so setGcModeVisible must not be called before the menu has been
     * built.
     */
    private JMenuItem gcModeMenuItem;

    public AllocationViewToolbar(AllocationView2 view) {
        super(view);
    }

    public void setGcModeVisible(boolean visible) {
        gcModeMenuItem.setVisible(visible);
    }

    @Override
    protected void buildMenu(MenuBuilder builder) {
        super.buildMenu(builder);
        // getContext must be the AllocationView2 given to the constructor; the cast depends on
        // that.
        AllocationView2 view = (AllocationView2) getContext();
        builder.addAction(view.getViewMenu(), MenuBuilder.PRIORITY_NORMAL + 50);
        gcModeMenuItem = builder.addAction(view.getModeMenu(), MenuBuilder.PRIORITY_NORMAL + 60);
        gcModeMenuItem.setVisible(view.getLivenessMode() != ObjectScope.LIVE);
        builder.addSeparator(MenuBuilder.PRIORITY_NORMAL + 60 + 1);
        if (view instanceof ExtraPanelsProvider) {
            ExtraPanelsProvider provider = (ExtraPanelsProvider) view;
            builder.addComponent(provider.getExtraView(), MenuBuilder.PRIORITY_NORMAL + 70);
            builder.addComponent(provider.getExtraControl(), MenuBuilder.PRIORITY_NORMAL + 70);
            builder.addSeparator(MenuBuilder.PRIORITY_NORMAL + 70);
        }
        // Unlike the view's own menu, the aggregation menu shares priority +70 with the extra
        // panels. The record button follows at +95 behind its own separator, so it always comes
        // last.
        builder.addItem(view.getAggregationModel().buildMenu(), MenuBuilder.PRIORITY_NORMAL + 70);
        builder.addSeparator(MenuBuilder.PRIORITY_NORMAL + 95);
        builder.addAction(view.getDataSource().getRecordButton(), MenuBuilder.PRIORITY_NORMAL + 95);
    }
}
