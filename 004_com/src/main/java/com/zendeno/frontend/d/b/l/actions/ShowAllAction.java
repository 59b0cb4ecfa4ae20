/*
 * Action labelled from the message bundle, with a spacer icon, that calls showAll on the
 * provider's current session.
 */
package com.zendeno.frontend.d.b.l.actions;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.windows.views.graph.DisplaySession;

import java.awt.event.ActionEvent;

public class ShowAllAction extends SessionAction
{
    public ShowAllAction(DisplaySession session)
    {
        // Wraps the fixed session in a ContextHolder, so the action uses the same provider path as
        // the other constructor.
        this(new ContextHolder(session));
    }

    public ShowAllAction(SessionProvider context)
    {
        super(context);
        putValue(NAME, FrontendMessages.getMessage("show.all.action"));
        putValue(SMALL_ICON, FrontendUtil.spacerIcon);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        getSession().showAll();
    }
}
