/*
 * Hosts a LicenseForm in a modal dialog titled for key entry. Closing the window is routed to the
 * form's cancel, the form's default button reacts to Enter, and focus moves into the key field
 * once, on the first activation.
 */
package com.welneria.framework.license;

import com.welneria.framework.gui.BaseDialog;
import com.install4j.api.Util;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

public class EnterKeyDialog extends BaseDialog {
   private LicenseForm licenseForm;

   public EnterKeyDialog(LicenseForm licenseForm, Window parent) {
      super(parent);
      this.licenseForm = licenseForm;
      this.setupDialog();
   }

   @Override
   protected int getBaseHeight() {
      return -1;
   }

   @Override
   protected int getBaseWidth() {
      return -1;
   }

   private void setupDialog() {
      this.setContentPanel(this.licenseForm);
      if (Util.isMacOS()) {
         ((JComponent)this.getContentPane()).setBorder(BorderFactory.createEmptyBorder(0, 0, 11, 0));
      }

      // pack sizes the window to the form before the bounds are set from computeBounds.
      this.pack();
      this.setModal(true);
      this.setTitle(LicenseMessages.getMessage("enter.license.key.title"));
      this.setBounds(this.computeBounds());
      // 0 is DO_NOTHING_ON_CLOSE, so the close button only triggers windowClosing below, which
      // calls cancel.
      this.setDefaultCloseOperation(0);
      this.getRootPane().setDefaultButton(this.licenseForm.getDefaultButton());
      this.addWindowListener(new WindowAdapter() {
         // Ensures adjustFocus runs on the first activation only, not each time the dialog regains
         // focus.
         private boolean focusRequested;

         @Override
         public void windowClosing(WindowEvent e) {
            EnterKeyDialog.this.licenseForm.cancel();
         }

         @Override
         public void windowActivated(WindowEvent e) {
            if (!this.focusRequested) {
               EnterKeyDialog.this.licenseForm.getKeyField().adjustFocus();
               this.focusRequested = true;
            }
         }
      });
   }
}
