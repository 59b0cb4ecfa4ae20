/*
 * Base class for the per-attach-type panels shown inside QuickAttachPanel. Each subclass supplies
 * the attach model, the target info, the session config, the open-enabled state, an input check
 * and a refresh. The host passed in gives access to the session config provider. The other hooks
 * are empty by default, and setActive only calls updateState whatever its argument.
 */
package com.zendeno.frontend.attach;

import com.zendeno.attach.AttachableInfo;
import com.zendeno.config.SessionConfig;
import com.zendeno.backend.SessionConfigProvider;
import com.zendeno.frontend.start.AttachModel;

import javax.swing.JPanel;

public abstract class AttachTypePanel extends JPanel {
    private AttachPanelHost host;

    public AttachTypePanel(AttachPanelHost host) {
        this.host = host;
    }

    public abstract AttachModel getAttachModel();

    public abstract AttachableInfo getAttachInfo();

    public abstract SessionConfig getSessionConfig();

    public abstract boolean isOpenEnabled();

    public void setupButtonPanel(JPanel container) {
    }

    public void setSelected(boolean fireListener) {
    }

    public void setActive(boolean visible) {
        updateState();
    }

    public abstract boolean checkInput();

    public void updateState() {
    }

    public abstract void refresh();

    protected SessionConfigProvider getSessionConfigProvider() {
        return host.getSessionConfigProvider();
    }

    protected AttachPanelHost getHost() {
        return host;
    }
}
