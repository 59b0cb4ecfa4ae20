/*
 * Wraps a RemoteAttachPanel in full display mode, seeded from the global session config, as the
 * attach choice for remote JVMs. createAttachConfig builds a new remote-attach config with a
 * five-second timeout. It copies the panel's input into both that config and the global session
 * config, then saves the configuration. Validation is delegated to the panel's input check.
 */
package com.zendeno.frontend.attach;

import com.zendeno.attach.AttachableInfo;
import com.zendeno.config.ConfigManager;
import com.zendeno.config.SessionConfig;
import com.zendeno.backend.config.AttachMode;
import com.zendeno.frontend.start.AttachModel;
import com.zendeno.frontend.tunnel.RemoteAttachPanel;
import com.welneria.common.options.display.DisplayMode;

import net.miginfocom.swing.MigLayout;

public class RemoteAttachPanel2 extends ContentElement {

  private RemoteAttachPanel remoteAttachPanel;

  public RemoteAttachPanel2(AttachPanelHost aHost) {
    super(aHost);

    initTable();
    layoutPanel();
  }

  private void initTable() {
    remoteAttachPanel = new RemoteAttachPanel(DisplayMode.FULL, true);
    remoteAttachPanel.setSessionConfig(ConfigManager.getInstance().getSessionConfig());
  }

  private void layoutPanel() {
    setLayout(new MigLayout("wrap, insets 0", "[grow]", "unrel[]para[]"));
    add(remoteAttachPanel, "growx");
  }

  @Override
  public SessionConfig createAttachConfig() {
    SessionConfig config = new SessionConfig();
    config.setAttachEnabled(true);
    config.setName("Remote attach");
    config.setAttachMode(AttachMode.REMOTE_ATTACH);
    config.setTimeoutSeconds(5);
    remoteAttachPanel.applyConfig(config);
    remoteAttachPanel.applyConfig(ConfigManager.getInstance().getSessionConfig());
    ConfigManager.getInstance().saveConfig();
    return config;
  }

  @Override
  public AttachModel getAttachType() {
    return AttachModel.TYPE_ATTACH_REMOTE;
  }

  @Override
  public void reset() {
  }


  /**
   * No JVM is picked from a list here, so a selection is always reported and getSelectedJvm
   * returns null.
   */
  @Override
  public boolean hasSelection() {
    return true;
  }

  @Override
  public boolean validateAttach() {
    return remoteAttachPanel.isInputValid();
  }

  @Override
  public AttachableInfo getSelectedJvm() {
    return null;
  }
}
