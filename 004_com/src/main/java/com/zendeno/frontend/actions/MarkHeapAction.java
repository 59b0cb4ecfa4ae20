/*
 * Toolbar action that asks the main window's current profiling session to mark the heap through
 * markHeapOld. It starts disabled, so other code must enable it before it can be used.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.ProfilingSession;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class MarkHeapAction
extends ToolbarAction {
    /**
     * Public, unlike the large icon, so other code can use the small icon too.
     */
    public static final Icon smallIcon = FrontendUtil.loadImage("mark_heap_16.png");
    private static final Icon largeIcon = FrontendUtil.loadImage("mark_heap_24.png");
    private MainWindow frame;

    public MarkHeapAction(MainWindow frame) {
        this.frame = frame;
        // "Name", "ShortDescription" and "SmallIcon" are the standard Swing Action keys;
        // "largeIcon" is a separate key, not Swing's own large-icon key.
        this.putValue("Name", FrontendMessages.getMessage("mark.heap.action"));
        this.putValue("ShortDescription", FrontendMessages.getMessage("mark.heap.description"));
        this.putValue("SmallIcon", smallIcon);
        this.putValue("largeIcon", largeIcon);
        this.setToolbarText(FrontendMessages.getMessage("mark.heap.toolbar"));
        this.setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The session is fetched on each click, so the action works on whichever session the frame
        // holds at that moment.
        ProfilingSession session = this.frame.getSession();
        session.markHeapOld();
    }
}
