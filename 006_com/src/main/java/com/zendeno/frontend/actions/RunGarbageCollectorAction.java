/*
 * Toolbar action that asks the frame's session control to run garbage collection in the profiled
 * program.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class RunGarbageCollectorAction extends ToolbarAction {
    private static final Icon smallIcon = FrontendUtil.loadImage("recycle_16.png");
    private static final Icon largeIcon = FrontendUtil.loadImage("recycle_24.png");
    private FrontendFrame frontend;

    public RunGarbageCollectorAction(FrontendFrame frontend) {
        this.frontend = frontend;
        putValue("Name", "Run Garbage Collector");
        // The toolbar text here is one string, not the two-word array some other actions use.
        putValue("toolbarText", "Run GC");
        putValue("SmallIcon", smallIcon);
        putValue("largeIcon", largeIcon);
        putValue("ShortDescription", "Run garbage collector in profiled application");
        // Disabled at construction; actionPerformed dereferences getSessionControl() directly, so
        // enabling it presumes a controller is present.
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        this.frontend.getSessionControl().runGc();
    }
}
