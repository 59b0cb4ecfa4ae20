/*
 * Action that asks the current session's view to open its quick start window. It is created
 * disabled, so it does nothing until setEnabled(true) is called on it.
 */
package com.zendeno.frontend.d.b.l.actions;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.windows.views.graph.DisplaySession;

import java.awt.event.ActionEvent;

public class ShowInTreeAction extends SessionAction
{
    public ShowInTreeAction(DisplaySession session)
    {
        this(new ContextHolder(session));
    }

    public ShowInTreeAction(SessionProvider context)
    {
        super(context);
        putValue(NAME, FrontendMessages.getMessage("show.in.tree.action"));
        putValue(SMALL_ICON, FrontendUtil.spacerIcon);
        // Unlike the other session actions built with a provider, this one starts disabled.
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        getSession().getView().showQuickStartWindow();
    }
}
