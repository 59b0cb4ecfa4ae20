/*
 * Toolbar action, disabled at construction, that calls markHeapAsOld on the session controller.
 * Its tooltip says this lets later heap dumps identify new instances. The small icon is a public
 * static field, while the large icon is private, and the toolbar text is split over two lines.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class MarkHeapAction extends ToolbarAction
{
    public static final Icon markHeapIcon = IconLoader.loadIcon("mark_heap_16.png");

    private static final Icon largeIcon = IconLoader.loadIcon("mark_heap_24.png");

    private SessionFrame session;

    public MarkHeapAction(SessionFrame session)
    {
        this.session = session;

        putValue(NAME, "Mark Heap");
        putValue(SHORT_DESCRIPTION, "Mark the heap, so that future heap dumps can identify new instances");
        putValue(SMALL_ICON, markHeapIcon);
        putValue("largeIcon", largeIcon);
        putValue("toolbarText", new String[] { "Mark", "Heap" });

        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        session.getController().markHeapAsOld();
    }
}
