/*
 * Keeps a component host in step with a subclass's isAvailable() answer, switching the host to a
 * registered not-available notice or back to its enabled state. bind must run before update,
 * because update and the default message both read the target that bind stores; the flag starts
 * true, so only a change in the answer triggers a setState call.
 */
package com.zendeno.frontend.display.base;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.windows.FrameSession;

public abstract class AvailabilityController<F extends FrameSession> {
    private static final String NOT_AVAILABLE_KEY = "notAvailable";
    
    private ButtonPanelBase<F> notice;
    private boolean available = true;
    private ComponentHost<F> target;
    
    protected AvailabilityController() {
    }
    
    /**
     * Needs to be implemented to inquire the current state.
     */
    protected abstract boolean isAvailable();
    
    public boolean isCurrentlyEnabled() {
        return available;
    }
    
    public ComponentHost<F> getTarget() {
        return target;
    }
    
    /**
     * Stores the host first so getUnavailableMessage can read its name while the notice panel is
     * built.
     */
    public void bind(ComponentHost<F> componentHost) {
        target = componentHost;
        notice = new ButtonPanelBase<F>(getUnavailableMessage(), componentHost);
        componentHost.register(notice, NOT_AVAILABLE_KEY);
    }
    
    protected String getUnavailableMessage() {
        return FrontendMessages.getMessage("0.not.available.for.profiled.jvm", new Object[] {target.getName()});
    }
    
    public void update() {
        if (isAvailable()) {
            if (!available) {
                available = true;
                markEnabled();
            }
        } else {
            if (available) {
                available = false;
                markUnavailable();
            }
        }
    }
    
    private void markUnavailable() {
        target.setState(NOT_AVAILABLE_KEY);
    }
    
    private void markEnabled() {
        target.setState("enabled");
    }
}
