/*
 * Selection menu handler for a chrono walker: it keeps the walker so that, when the menu is built,
 * the walker's heap-graph entry is appended to the default group after the inherited items.
 */
package com.zendeno.frontend.heap.bookmarks;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.chart.selection.SelectionActionHandler;
import com.zendeno.frontend.views4.ChronoView;

public class BookmarkConfigPanel
    extends SelectionActionHandler
{
    private ChronoView.ChronoWalker ownerConfig;

    public BookmarkConfigPanel(ChronoView.ChronoWalker ownerConfig)
    {
        super(ownerConfig, false);
        this.ownerConfig = ownerConfig;
        initActions();
    }


    @Override
    protected void addMenuItems(MenuBuilder menuBuilder)
    {
        super.addMenuItems(menuBuilder);
        menuBuilder.addItem(ownerConfig.getHeapGraph(), MenuBuilder.DEFAULT_GROUP);
    }
}
