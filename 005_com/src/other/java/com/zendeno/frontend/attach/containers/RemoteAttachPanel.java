/*
 * Attach mode panel for remote attach that wraps a connection settings panel loaded from the
 * stored remote attach session. getSessionConf3 builds a new enabled REMOTE_ATTACH session from
 * the panel's input. It also saves the same input into the stored session and triggers an
 * asynchronous save, so every call persists what was entered. The panel is always ready and has no
 * attach info; validity comes from the settings panel.
 */
package com.zendeno.frontend.attach.containers;

import com.welneria.ssh.ui.SshPanels;
import com.zendeno.attach.AgentSettings;
import com.zendeno.frontend.startcenter.ActionType;
import com.zendeno.frontend.panels.connection.ConnectionSettingsPanel;
import com.zendeno.config.ConfigManager;
import com.zendeno.settings.SessionConfig2;
import com.zendeno.settings2.SessionType;

import net.miginfocom.swing.MigLayout;

public class RemoteAttachPanel extends AttachModePanel {
    private ConnectionSettingsPanel remoteList;

    public RemoteAttachPanel(AttachHost host) {
        super(host);
        init();
        layoutComponents();
    }

    private void init() {
        remoteList = new ConnectionSettingsPanel(SshPanels.Mode.FULL, true);
        // Starts from the stored session, so earlier input reappears.
        remoteList.loadSettings(ConfigManager.getInstance().getRemoteAttachSession());
    }

    private void layoutComponents() {
        this.setLayout(new MigLayout("wrap, insets 0", "[grow]"));
        this.add(remoteList, "growx");
    }

    @Override
    public SessionConfig2 getSessionConf3() {
        SessionConfig2 sessionConf = new SessionConfig2();
        sessionConf.setEnabled(true);
        sessionConf.setName("Remote attach");
        sessionConf.setType(SessionType.REMOTE_ATTACH);
        sessionConf.setSortOrder(5);
        remoteList.saveSettings(sessionConf);

        // The stored session receives the same values, so the next panel loads them.
        remoteList.saveSettings(ConfigManager.getInstance().getRemoteAttachSession());
        ConfigManager.getInstance().saveAsync();

        return sessionConf;
    }

    @Override
    public ActionType getStatus() {
        return ActionType.TYPE_ATTACH_REMOTE;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public boolean isInputValid() {
        return remoteList.isInputValid();
    }

    @Override
    public AgentSettings getAttachInfo() {
        // No specific JVM is selected in this mode, so the result is always null.
        return null;
    }

    @Override
    public void refresh() {

    }
}
