/*
 * Hands load information to the UI on the event thread and waits for that update. It then returns
 * the load settings configured for the current session id.
 */
package com.zendeno.frontend;

import com.zendeno.core.base.events.LoadInfoHandler;
import com.zendeno.core.base.requests.LoadSettings;
import com.zendeno.core.base.snapshot.LoadInfo;

import java.awt.EventQueue;

class FrontendLoadInfoHandler implements LoadInfoHandler {

    private FrontendContext context;

    public FrontendLoadInfoHandler(FrontendContext context) {
        this.context = context;
    }

    @Override
    public LoadSettings handleLoadInfo(final LoadInfo loadInfo) {
        try {
            // invokeAndWait blocks until the update has finished; if it throws, the trace is
            // printed and settings are still returned.
            EventQueue.invokeAndWait(() -> context.updateLoadInfo(loadInfo));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return context.getSessionConf().loadInfoFor(context.getSessionId());
    }
}
