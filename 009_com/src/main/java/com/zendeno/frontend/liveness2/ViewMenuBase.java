/*
 * A popup and toolbar menu for object list views. It adds the liveness mode action to the primary
 * group, then drill-down and show-info, between separators, to the secondary group.
 */
package com.zendeno.frontend.liveness2;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.result.table.TablePopupMenu;
import com.zendeno.frontend.framework.views.table.actions.DrillDownAction;
import com.zendeno.frontend.framework.views.table.actions.ShowInfoAction;

public class ViewMenuBase extends TablePopupMenu
{
    public ViewMenuBase(AbstractObjectListView model)
    {
        this(model, true);
    }

    protected ViewMenuBase(AbstractObjectListView model, boolean populate)
    {
        super(model);
        // With populate set to false the menu is not built here, so subclasses can call initMenu
        // themselves later.
        if (populate) initMenu();
    }

    @Override
    protected void buildMenu(MenuBuilder builder)
    {
        super.buildMenu(builder);

        // The list view is fetched through populate() and cast, then asked for its actions.
        AbstractObjectListView model = (AbstractObjectListView) populate();
        DrillDownAction drill = model.getDrillDownAction();
        ShowInfoAction info = model.getShowInfoAction();

        builder.addAction(model.getLivenessModeAction(), MenuBuilder.PRIMARY);
        builder.addSeparator(MenuBuilder.SECONDARY);

        builder.addItem(drill, MenuBuilder.SECONDARY);
        builder.addItem(info, MenuBuilder.SECONDARY);

        builder.addSeparator(MenuBuilder.SECONDARY);
    }
}
