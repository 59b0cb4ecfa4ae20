/*
 * Callbacks an attach-type panel uses to get session configuration and to report state changes to
 * its container.
 */
package com.zendeno.frontend.attach;

import com.zendeno.config.SessionConfigProvider;

public interface AttachPanelHost {
    SessionConfigProvider getSessionConfigProvider();

    void updateOpenEnabled(boolean valid);
    
    void notifyChanged();
}
