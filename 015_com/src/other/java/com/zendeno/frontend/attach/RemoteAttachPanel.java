/*
 * Attach panel for a JVM on another host: a remote host form is prefilled from the stored remote
 * attach session and, on each getSessionConfig call, copied both into a fresh transient session
 * and back into the stored one.
 */
package com.zendeno.frontend.attach;

import com.welneria.forms.connection.settings.DetailLevel;
import com.zendeno.attach.JavaProcess;
import com.zendeno.config.ConfigManager;
import com.zendeno.config.SessionConfig;
import com.zendeno.config.session.SessionType;
import com.zendeno.frontend.dialogs.remote.RemoteHostForm;
import com.zendeno.frontend.startcenter.StartCenterResult;

import net.miginfocom.swing.MigLayout;

public class RemoteAttachPanel extends AttachPanel {
  private RemoteHostForm hostForm;

  public RemoteAttachPanel(AttachHost host) {
    super(host);

    createHostForm();
    layoutPanel();
  }

  private void createHostForm() {
    hostForm = new RemoteHostForm(DetailLevel.FULL, true);
    hostForm.loadFrom(ConfigManager.getInstance().getRemoteAttachSession());
  }

  private void layoutPanel() {
    setLayout(new MigLayout("wrap, insets 0", "[grow]", "unrel[]para[]"));
    add(hostForm, "growx");
  }

  @Override
  public SessionConfig getSessionConfig() {
    SessionConfig attachConfig = new SessionConfig();
    attachConfig.setTransient(true);
    attachConfig.setName("Remote attach");
    attachConfig.setSessionType(SessionType.REMOTE_ATTACH);
    attachConfig.setTimeout(5);
    hostForm.saveTo(attachConfig);

    // Every call also writes the form into the stored remote attach session and saves the config
    // asynchronously, so the next panel starts with these values.
    hostForm.saveTo(ConfigManager.getInstance().getRemoteAttachSession());
    ConfigManager.getInstance().saveAsync();
    return attachConfig;
  }

  @Override
  public StartCenterResult getResult() {
    return StartCenterResult.TYPE_ATTACH_REMOTE;
  }

  @Override
  public void reset() {
  }

  @Override
  public boolean canStart() {
    return true;
  }

  @Override
  public boolean isReady() {
    // Readiness depends only on form validation, while canStart is always true.
    return hostForm.isInputValid();
  }

  @Override
  public JavaProcess getAttachTarget() {
    return null;
  }
}
