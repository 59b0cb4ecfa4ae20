/*
 * Attach mode panel for Kubernetes that wraps a kubectl settings panel loaded from the stored
 * Kubernetes session. getSessionConf3 builds a new enabled KUBERNETES session from the panel's
 * input. It also writes the same input back to the stored session and triggers an asynchronous
 * save, so each call persists what was entered. The panel always reports ready and has no attach
 * info; validity is delegated to the settings panel.
 */
package com.zendeno.frontend.attach.containers;

import com.zendeno.attach.AgentSettings;
import com.zendeno.frontend.startcenter.ActionType;
import com.zendeno.frontend.application.KubectlSettingsPanel;
import com.zendeno.config.ConfigManager;
import com.zendeno.settings.SessionConfig2;
import com.zendeno.settings2.SessionType;

import net.miginfocom.swing.MigLayout;

public class KubernetesAttachPanel extends AttachModePanel {
    private KubectlSettingsPanel attachList;

    public KubernetesAttachPanel(AttachHost host) {
        super(host);
        init();
        layoutComponents();
    }
    private void init() {
        attachList = new KubectlSettingsPanel();
        // Loads the stored session, so the panel opens with the last saved values.
        attachList.loadSettings(ConfigManager.getInstance().getKubernetesSession());
    }

    private void layoutComponents() {
        this.setLayout(new MigLayout("insets 0", "[grow]"));
        this.add(attachList, "growx");

    }


    @Override
    public SessionConfig2 getSessionConf3() {
        SessionConfig2 sessionConf = new SessionConfig2();
        sessionConf.setEnabled(true);
        sessionConf.setName("Kubernetes attach");
        sessionConf.setType(SessionType.KUBERNETES);
        sessionConf.setSortOrder(5);
        applySettings(sessionConf);
        // The stored session is updated as well, so the next panel starts from these values.
        applySettings(ConfigManager.getInstance().getKubernetesSession());
        ConfigManager.getInstance().saveAsync();
        return sessionConf;
    }

    private void applySettings(SessionConfig2 config) {
        attachList.saveSettings(config);
    }

    @Override
    public ActionType getStatus() {
        return ActionType.TYPE_ATTACH_REMOTE;
    }

    @Override
    public SessionType getFilter() {
        return SessionType.KUBERNETES;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public boolean isInputValid() {
        return attachList.isInputValid();
    }

    @Override
    public AgentSettings getAttachInfo() {
        // No JVM is chosen in this mode, so there is never attach info.
        return null;
    }

    @Override
    public void refresh() {

    }
}
