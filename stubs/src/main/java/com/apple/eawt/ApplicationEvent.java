package com.apple.eawt;

import java.util.EventObject;

/**
 * Stand-in for Apple's com.apple.eawt.ApplicationEvent: an application menu event that a
 * listener marks as handled. For Quit, "not handled" means the platform must not quit on its own.
 */
public class ApplicationEvent extends EventObject {
    private boolean handled;

    public ApplicationEvent(Object source) {
        super(source);
    }

    public boolean isHandled() {
        return handled;
    }

    public void setHandled(boolean handled) {
        this.handled = handled;
    }
}
