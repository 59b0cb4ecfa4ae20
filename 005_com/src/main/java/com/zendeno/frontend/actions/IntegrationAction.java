/*
 * Base for toolbar actions that show an IntegrationWizard built from the subclass's
 * getIntegrationCode and then open whatever session profile the wizard produced. The wizard is
 * shown over the start center when that is visible, otherwise over the context window. The
 * resulting profile stays in launchedSession, which getLaunchedSession returns.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.settings.SessionConfig2;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.startcenter.StartCenter;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.agent.wizard.IntegrationWizard;

import java.awt.Window;
import java.awt.event.ActionEvent;

public abstract class IntegrationAction extends ToolbarAction {
  private ActiveViewHolder context;
  private SessionConfig2 launchedSession;

  public IntegrationAction(ActiveViewHolder context) {
    this.context = context;
  }

  public void actionPerformed(ActionEvent e) {
    IntegrationWizard integrationWizard = new IntegrationWizard(getIntegrationCode(), context);

    StartCenter startCenter = context.getStartCenter();
    if (startCenter.isVisible()) {
      integrationWizard.showInFrame(startCenter);
    } else {
      integrationWizard.showInWindow((Window)context.getWindow());
    }
    // The field is overwritten on every run, null included, so getLaunchedSession reflects only
    // the latest wizard.
    launchedSession = integrationWizard.getAgentProfile();
    if (launchedSession != null) {
      startCenter.openWithConf(launchedSession);
    }

    // With an agent config, a visible start center closes with its session; otherwise a
    // FrontendContext opens the session itself.
    if (integrationWizard.hasAgentConfig()) {
      if (startCenter.isVisible()) {
        startCenter.closeWithSession();
      } else {
        if (context instanceof FrontendContext) {
          ((FrontendContext)context).openSession(launchedSession);
        }
      }
    }
  }

  public SessionConfig2 getLaunchedSession() {
    return launchedSession;
  }

  protected abstract int getIntegrationCode();
}
