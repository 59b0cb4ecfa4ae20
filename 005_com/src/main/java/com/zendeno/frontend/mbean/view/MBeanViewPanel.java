/*
 * Context menu for a BaseMBeanView that adds the view's action, followed by a spacer, after the
 * standard entries.
 */
package com.zendeno.frontend.mbean.view;

import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.zendeno.frontend.d.b.grid.BaseTablePanel;
import com.zendeno.frontend.table.display.grid.TableMenuBuilder;

public class MBeanViewPanel
    extends TableMenuBuilder
{
    public MBeanViewPanel( BaseMBeanView owner )
    {
        super( owner );

        initialize();
    }


    protected BaseMBeanView getBaseView()
    {
        return (BaseMBeanView)super.buildMenu();
    }


    @Override
    protected void populate( MenuBuilder menu )
    {
        super.populate( menu );

        // A null action leaves only the standard entries.
        ToolbarAction action = getBaseView().getAction();
        if ( action != null )
        {
            menu.addAction( action, MenuBuilder.PRIORITY_LOW );
            menu.addSpacer( MenuBuilder.PRIORITY_MEDIUM );
        }
    }


    @Override
    protected BaseTablePanel buildMenu()
    {
        return getBaseView();
    }
}
