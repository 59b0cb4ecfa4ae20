/*
 * Base page of the SSH tunnel wizard that also reports input errors as alerts. Subclasses map
 * their fields to and from the wizard's current RemoteConfig. isPageValid saves into that config
 * when there is one and returns true in every case.
 */
package com.welneria.ssh.config2;

import com.welneria.framework.AppContext;
import com.welneria.framework.gui.ErrorHandler;
import com.welneria.ssh.config.RemoteConfig;

import javax.swing.JComponent;

public abstract class WizardPage extends com.welneria.framework.wizard.Page implements ErrorHandler
{
   public WizardPage(SshTunnelWizard config, String title)
   {
      super(config, title);
   }

   protected SshTunnelWizard getConfig()
   {
      // The cast holds because the constructor accepts only an SshTunnelWizard as the page's
      // wizard.
      return (SshTunnelWizard) getWizard();
   }

   protected abstract void loadStep(RemoteConfig step);

   protected abstract void saveStep(RemoteConfig step);

   @Override
   public boolean isPageValid()
   {
      RemoteConfig step = getConfig().getConfig();
      if (step != null)
         saveStep(step);
      return true;
   }

   @Override
   public void invalidData(String title, JComponent source)
   {
      AppContext.getInstance().showAlert(this, title, null, 2);
      source.requestFocus();
   }

   protected boolean isSshTunnel()
   {
      return getConfig().isLastStep();
   }
}
