/*
 * Adapts a ManagedWindow to the AppFrame base class by forwarding size defaults, name, frame key,
 * decoration and layout mode to the owner. getCascade uses the owner's cascade when it has one,
 * except in test mode, where the base class cascade is used.
 */
package com.zendeno.frontend.window;

import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.gui.LayoutMode;
import com.welneria.framework.gui.BaseFrame.WindowCascade;
import com.zendeno.frontend.FrontendApplication;

public class WindowFrame extends AppFrame {
    final ManagedWindow owner;

    public WindowFrame(ManagedWindow owner) {
        this.owner = owner;
    }

    public String getWindowName() {
        return owner.getViewName();
    }

    protected int getDefaultWidth() {
        return owner.getDefaultWidth();
    }

    protected int getDefaultHeight() {
        return owner.getDefaultHeight();
    }

    protected boolean isCustomDecorated() {
        return owner.isCustomDecorated();
    }

    protected String getFrameKey() {
        return owner.getWindowTitle();
    }

    protected LayoutMode getLayoutMode() {
        return owner.getLayoutMode();
    }

    public Class getOwnerClass() {
        return owner.getClass();
    }

    public Object getOwnerObject() {
        return owner;
    }

    public WindowCascade getCascade() {
        WindowCascade state = owner.getShortcuts();
        // Owners returning null, as ManagedWindow does by default, fall back to the base cascade.
        if (state != null && !FrontendApplication.isTestMode())
            return state;
        return super.getCascade();
    }
}
