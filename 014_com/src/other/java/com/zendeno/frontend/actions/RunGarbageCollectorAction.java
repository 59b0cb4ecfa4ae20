/*
 * Toolbar action, disabled at construction, that forwards each click to the session controller's
 * runGarbageCollection. Its toolbar text is a single string ("Run GC") rather than a two-line
 * array. Both icons are public static fields shared by every instance.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class RunGarbageCollectorAction extends ToolbarAction
{
    public static final Icon smallIcon = IconLoader.loadIcon("recycle_16.png");
    public static final Icon largeIcon = IconLoader.loadIcon("recycle_24.png");

    private SessionFrame session;

    public RunGarbageCollectorAction(SessionFrame session)
    {
        this.session = session;

        putValue(NAME, "Run Garbage Collector");
        putValue("toolbarText", "Run GC");
        putValue(SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue(SHORT_DESCRIPTION, "Run garbage collector in profiled application");

        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        session.getController().runGarbageCollection();
    }
}
