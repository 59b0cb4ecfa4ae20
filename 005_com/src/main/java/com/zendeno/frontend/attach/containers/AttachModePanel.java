/*
 * Base for one attach mode shown as a card inside AttachTabs. Subclasses supply the session
 * config, action status, readiness, selectability and agent settings. The host passed at
 * construction supplies the configuration source. The remaining hooks default to doing nothing or
 * returning null.
 */
package com.zendeno.frontend.attach.containers;

import com.zendeno.attach.AgentSettings;
import com.zendeno.attach.jfr.JfrRecording;
import com.zendeno.frontend.startcenter.ActionType;
import com.zendeno.settings.ConfigSource;
import com.zendeno.settings.SessionConfig2;
import com.zendeno.settings2.SessionType;

import javax.swing.JPanel;

public abstract class AttachModePanel extends JPanel {

    private AttachHost host;

    public AttachModePanel(AttachHost host) {
        this.host = host;
    }

    public abstract SessionConfig2 getSessionConf3();

    public abstract ActionType getStatus();

    public abstract void refresh();

    public abstract boolean isReady();

    public abstract boolean isSelectable();

    public abstract AgentSettings getAttachInfo();

    public JfrRecording getAttachProfile() {
        return null;
    }

    public void buildPanel(JPanel panel) {

    }

    public void setSelected(boolean selected) {

    }

    /**
     * The flag is ignored here: activating and deactivating both just run onActivate.
     */
    public void setActive(boolean active) {
        onActivate();
    }

    public void onActivate() {
    }

    protected ConfigSource getConfigSource() {
        return host.getConfigSource();
    }

    protected AttachHost getHost() {
        return host;
    }

    public SessionType getFilter() {
        return null;
    }

}
