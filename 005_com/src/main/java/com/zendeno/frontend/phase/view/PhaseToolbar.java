/*
 * Toolbar for a PhasesView, holding the view's longer and shorter filter actions and a spacer at
 * low priority, plus a sort menu at high priority. The view is stored before execute2 runs.
 */
package com.zendeno.frontend.phase.view;

import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.zendeno.frontend.d.display.InitializableMenu;
import com.zendeno.frontend.d.display.SortMenu;

public class PhaseToolbar extends InitializableMenu
{

    private final PhasesView view;

    public PhaseToolbar(final PhasesView view)
    {
        this.view = view;
        execute2();
    }

    @Override
    protected void populate(final MenuBuilder builder)
    {
        builder.addAction(view.getLongerAction(), MenuBuilder.PRIORITY_LOW);
        builder.addAction(view.getShorterAction(), MenuBuilder.PRIORITY_LOW);
        builder.addSpacer(MenuBuilder.PRIORITY_LOW);
        // The sort menu is built from view.getModel(), which stays null until PhasesView has run
        // createTableModel.
        builder.addItem(new SortMenu(view.getModel()), MenuBuilder.PRIORITY_HIGH);
    }

}
