/*
 * Sort submenu whose radio items are rebuilt from a SortOptionsSource each time the menu is
 * selected, so the choices follow the source's current actions. Only enabled actions become items,
 * and all of them share one ButtonGroup, so at most one is checked.
 */
package com.zendeno.frontend.d.display;

import com.welneria.framework.gui.ShortcutMenu;
import com.welneria.framework.listener.ListUtil;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.view.display.actions.ZoomStepAction;

import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public class SortMenu
    extends ShortcutMenu
{
    public SortMenu( final SortOptionsSource sortOptions )
    {
        // The title is computed once from the source's sort title, so later title changes do not
        // reach the menu.
        super( FrontendMessages.getMessage( "sort.0.menu", new Object[]{ ListUtil.format( sortOptions.getSortTitle() ) } ) );

        setIcon( Dialogs.sortIcon );

        addMenuListener( new MenuListener()
        {
            public void menuSelected(MenuEvent e)
            {
                // Clearing first stops items from piling up across repeated openings. A null
                // option list leaves the menu empty.
                removeAll();
                ButtonGroup group = new ButtonGroup();
                List<ZoomStepAction> options = sortOptions.getSortOptions();
                if ( options != null )
                {
                    for (ZoomStepAction action : options)
                    {
                        if ( action.isEnabled() )
                        {
                            JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem( action );
                            add( menuItem );
                            group.add( menuItem );
                        }
                    }
                }
            }

            public void menuDeselected(MenuEvent e)
            {

            }

            public void menuCanceled(MenuEvent e)
            {

            }
        } );
    }
}
