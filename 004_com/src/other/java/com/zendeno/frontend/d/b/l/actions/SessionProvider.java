/*
 * Supplies the DisplaySession that an action works on when it runs.
 */
package com.zendeno.frontend.d.b.l.actions;

import com.zendeno.frontend.windows.views.graph.DisplaySession;

public interface SessionProvider
{
    public DisplaySession getSession();
}
