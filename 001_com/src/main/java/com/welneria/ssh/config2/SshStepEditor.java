/*
 * Wizard page for editing one tunnel step: Next is disabled, the OK button gets its own label, and
 * changes are applied only when isApplicable holds.
 */
package com.welneria.ssh.config2;

import com.welneria.framework.gui.Messages;

public abstract class SshStepEditor extends WizardPage
{
   protected SshStepEditor(SshTunnelWizard config, String title)
   {
      super(config, title);
   }

   @Override
   protected void configureButtons()
   {
      super.configureButtons();
      nextButton.setEnabled(false);
      okButton.setText(Messages.getString("ok.action"));
   }

   @Override
   protected void applyChanges()
   {
      if (isApplicable())
         super.applyChanges();
   }
}
