/*
 * Action that switches a probe card to the view named eventView and builds it as an EventsView,
 * with a fixed "Events" name and an icon loaded from the events image.
 */
package com.zendeno.frontend.probes.entries;

import com.zendeno.frontend.window.view.BaseView;
import com.zendeno.frontend.probes.ProbeCard;
import com.zendeno.frontend.probes.ProbeItem;
import com.zendeno.frontend.probes.events.EventsView;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.MainWindow;

import javax.swing.Icon;

public class EventViewAction extends ViewAction
{
    private static final String viewName = "eventView";
    /**
     * Public and static, so the icon is loaded once at class initialization and other classes can
     * reach it.
     */
    public static final Icon icon = GuiHelper.loadIcon( "event_data_16.png" );

    public EventViewAction(ProbeItem owner)
    {
        super( owner, viewName );

        putValue( NAME, "Events" );
        putValue( SMALL_ICON, icon );
    }


    @Override
    public BaseView<MainWindow> createView(ProbeCard card)
    {
        return new EventsView( card );
    }
}
