/*
 * Popup menu for probe timeline rows that adds two of the view's actions, both at medium priority.
 */
package com.zendeno.frontend.probe.timeline;

import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.zendeno.core.profile.ProbeRecord;
import com.zendeno.frontend.d.b.b.list.PopupMenuHandler;

public class ProbeTimeLineToolbar extends PopupMenuHandler<ProbeRecord>
{
    private ProbeTimeLineView view;

    public ProbeTimeLineToolbar(ProbeTimeLineView view)
    {
        super(view);
        this.view = view;
        installMenu();
    }

    @Override
    protected void buildMenu(MenuBuilder menuBuilder)
    {
        // These getters return actions made in ProbeTimeLineView.createActions and are null before
        // that runs.
        menuBuilder.addAction(view.refreshView(), MenuBuilder.PRIORITY_MEDIUM);
        menuBuilder.addAction(view.removeExcluded(), MenuBuilder.PRIORITY_MEDIUM);
    }
}
