/*
 * Installer screen that shows a line of text above the IDE integration panel and, on Next, asks
 * for confirmation when the panel's check fails. createComponent builds the wrapper that next
 * later queries, so the screen must be created before next runs.
 */
package com.zendeno.installer;

import com.install4j.api.Util;
import com.install4j.api.context.UserCanceledException;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class IDEIntegrationScreen extends ZendeNoInstallerScreen  {
  private IDEIntegrationsPanelWrapper wrapper;

  public String getTitle() {
    return "IDE Integration";
  }

  public String getSubTitle() {
    return "What IDEs do you want to use with ZendeNo?";
  }

  public JComponent createComponent() {
    JPanel p = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[][]"));

    wrapper = new IDEIntegrationsPanelWrapper();
    p.add(createDisplayTextArea("In addition to the standalone installation, ZendeNo can be integrated into several IDEs.\n"), "growx");
    p.add(wrapper.getComponent(), "growx");

    return p;
  }

  public boolean isFillVertical() {
    return false;
  }

  public boolean isFillHorizontal() {
    return true;
  }

  /**
   * Next proceeds at once when check passes. Otherwise the dialog decides: index 0 is the first
   * option, so only "Yes, Proceed" returns true, and cancelling keeps the user on this screen.
   */
  public boolean next() {
    if (!wrapper.check()) {
      try {
        return Util.showOptionDialog("You have selected an IDE but not clicked on the \"Integrate\" button.\n\n" +
                "Do you really want to proceed to the next screen without performing an integration?", new String[]{"Yes, Proceed", "No, Stay Here"}, 3) == 0;
      } catch (UserCanceledException e) {
        return false;
      }
    }
    return true;
  }
}
