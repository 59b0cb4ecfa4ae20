/*
 * Modal dialog that wraps one WizardPanel: it installs the panel as its main panel, takes its
 * title, and reports the panel's dialog width and height as its base size. Closing the window does
 * not dispose it but calls the wizard's cancel.
 */
package com.welneria.framework.wizard;

import com.welneria.framework.gui.StackedDialog;
import com.install4j.api.Util;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

public class WizardDialog extends StackedDialog {
   private WizardPanel wizard;

   public WizardDialog(WizardPanel wizard, Window parent) {
      super(parent);
      this.wizard = wizard;
      // Must follow the field assignment, because setup reads the wizard's title and size.
      this.initDialog();
   }

   public WizardPanel getWizard() {
      return this.wizard;
   }

   @Override
   protected int getBaseHeight() {
      return this.wizard.getDialogHeight();
   }

   @Override
   protected int getBaseWidth() {
      return this.wizard.getDialogWidth();
   }

   private void initDialog() {
      this.setMainPanel(this.wizard);
      if (Util.isMacOS()) {
         ((JComponent)this.getContentPane()).setBorder(BorderFactory.createEmptyBorder(0, 0, 11, 0));
      }

      this.setTitle(this.wizard.getTitle());
      this.setModal(true);
      this.setBounds(this.computeBounds());
      // 0 is DO_NOTHING_ON_CLOSE, so closing goes only through the listener below, where cancel
      // marks the wizard finished and hides it.
      this.setDefaultCloseOperation(0);
      this.addWindowListener(new WindowAdapter() {
         @Override
         public void windowClosing(WindowEvent e) {
            WizardDialog.this.wizard.cancel();
         }
      });
   }
}
