/*
 * Base for toolbar actions that act on the DisplaySession a SessionProvider returns when the
 * action runs. ContextHolder wraps a fixed session for callers that already hold one.
 */
package com.zendeno.frontend.d.b.l.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.windows.views.graph.DisplaySession;

public abstract class SessionAction extends ToolbarAction
{
    private SessionProvider context;

    /**
     * Leaves the provider null and starts the action disabled; getSession needs a provider.
     */
    protected SessionAction()
    {
        setEnabled(false);
    }

    protected SessionAction(SessionProvider context)
    {
        this.context = context;
    }

    /**
     * Asks the provider on every call, so the provider may return a different session over time.
     */
    public DisplaySession getSession()
    {
        return context.getSession();
    }

    protected static class ContextHolder implements SessionProvider
    {
        private DisplaySession session;

        public ContextHolder(DisplaySession session)
        {
            this.session = session;
        }

        @Override
        public DisplaySession getSession()
        {
            return session;
        }
    }
}
