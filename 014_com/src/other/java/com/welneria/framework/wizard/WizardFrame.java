/*
 * Non-modal frame counterpart of the wizard dialog: it uses the WizardPanel itself as its content
 * pane, takes the wizard's title and size, and copies the parent's icon when a parent is given.
 * Closing the window cancels the wizard rather than disposing the frame.
 */
package com.welneria.framework.wizard;

import com.welneria.framework.gui.CascadingFrame;
import com.install4j.api.Util;

import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;

public class WizardFrame extends CascadingFrame {
   private WizardPanel wizard;

   public WizardFrame(WizardPanel wizard, CascadingFrame parent) {
      this.wizard = wizard;
      this.initialize(parent);
   }

   @Override
   protected int getBaseHeight() {
      return this.wizard.getDialogHeight();
   }

   @Override
   protected int getBaseWidth() {
      return this.wizard.getDialogWidth();
   }

   private void initialize(CascadingFrame parent) {
      this.setContentPane(this.wizard);
      if (Util.isMacOS()) {
         // Unlike the dialog, the macOS bottom padding goes on the wizard itself, since the wizard
         // is the content pane.
         this.wizard.setBorder(BorderFactory.createEmptyBorder(0, 0, 11, 0));
      }

      if (parent != null) {
         this.setIconImage(parent.getIconImage());
      }

      this.setTitle(this.wizard.getTitle());
      this.setBounds(this.computeInitialBounds(true));
      // DO_NOTHING_ON_CLOSE: the frame stays up until cancel hides it.
      this.setDefaultCloseOperation(0);
      this.addWindowListener(new WindowAdapter() {
         @Override
         public void windowClosing(WindowEvent e) {
            WizardFrame.this.wizard.cancel();
         }

         @Override
         public void windowOpened(WindowEvent e) {
            // Flushes pending drawing once the frame first opens.
            Toolkit.getDefaultToolkit().sync();
         }
      });
   }
}
