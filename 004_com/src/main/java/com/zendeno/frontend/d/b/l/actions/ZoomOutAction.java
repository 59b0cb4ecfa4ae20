/*
 * Toolbar action that calls previousZoomLevel on the provider's current session. Its name,
 * tooltip, toolbar text and both icons come from the message bundle and the icon loaders.
 */
package com.zendeno.frontend.d.b.l.actions;

import com.welneria.framework.gui.Icons;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.windows.views.graph.DisplaySession;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class ZoomOutAction extends SessionAction
{
    /**
     * Both icons are loaded once, when the class is initialized, and shared by every instance; the
     * small one comes from the framework icon set and the large one from the frontend image
     * loader.
     */
    private static final Icon zoomOutSmallIcon = Icons.getIcon("zoom_out_16.png");
    private static final Icon zoomOutLargeIcon = FrontendUtil.loadImage("zoom_out_24.png");

    public ZoomOutAction(DisplaySession session)
    {
        this(new ContextHolder(session));
    }

    public ZoomOutAction(SessionProvider context)
    {
        super(context);
        putValue(NAME, FrontendMessages.getMessage("previous.zoom.level.action"));
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("previous.zoom.level.description"));
        setToolbarText(FrontendMessages.getMessage("previous.zoom.level.toolbar"));
        putValue(SMALL_ICON, zoomOutSmallIcon);
        // Stored under the plain key "largeIcon" rather than a Swing Action constant, so only code
        // that reads this exact key finds it.
        putValue("largeIcon", zoomOutLargeIcon);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        getSession().previousZoomLevel();
    }
}
