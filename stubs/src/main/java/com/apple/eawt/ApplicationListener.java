package com.apple.eawt;

import java.util.EventListener;

/**
 * Stand-in for Apple's com.apple.eawt.ApplicationListener (macOS application menu events,
 * not served by any registry). Only the events the callers handle.
 */
public interface ApplicationListener extends EventListener {
    void handleAbout(ApplicationEvent event);

    void handleQuit(ApplicationEvent event);
}
