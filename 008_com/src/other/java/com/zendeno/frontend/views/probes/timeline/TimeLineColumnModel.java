/*
 * Popup menu for time line rows that adds the view's show-selected and show-events actions, both
 * at normal priority.
 */
package com.zendeno.frontend.views.probes.timeline;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.statistics.ProbeEventRow;
import com.zendeno.frontend.timing.RowPopupMenu;

public class TimeLineColumnModel extends RowPopupMenu<ProbeEventRow>
{
    private ProbeTimeLineView view;

    public TimeLineColumnModel(ProbeTimeLineView timeLine)
    {
        super( timeLine );
        view = timeLine;

        // The view is assigned before initMenu so that initColumns, if reached from it, can read
        // the actions through the view.
        initMenu();
    }


    @Override
    protected void initColumns(MenuBuilder menu)
    {
        menu.addAction( view.getShowSelectedAction(), MenuBuilder.PRIORITY_NORMAL );
        menu.addAction( view.getShowEventsAction(), MenuBuilder.PRIORITY_NORMAL );
    }
}
