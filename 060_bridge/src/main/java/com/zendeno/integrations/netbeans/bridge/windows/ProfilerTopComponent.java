/*
 * Shared base for the profiler's IDE windows: a fixed 800 by 500 preferred size, never persisted
 * by the window system, and closing decided by the front-end application for the subclass's frame.
 */
package com.zendeno.integrations.netbeans.bridge.windows;

import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.window.BaseFrame;
import com.zendeno.integrations.netbeans.ZendeNoModule;

import java.awt.Dimension;

import org.openide.windows.TopComponent;

public abstract class ProfilerTopComponent extends TopComponent
{
    private static final Dimension PREFERRED_SIZE = new Dimension(800, 500);

    private boolean opened = false;

    public Dimension getPreferredSize()
    {
        return PREFERRED_SIZE;
    }

    public int getPersistenceType()
    {
        return PERSISTENCE_NEVER;
    }

    protected abstract BaseFrame getModel();

    public boolean canClose()
    {
        // A window not yet marked opened refuses to close; otherwise the application decides, and
        // is told whether the module itself is closing.
        if (!opened) return false;

        boolean fromClose = ZendeNoModule.isClosed();
        return FrontendApplication.getInstance().removeComponent(getModel(), fromClose);
    }

    protected void markOpened()
    {
        opened = true;
    }
}
