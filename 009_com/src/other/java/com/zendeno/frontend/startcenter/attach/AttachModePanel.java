/*
 * Forms the base panel for one attach mode, with the host passed in supplying the session
 * provider. Subclasses must answer the session, filter, reset, enabled and JVM queries. Connection
 * options, session type, extra panels, activity and refresh default to null or to no-ops.
 */
package com.zendeno.frontend.startcenter.attach;

import com.zendeno.attach.JvmInstance;
import com.zendeno.attach.connection.ConnectionOptions;
import com.zendeno.frontend.startcenter.PageType;
import com.zendeno.model.ProfileData;
import com.zendeno.model.SessionConfig;
import com.zendeno.profiling.options.SessionType;

import javax.swing.JPanel;

public abstract class AttachModePanel extends JPanel {
    private AttachHost host;

    public AttachModePanel(AttachHost host) {
        this.host = host;
    }

    public abstract SessionConfig getSessionConf();

    public abstract PageType getAttachFilter();

    public abstract void reset();

    public abstract boolean isOkEnabled();

    public abstract boolean isAttachEnabled();

    public abstract JvmInstance getAttachedJvm();

    public ConnectionOptions getConnectionOptions() {
        return null;
    }

    public void addTo(JPanel panel) {
    }

    public void setActive(boolean active) {}

    /**
     * By default, any visibility change, whether shown or hidden, triggers a refresh.
     */
    public void onVisibilityChanged(boolean showing) {
        refresh();
    }

    public void refresh() {}

    protected ProfileData getSessionProvider() {
        return host.getSessionProvider();
    }

    protected AttachHost getHost() {
        return host;
    }

    /**
     * Null means the mode offers no session type; AttachChooser passes it on unchanged.
     */
    public SessionType getAttachSettings() {
        return null;
    }
}
