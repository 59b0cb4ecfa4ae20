/*
 * Action that switches a probe card to the view named timeLineView and builds it as a
 * ProbeTimeLineView, with a fixed "Time Line" name and the time line image as its icon.
 */
package com.zendeno.frontend.probes.entries;

import com.zendeno.frontend.window.view.BaseView;
import com.zendeno.frontend.probes.ProbeCard;
import com.zendeno.frontend.probes.ProbeItem;
import com.zendeno.frontend.views.probes.timeline.ProbeTimeLineView;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.MainWindow;

import javax.swing.Icon;

public class TimeLineViewAction extends ViewAction
{
    private static final String viewName = "timeLineView";
    /**
     * Loaded once at class initialization and shared by every instance.
     */
    private static final Icon icon = GuiHelper.loadIcon( "time_line_16.png" );

    public TimeLineViewAction(ProbeItem owner)
    {
        super( owner, viewName );

        putValue( NAME, "Time Line" );
        putValue( SMALL_ICON, icon );
    }


    @Override
    public BaseView<MainWindow> createView(ProbeCard card)
    {
        return new ProbeTimeLineView( card );
    }
}
