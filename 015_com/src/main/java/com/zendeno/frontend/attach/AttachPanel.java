/*
 * Abstract base for one attach mode's panel: subclasses supply the session config, result,
 * readiness and attach target, and reach settings through the host passed in at construction.
 */
package com.zendeno.frontend.attach;

import com.zendeno.attach.Attachable;
import com.zendeno.config.SessionConfig;
import com.zendeno.frontend.startcenter.ActionType;
import com.zendeno.settings.SessionConfigHolder;

import javax.swing.JPanel;

public abstract class AttachPanel extends JPanel {
  private AttachHost host;

  public AttachPanel(AttachHost host) {
    this.host = host;
  }

  public abstract SessionConfig getSessionConfig();

  public abstract ActionType getResult();

  public abstract void reset();

  public abstract boolean canStart();

  public abstract boolean isReady();

  public abstract Attachable getAttachTarget();

  public void addButtons(JPanel buttonPanel) {
  }

  public void setActive(boolean active) {
  }

  /**
   * Every visibility change triggers updateState, which does nothing here unless a subclass
   * overrides it.
   */
  public void setShown(boolean shown) {
    updateState();
  }

  public void updateState() {
  }

  protected SessionConfigHolder getConfigProvider() {
    return host.getSettings();
  }

  protected AttachHost getHost() {
    return host;
  }
}
