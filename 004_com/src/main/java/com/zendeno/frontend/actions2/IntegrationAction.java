/*
 * Base action that runs an integration wizard of the type a subclass supplies, then hands the
 * resulting session configuration to the start center or the main window. The last configuration
 * is kept in a field and can be read back afterwards.
 */
package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.config.SessionConfig;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.start.StartCenterFrame;
import com.zendeno.frontend.appserver.WizardContext;
import com.zendeno.frontend.windows.FrameSession;

import java.awt.Window;
import java.awt.event.ActionEvent;

public abstract class IntegrationAction extends ToolbarAction {
  private FrameSession frontend;
  /**
   * Holds the result of the most recent wizard run and is null before the first run.
   */
  private SessionConfig session;

  public IntegrationAction(FrameSession frontend) {
    this.frontend = frontend;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    WizardContext wizard = new WizardContext(getIntegrationType(), frontend);
    StartCenterFrame startCenter = frontend.getStartCenter();
    // The wizard is owned by the start center while it is visible, otherwise by the frontend's
    // window.
    if (startCenter.isVisible()) {
      wizard.setOwner(startCenter);
    } else {
      wizard.setOwner((Window)frontend.getWindow());
    }
    session = wizard.getSessionConfig();
    // A configuration is opened even when the wizard did not complete.
    if (session != null)
      startCenter.openWithConfig(session);
    if (wizard.isCompleted()) {
      // On completion a visible start center is closed; otherwise the configuration opens in the
      // main window only if the frontend is a MainWindow.
      if (startCenter.isVisible())
        startCenter.closeForSession();
      else if (frontend instanceof MainWindow) {
        ((MainWindow)frontend).openWithConfig(session);
      }
    }
  }

  public SessionConfig getGroupSize() {
    return session;
  }

  protected abstract int getIntegrationType();
}
