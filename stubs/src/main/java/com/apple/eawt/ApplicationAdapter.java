package com.apple.eawt;

/**
 * Stand-in for Apple's com.apple.eawt.ApplicationAdapter: an ApplicationListener that ignores
 * every event; callers override the ones they handle.
 */
public class ApplicationAdapter implements ApplicationListener {
    @Override
    public void handleAbout(ApplicationEvent event) {
    }

    @Override
    public void handleQuit(ApplicationEvent event) {
    }
}
