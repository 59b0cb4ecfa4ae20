/*
 * Action that switches a probe card to the view registered as controlObjectView and builds that
 * view as a ControlObjectsView. Unlike the other view actions, its menu name and icon come from
 * the owning probe item instead of fixed text and a loaded image.
 */
package com.zendeno.frontend.probes.entries;

import com.zendeno.frontend.window.view.BaseView;
import com.zendeno.frontend.probes.ProbeCard;
import com.zendeno.frontend.probes.ProbeItem;
import com.zendeno.frontend.controlobjects.ControlObjectsView;
import com.zendeno.frontend.MainWindow;

public class ControlObjectViewAction extends ViewAction
{
    private static final String viewName = "controlObjectView";

    public ControlObjectViewAction(ProbeItem owner)
    {
        super( owner, viewName );

        putValue( NAME, owner.getCategoryLabel() );
        putValue( SMALL_ICON, owner.getSmallIcon() );
    }

    
    @Override
    public BaseView<MainWindow> createView(ProbeCard card)
    {
        return new ControlObjectsView( card );
    }
}
