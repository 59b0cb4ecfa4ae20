/*
 * Toolbar action that calls zoomToParent on the provider's current session. Its name, tooltip,
 * toolbar text and both icons come from the message bundle and the icon loaders.
 */
package com.zendeno.frontend.d.b.l.actions;

import com.welneria.framework.gui.Icons;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.windows.views.graph.DisplaySession;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class ZoomToParentAction extends SessionAction
{
    /**
     * Both icons are loaded once, when the class is initialized, and shared by every instance; the
     * small one comes from the framework icon set and the large one from the frontend image
     * loader.
     */
    private static final Icon zoomInSmallIcon = Icons.getIcon("zoom_in_16.png");
    private static final Icon zoomInLargeIcon = FrontendUtil.loadImage("zoom_in_24.png");

    public ZoomToParentAction(DisplaySession session)
    {
        this(new ContextHolder(session));
    }

    public ZoomToParentAction(SessionProvider context)
    {
        super(context);
        putValue(NAME, FrontendMessages.getMessage("zoom.to.parent.node.action"));
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("zoom.to.parent.node.description"));
        setToolbarText(FrontendMessages.getMessage("zoom.to.parent.node.toolbar"));
        putValue(SMALL_ICON, zoomInSmallIcon);
        // Stored under the plain key "largeIcon" rather than a Swing Action constant, so only code
        // that reads this exact key finds it.
        putValue("largeIcon", zoomInLargeIcon);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        getSession().zoomToParent();
    }
}
