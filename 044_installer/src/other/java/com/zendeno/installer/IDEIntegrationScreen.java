/*
 * An install4j installer screen that shows a header text above an IDE integration panel. When the
 * user presses Next, it asks for confirmation if the panel's check returns false. createComponent
 * creates integrationsPanel, so it must run before next, which dereferences that field.
 */
package com.zendeno.installer;

import com.install4j.api.Util;
import com.install4j.api.context.UserCanceledException;
import com.zendeno.frontend.b.e;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class IDEIntegrationScreen extends ZendeNoInstallerScreen {
  private IDEIntegrationsPanelWrapper integrationsPanel;

  public String getTitle() {
    return e.a("ide.integration.title", new Object[0]);
  }

  public String getSubTitle() {
    return InstallerMessages.getString("ide.integration.subtitle");
  }

  public JComponent createComponent() {
    JPanel fileChooserPanel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[][]"));
    integrationsPanel = new IDEIntegrationsPanelWrapper();
    fileChooserPanel.add(createDisplayTextArea(InstallerMessages.getString("ide.integrations.header.label") + "\n"),
            "growx");

    fileChooserPanel.add(integrationsPanel.getComponent(), "growx");

    return fileChooserPanel;
  }

  public boolean isFillVertical() {
    return false;
  }

  public boolean isFillHorizontal() {
    return true;
  }

  public boolean next() {
    boolean integrationPerformed = integrationsPanel.check();
    if (integrationPerformed)
      return true;
    else {
      try {
        // Only the first button, "yes, proceed", returns index 0 and lets the installer move on.
        // The second button keeps the user on this screen.
        int result = Util.showOptionDialog(InstallerMessages.text("ide.integration.not.performed.message",
                "You have selected an IDE but not clicked on the \"Integrate\" button.\n\nDo you really want to proceed to the next screen without performing an integration?"),
                new String[] {InstallerMessages.getString("yes.proceed.action"),
                              InstallerMessages.getString("no.stay.here.message")}, 3);
        return result == 0;
      } catch (UserCanceledException e) {
        // Closing or cancelling the dialog is treated like choosing to stay.
        return false;
      }
    }
  }
}
